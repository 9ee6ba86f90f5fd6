/*
 * Lets native code answer calls from a page hosted in a WebView, using one shared Gson for every
 * value that crosses the bridge. handleCallback and handlePromise give a task a success callback
 * and an error callback. Both callbacks share a flag, so only the first one to fire reaches the
 * page. Each answer is sent through invoke as a call to the page's resolveNativePromise. invoke
 * runs the script on the WebView's thread and fills the returned JSResult once the page's result
 * arrives.
 */
@file:OptIn(ExperimentalEncodingApi::class)

package com.rm.vcj.webapp

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.rm.vcj.extensions.setWakeLock
import com.rm.vcj.utils.BundleSerializer
import com.rm.vcj.utils.Logger
import com.rm.vcj.utils.UByteSerializer
import com.rm.vcj.utils.UIntSerializer
import com.rm.vcj.utils.ULongSerializer
import com.rm.vcj.utils.UShortSerializer
import com.rm.vcj.utils.customSerializers
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.launch

/**
 * The custom serializers are added first. Bundle and the four unsigned types then get explicit
 * adapters before the instance is built.
 */
val gson: Gson = GsonBuilder().run {
    customSerializers(this)
    registerTypeAdapter(Bundle::class.java, BundleSerializer)
    registerTypeAdapter(UByte::class.java, UByteSerializer)
    registerTypeAdapter(UShort::class.java, UShortSerializer)
    registerTypeAdapter(UInt::class.java, UIntSerializer)
    registerTypeAdapter(ULong::class.java, ULongSerializer)
    // Dates use a two-digit month, day and year, a 24-hour clock and an AM/PM marker.
    setDateFormat("MM/dd/yy HH:mm a")
    create()
}

/**
 * A bridge between Kotlin and the page: interfaceName is its name under the page's webapp object.
 */
interface JSInterface {
    val mWebView: WebView
    val activity: AppCompatActivity
    val interfaceName: String
}

/**
 * Abstraction of Coroutines / Executors to use within JSInterface
 * [this] is [JSInterface]
 */
internal fun <R> JSInterface.handleCallback(promiseID: String, task: (onSuccess: (R) -> Unit, onError: (Any?) -> Unit) -> Unit) {
    // One flag is shared by both callbacks, so whichever fires first answers the promise. Any
    // later call to either callback is only logged.
    var onSuccessCalled = false

    val onSuccess: (R) -> Unit = {
        if (!onSuccessCalled) {
            onSuccessCalled = true
            resolveJSPromiseSuccess(promiseID, it)
        } else Logger.error("$promiseID called twice ... Event called more or less than once")
    }
    // A null error is sent as null and a ByteArray as MIME Base64 text. Primitive-class values,
    // text, collections and arrays are passed through as they are. Anything else is first turned
    // into a Gson JSON tree.
    val onError: (Any?) -> Unit = {
        if (!onSuccessCalled) {
            onSuccessCalled = true
            if (it == null) resolveJSPromiseError(promiseID, null)
            else if (it is ByteArray) resolveJSPromiseError(promiseID, Base64.Mime.encode(it))
            else if (it::class.java.isPrimitive || it is CharSequence || it is Collection<*> || it is Array<*>) resolveJSPromiseError(promiseID, it)
            else resolveJSPromiseError(promiseID, gson.toJsonTree(it))
        } else Logger.error("$promiseID called twice ... Event called more or less than once")
    }

    try {
        task(onSuccess, onError)
    } catch (err: Throwable) {
        err.printStackTrace()
        onError(err.message ?: err.javaClass.name)
    }
}

/**
 * The two callbacks of handleCallback for a caller that runs its own task.
 */
internal fun JSInterface.handleCallback(promiseID: String): Pair<(Any?) -> Unit, (Any?) -> Unit> {
    // The task given here runs synchronously and only stores the callbacks, so the lateinit value
    // is set before the return.
    lateinit var callbacks: Pair<(Any?) -> Unit, (Any?) -> Unit>
    handleCallback<Any?>(promiseID) { onSuccess, onError -> callbacks = onSuccess to onError }
    return callbacks
}

/**
 * The task only receives onSuccess, so an error reaches the page only when the task throws.
 */
internal fun <R> JSInterface.handleCallback(promiseID: String, task: (onSuccess: (R) -> Unit) -> Unit) {
    var onSuccessCalled = false

    val onSuccess: (R) -> Unit = {
        if (!onSuccessCalled) {
            onSuccessCalled = true
            resolveJSPromiseSuccess(promiseID, it)
        } else Logger.error("$promiseID called twice ... Event called more or less than once")
    }
    val onError: (Any?) -> Unit = {
        if (!onSuccessCalled) {
            onSuccessCalled = true
            if (it == null) resolveJSPromiseError(promiseID, null)
            else if (it is ByteArray) resolveJSPromiseError(promiseID, Base64.Mime.encode(it))
            else if (it::class.java.isPrimitive || it is CharSequence || it is Collection<*> || it is Array<*>) resolveJSPromiseError(promiseID, it)
            else resolveJSPromiseError(promiseID, gson.toJsonTree(it))
        } else Logger.error("$promiseID called twice ... Event called more or less than once")
    }

    try {
        task(onSuccess)
    } catch (err: Throwable) {
        err.printStackTrace()
        onError(err.message ?: err.javaClass.name)
    }
}

/**
 * The task runs as a coroutine in the activity's lifecycleScope. Its return value is encoded with
 * the same rules the error path uses.
 */
internal fun JSInterface.handlePromise(promiseID: String, task: suspend () -> Any?) {
    var onSuccessCalled = false

    val onSuccess: (Any?) -> Unit = {
        if (!onSuccessCalled) {
            onSuccessCalled = true
            if (it == null) resolveJSPromiseSuccess(promiseID, null)
            else if (it is ByteArray) resolveJSPromiseSuccess(promiseID, Base64.Mime.encode(it))
            else if (it::class.java.isPrimitive || it is CharSequence || it is Collection<*> || it is Array<*>) resolveJSPromiseSuccess(promiseID, it)
            else resolveJSPromiseSuccess(promiseID, gson.toJsonTree(it))
        } else Logger.error("$promiseID called twice ... Event called more or less than once")
    }
    val onError: (Any?) -> Unit = {
        if (!onSuccessCalled) {
            onSuccessCalled = true
            if (it == null) resolveJSPromiseError(promiseID, null)
            else if (it is ByteArray) resolveJSPromiseError(promiseID, Base64.Mime.encode(it))
            else if (it::class.java.isPrimitive || it is CharSequence || it is Collection<*> || it is Array<*>) resolveJSPromiseError(promiseID, it)
            else resolveJSPromiseError(promiseID, gson.toJsonTree(it))
        } else Logger.error("$promiseID called twice ... Event called more or less than once")
    }

    try {
        activity.lifecycleScope.launch {
            try {
                val value = task()
                onSuccess(value)
            } catch (err: Throwable) {
                err.printStackTrace()
                onError(err.message ?: err.javaClass.name)
            }
        }
    } catch (err: Throwable) {
        err.printStackTrace()
        onError(err.message ?: err.javaClass.name)
    }
}

/**
 * Invoke JS Functions in WebApp
 */
internal inline operator fun <reified T> JSInterface.invoke(name: String, vararg args: Any?): JSResult<T> {
    // Each argument is written as a JSON literal
    val argsText = args.joinToString(", ") { gson.toJson(it) }
    Logger.debug("$interfaceName.$name($argsText)")

    // A page function that returns null or undefined yields the text false.
    val getResult = """
        |(function() {
        |   let x = webapp.$interfaceName.$name($argsText);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()

    val jsResult = JSResult<T>()

    // evaluateJavascript is posted to the WebView's thread. The JSResult is returned at once and
    // filled later by the result callback.
    mWebView.post {
        mWebView.evaluateJavascript(getResult) { str ->
            val json: Any? = when {
                // For Unit the result is ignored. For a nullable, non-Boolean T such as String?,
                // the text false becomes null. Otherwise Gson parses the text as the erased class
                // of T.
                Unit is T -> Unit
                str == "false" && Boolean !is T && null is T -> null
                else -> gson.fromJson(str, T::class.java)
            }
            jsResult.callback(json)
        }
    }

    return jsResult
}

/**
 * The JSON literal for one argument of a page call, as invoke writes its arguments.
 */
internal fun Any.asJsArg(): String = gson.toJson(this)

internal fun <R> JSInterface.wakeLock(task: () -> R): R {
    // The wake lock is turned on before the task and released in finally, even when the task
    // throws.
    activity.setWakeLock(true)
    try {
        return task()
    } finally {
        activity.setWakeLock(false)
    }
}

/**
 * resolveNativePromise receives the promise id, the data and a null error. The error variant below
 * passes null data instead.
 */
internal fun JSInterface.resolveJSPromiseSuccess(promiseID: String, data: Any?): JSResult<Unit> =
    invoke<Unit>("resolveNativePromise", promiseID, data, null)

internal fun JSInterface.resolveJSPromiseError(promiseID: String, error: Any?): JSResult<Unit> =
    invoke<Unit>("resolveNativePromise", promiseID, null, error)
