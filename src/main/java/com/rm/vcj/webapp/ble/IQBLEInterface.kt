/*
 * Forwards IQ and VEX BLE events from native code into the web app by building a small JavaScript
 * call and running it in the WebView. Each method formats its arguments with asJsArg, logs the
 * call, and wraps it in an immediately invoked function that calls a handler under
 * webapp.<interfaceName>. It then posts evaluateJavascript to the WebView's thread and returns a
 * fresh JSResult at once. Later, the matching ValueCallback class passes Unit to that result when
 * the script's value comes back. Calls share no state beyond the WebView and the interface name.
 */
package com.rm.vcj.webapp.ble

import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.rm.vcj.utils.Logger
import com.rm.vcj.webapp.JSInterface
import com.rm.vcj.webapp.JSResult
import com.rm.vcj.webapp.asJsArg

/**
 * JavaScript Interface for IQ BLE connections to the WebApp
 */
class IQBLEInterface(
    override val mWebView: WebView,
    override val activity: AppCompatActivity
) : JSInterface {
    /**
     * Used both in log text and as the property name under webapp in every script, so changing it
     * changes which JavaScript object receives the calls.
     */
    override val interfaceName: String = "IQBLEInterface"

    /**
     * Called with IQBLE transfer progress update
     */
    fun onDownloadProgressUpdate(progressPercent: Double, chunkNumber: Int, numChunks: Int): JSResult<Unit> {
        // Each argument goes through asJsArg and is joined with ", " so the list drops straight
        // into the call's parentheses; this order must match the handler's parameter order.
        val jsArgs = arrayOf<Any>(progressPercent, chunkNumber, numChunks).joinToString(", ") { it.asJsArg() }
        Logger.debug("$interfaceName.onIQBLEDownloadProgressUpdate($jsArgs)")
        // trimMargin strips each line up to its | so the script is clean; the function wrapper
        // keeps let x local and makes the handler's return the script's value, with false
        // substituted when it is null or undefined, since loose == null matches both.
        val jsscript = """
        |(function() {
        |   let x = webapp.$interfaceName.onIQBLEDownloadProgressUpdate($jsArgs);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        // Returned before the script has run, so callers that need completion must wait on this
        // result rather than assume the handler already ran.
        val result = JSResult<Unit>()
        // evaluateJavascript must run on the WebView's thread, so it is posted there, which lets
        // this method be called from other threads; the callback discards the script's value and
        // only signals completion.
        mWebView.post { mWebView.evaluateJavascript(jsscript, DownloadProgressUpdateCallback<Unit>(result)) }
        return result
    }

    /**
     * Called with IQBLE connection state changes
     */
    fun onDeviceDisconnect(): JSResult<Unit> {
        // The empty array joins to an empty string, so the handler is called with empty
        // parentheses.
        val jsArgs = arrayOf<Any>().joinToString(", ") { it.asJsArg() }
        Logger.debug("$interfaceName.onIQBLEDeviceDisconnect($jsArgs)")
        val jsscript = """
        |(function() {
        |   let x = webapp.$interfaceName.onIQBLEDeviceDisconnect($jsArgs);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        val result = JSResult<Unit>()
        mWebView.post { mWebView.evaluateJavascript(jsscript, DeviceDisconnectCallback<Unit>(result)) }
        return result
    }

    /**
     * Called with IQBLE connection state changes
     */
    fun onDeviceConnect(name: String, serialNumber: Long, vexos: String): JSResult<Unit> {
        // serialNumber is a Long here, while the VEX methods use UInt, so asJsArg receives a
        // different boxed type for the same kind of value.
        val jsArgs = arrayOf<Any>(name, serialNumber, vexos).joinToString(", ") { it.asJsArg() }
        Logger.debug("$interfaceName.onIQBLEDeviceConnect($jsArgs)")
        val jsscript = """
        |(function() {
        |   let x = webapp.$interfaceName.onIQBLEDeviceConnect($jsArgs);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        val result = JSResult<Unit>()
        mWebView.post { mWebView.evaluateJavascript(jsscript, DeviceConnectCallback<Unit>(result)) }
        return result
    }

    /**
     * Called with IQBLE advertising error
     */
    fun onAdvertisingError(errorCode: Int, failedSendingConfiguration: Boolean): JSResult<Unit> {
        val jsArgs = arrayOf<Any>(errorCode, failedSendingConfiguration).joinToString(", ") { it.asJsArg() }
        Logger.debug("$interfaceName.onIQBLEAdvertisingError($jsArgs)")
        val jsscript = """
        |(function() {
        |   let x = webapp.$interfaceName.onIQBLEAdvertisingError($jsArgs);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        val result = JSResult<Unit>()
        mWebView.post { mWebView.evaluateJavascript(jsscript, AdvertisingErrorCallback<Unit>(result)) }
        return result
    }

    /**
     * Called with VEXBLE connection state changes
     */
    fun onVexDeviceLost(serialNumber: UInt): JSResult<Unit> {
        // The UInt serial is boxed as Any before asJsArg, so its JavaScript form depends on how
        // asJsArg handles unsigned values.
        val jsArgs = arrayOf<Any>(serialNumber).joinToString(", ") { it.asJsArg() }
        Logger.debug("$interfaceName.onVEXBLEDeviceLost($jsArgs)")
        val jsscript = """
        |(function() {
        |   let x = webapp.$interfaceName.onVEXBLEDeviceLost($jsArgs);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        val result = JSResult<Unit>()
        mWebView.post { mWebView.evaluateJavascript(jsscript, VexDeviceLostCallback<Unit>(result)) }
        return result
    }

    /**
     * Called with VEXBLE connection state changes
     */
    fun onVexDeviceDiscovered(name: String, version: String, serialNumber: UInt, product: UInt, signalStrength: Byte): JSResult<Unit> {
        // Five arguments go in a fixed order: name, version, serial, product, signal strength;
        // signalStrength is a signed Byte, so it ranges from -128 to 127.
        val jsArgs = arrayOf<Any>(name, version, serialNumber, product, signalStrength).joinToString(", ") { it.asJsArg() }
        Logger.debug("$interfaceName.onVEXBLEDeviceDiscovered($jsArgs)")
        val jsscript = """
        |(function() {
        |   let x = webapp.$interfaceName.onVEXBLEDeviceDiscovered($jsArgs);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        val result = JSResult<Unit>()
        mWebView.post { mWebView.evaluateJavascript(jsscript, VexDeviceDiscoveredCallback<Unit>(result)) }
        return result
    }

    /**
     * Called with VEXBLE connection state changes
     */
    fun onVexDeviceConnect(name: String, serialNumber: UInt, version: String, deviceLocked: Boolean): JSResult<Unit> {
        val jsArgs = arrayOf<Any>(name, serialNumber, version, deviceLocked).joinToString(", ") { it.asJsArg() }
        Logger.debug("$interfaceName.onVEXBLEDeviceConnect($jsArgs)")
        val jsscript = """
        |(function() {
        |   let x = webapp.$interfaceName.onVEXBLEDeviceConnect($jsArgs);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        val result = JSResult<Unit>()
        mWebView.post { mWebView.evaluateJavascript(jsscript, VexDeviceConnectCallback<Unit>(result)) }
        return result
    }

    /**
     * Called with VEXBLE connection state changes
     */
    fun onVexDeviceDisconnect(): JSResult<Unit> {
        val jsArgs = arrayOf<Any>().joinToString(", ") { it.asJsArg() }
        Logger.debug("$interfaceName.onVEXBLEDeviceDisconnect($jsArgs)")
        val jsscript = """
        |(function() {
        |   let x = webapp.$interfaceName.onVEXBLEDeviceDisconnect($jsArgs);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        val result = JSResult<Unit>()
        mWebView.post { mWebView.evaluateJavascript(jsscript, VexDeviceDisconnectCallback<Unit>(result)) }
        return result
    }

    /**
     * Called with VEXBLE transfer progress update
     */
    fun onVexDownloadProgressUpdate(progressPercent: Double, quality: UByte): JSResult<Unit> {
        // The two zeros fill the chunk-number and chunk-count slots used by
        // onDownloadProgressUpdate, so 50.0 with quality 3 gives the handler four arguments: 50.0,
        // 0, 0 and 3.
        val jsArgs = arrayOf<Any>(progressPercent, 0, 0, quality).joinToString(", ") { it.asJsArg() }
        Logger.debug("$interfaceName.onVEXBLEDownloadProgressUpdate($jsArgs)")
        val jsscript = """
        |(function() {
        |   let x = webapp.$interfaceName.onVEXBLEDownloadProgressUpdate($jsArgs);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        val result = JSResult<Unit>()
        mWebView.post { mWebView.evaluateJavascript(jsscript, VexDownloadProgressCallback<Unit>(result)) }
        return result
    }

    /**
     * Called with VEXBLE connection state changes
     */
    fun onVexLockCodeDisplayed(): JSResult<Unit> {
        // Like the other parameterless events, this call carries no data; the handler only learns
        // that the event happened.
        val jsArgs = arrayOf<Any>().joinToString(", ") { it.asJsArg() }
        Logger.debug("$interfaceName.onVEXBLELockCodeDisplayed($jsArgs)")
        val jsscript = """
        |(function() {
        |   let x = webapp.$interfaceName.onVEXBLELockCodeDisplayed($jsArgs);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        val result = JSResult<Unit>()
        mWebView.post { mWebView.evaluateJavascript(jsscript, VexLockCodeDisplayedCallback<Unit>(result)) }
        return result
    }

    /**
     * Called with VEXBLE connection state changes
     */
    fun onVexDeviceUnlocked(): JSResult<Unit> {
        val jsArgs = arrayOf<Any>().joinToString(", ") { it.asJsArg() }
        Logger.debug("$interfaceName.onVEXBLEDeviceUnlocked($jsArgs)")
        val jsscript = """
        |(function() {
        |   let x = webapp.$interfaceName.onVEXBLEDeviceUnlocked($jsArgs);
        |   return x == null ? false : x;
        |})()
    """.trimMargin()
        val result = JSResult<Unit>()
        mWebView.post { mWebView.evaluateJavascript(jsscript, VexDeviceUnlockedCallback<Unit>(result)) }
        return result
    }
}
