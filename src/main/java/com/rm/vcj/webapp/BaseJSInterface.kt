/*
 * Exposes native Android services to the web page in a WebView as a JavaScript bridge: file pick,
 * read and write through the Storage Access Framework, location and Bluetooth permission and
 * status checks, sharing, alerts, analytics events, device details and screen wake control. Most
 * bridge methods take a promise ID, get a success and error callback pair from handleCallback, and
 * do their work in a coroutine on the activity's lifecycleScope, settling the promise from there.
 * The picker, permission and settings methods instead store the promise ID and a flag on the
 * VCAApplication object and start a system activity or request, so those promises are not settled
 * by this class. The onAppSuspended and onAppBecomeActive methods go the other way, running a
 * script in the page and returning a JSResult that completes when the script finishes.
 */
package com.rm.vcj.webapp

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.Settings
import android.util.Base64
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.firebase.analytics.FirebaseAnalytics
import com.rm.vcj.VCAApplication
import com.rm.vcj.utils.Logger
import com.rm.vcj.utils.ShareIntentBuilder
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch

/**
 * Subclasses supply the rest of the JSInterface members. The WebView and the activity are fixed at
 * construction and are shared by every bridge call.
 */
abstract class BaseJSInterface(final override val mWebView: WebView, final override val activity: AppCompatActivity) : JSInterface {
    /**
     * This value is built into the script strings of onAppSuspended and onAppBecomeActive, so a
     * subclass that overrides it changes which page object those scripts call.
     */
    open override val interfaceName = "nativeInterface"

    val mAnalytics = FirebaseAnalytics.getInstance(mWebView.context)
    val shareService = ShareIntentBuilder(activity)

    // --------------------------------------------------
    // Methods accessible to Javascript
    // --------------------------------------------------
    @JavascriptInterface
    fun selectFileToSave(promiseID:String, defaultName:String, contentType:String) {
        (activity.application as VCAApplication).selectFileToSavePromiseID = promiseID
        (activity.application as VCAApplication).selectFileToSaveExtension = contentType

        // This is a substring test, not a suffix test. For example, "report" with "pdf" becomes
        // "report.pdf", while "report.pdf" or any name that contains "pdf" anywhere is used as
        // given.
        val name = if(defaultName.contains(contentType)) defaultName else "$defaultName.$contentType"

        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_TITLE, removeSuffixIfPresent(name, ""))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
        }
        // The promise is left open here. The chosen URI comes back through the activity result
        // with REQUEST_SELECT_TO_SAVE, and the ID and extension stored above are the only link to
        // this call.
        activity.startActivityForResult(intent, REQUEST_SELECT_TO_SAVE)
    }

    @JavascriptInterface
    fun selectFileToOpen(promiseID:String, extension:String) {
        (activity.application as VCAApplication).selectFileToOpenPromiseID = promiseID
        (activity.application as VCAApplication).selectFileToOpenExtension = extension

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
        }

        // The picked document comes back through the activity result under REQUEST_SELECT_TO_OPEN.
        activity.startActivityForResult(intent, REQUEST_SELECT_TO_OPEN)
    }

    /**
     * Resolves with the document's text as a Base64 string, or null. Every callback-style bridge
     * method below shares this shape. The outer try catches failures in starting the coroutine.
     * The inner try catches failures inside it. Both reject with the exception message, or with
     * the class name when there is no message. lifecycleScope runs on the main thread, so the body
     * leaves the WebView's bridge thread.
     */
    @JavascriptInterface
    fun readFile(promiseID:String, file:String) {
        val (onSuccess, onError) = handleCallback(promiseID)
        try {
            activity.lifecycleScope.launch {
                try {
                    Logger.debug("------------- READ FILE -------------")
                    // Returns null unless the URI has a persisted grant and the document still has
                    // a display name.
                    val uri = stringToUriWithCheck(file)
                    // Base64.DEFAULT breaks lines every 76 characters, so the newlines are
                    // stripped to send one unbroken string. A missing or unpermitted URI, or an
                    // image or video, resolves the promise with null rather than an error.
                    val fileData =  uri?.let { this@BaseJSInterface.readFileContent(it) }?.let {String( Base64.encode(it, Base64.DEFAULT),Charsets.UTF_8).replace("\n", "")}
                    // If the URI check passes for a two-character text file, readFileContent gives
                    // 4 bytes and this resolves with an 8-character Base64 string.
                    onSuccess(fileData)
                } catch (t:Throwable) {
                    t.printStackTrace()
                    onError(t.message ?: t::class.java.name)
                }
            }
        } catch (t:Throwable) {
            t.printStackTrace()
            onError(t.message ?: t::class.java.name)
        }
    }

    /**
     * Overwrites the chosen document with the given text and resolves with true or false. Failures
     * such as a revoked write access throw and reject the promise.
     */
    @JavascriptInterface
    fun writeFile(promiseID:String, url:String, fileData:String?) {
        val (onSuccess, onError) = handleCallback(promiseID)
        try {
            activity.lifecycleScope.launch {
                try {
                    Logger.debug("------------- WRITE FILE -------------")
                    val uri = stringToUriWithCheck(url)
                    // This is false when the URI is missing or has no persisted grant, or when the
                    // data is null, or when the resolver gives no stream. After a write, use returns
                    // true.
                    val success = if (uri == null) false
                    else if (fileData == null) false
                    else {
                        // The string is written as its UTF-8 bytes exactly as received. It is not
                        // Base64-decoded, so the page passes plain text here.
                        val byteArray = fileData.toByteArray(Charsets.UTF_8)
                        // Mode "rwt" truncates the document first, so a shorter write leaves none
                        // of the old bytes behind. The use block closes the stream even when write
                        // throws.
                        activity.contentResolver.openOutputStream(uri, "rwt")?.use { o ->
                            o.write(byteArray)
                            true
                        } ?: false
                    }
                    onSuccess(success)
                } catch (t:Throwable) {
                    t.printStackTrace()
                    onError(t.message ?: t::class.java.name)
                }
            }
        } catch (t:Throwable) {
            t.printStackTrace()
            onError(t.message ?: t::class.java.name)
        }
    }

    /**
     * Resolves with the document's display name, or "" when the query fails. This method does not
     * run the persisted-permission check that readFile and doesFileExist run.
     */
    @JavascriptInterface
    fun getProjectName(promiseID:String, file:String, extension:String) {
        val (onSuccess, onError) = handleCallback(promiseID)
        try {
            activity.lifecycleScope.launch {
                try {
                    onSuccess(getFileNameFromUriString(activity, file))
                } catch (t:Throwable) {
                    t.printStackTrace()
                    onError(t.message ?: t::class.java.name)
                }
            }
        } catch (t:Throwable) {
            t.printStackTrace()
            onError(t.message ?: t::class.java.name)
        }
    }

    /**
     * Resolves true only when the URI has a persisted grant and its query returns a non-empty
     * display name.
     */
    @JavascriptInterface
    fun doesFileExist(promiseID:String, file:String) {
        val (onSuccess, onError) = handleCallback(promiseID)
        try {
            activity.lifecycleScope.launch {
                try {
                    onSuccess(stringToUriWithCheck(file) != null)
                } catch (t:Throwable) {
                    t.printStackTrace()
                    onError(t.message ?: t::class.java.name)
                }
            }
        } catch (t:Throwable) {
            t.printStackTrace()
            onError(t.message ?: t::class.java.name)
        }
    }

    /**
     * Resolves 1 if fine location is granted and -1 otherwise. Coarse-only access counts as -1.
     */
    @JavascriptInterface
    fun hasLocation(promiseID:String) {
        val (onSuccess, onError) = handleCallback(promiseID)
        try {
            activity.lifecycleScope.launch {
                try {
                    onSuccess(if (isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) 1 else -1)
                } catch (t:Throwable) {
                    t.printStackTrace()
                    onError(t.message ?: t::class.java.name)
                }
            }
        } catch (t:Throwable) {
            t.printStackTrace()
            onError(t.message ?: t::class.java.name)
        }
    }

    /**
     * Stores the promise ID on the application object. It then either resolves -2 at once or shows
     * the system permission request, whose outcome comes back later under
     * REQUEST_LOCATION_PERMISSION.
     */
    @JavascriptInterface
    fun requestLocation(promiseID:String) {
        (activity.application as VCAApplication).locationPermPromiseID = promiseID
        // The rationale flag is true after an earlier denial when the system would still show the
        // dialog. The -2 shortcut applies only on API 31 and up; below that the request is made
        // anyway.
        val isPermDeniedButCouldAskAgain = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) && Build.VERSION.SDK_INT >= 31
        if (isPermDeniedButCouldAskAgain) {
            (activity.application as VCAApplication).jsI.resolveJSPromiseSuccess(promiseID, -2)
        } else {
            // Fine and coarse location are requested together, so the user can grant either one.
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                REQUEST_LOCATION_PERMISSION
            )
        }
    }

    /**
     * Resolves 1 if location is on and -1 if it is off.
     */
    @JavascriptInterface
    fun isLocationOn(promiseID:String) {
        val (onSuccess, onError) = handleCallback(promiseID)
        try {
            activity.lifecycleScope.launch {
                try {
                    val locationManager = activity.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    // isLocationEnabled exists from API 28. Older devices check only the GPS
                    // provider, so network-only location reads as off there.
                    val locationOn = if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) locationManager.isLocationEnabled
                    else locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    onSuccess(if (locationOn) 1 else -1)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    onError(t.message ?: t::class.java.name)
                }
            }
        } catch (t:Throwable) {
            t.printStackTrace()
            onError(t.message ?: t::class.java.name)
        }
    }

    /**
     * Sets a flag and stores the promise ID on the application object before opening the system
     * location settings. The promise is left open here, to be settled when the activity result for
     * REQUEST_OPEN_LOCATION_SETTINGS arrives.
     */
    @JavascriptInterface
    fun openLocationSettings(promiseID:String) {
        (activity.application as VCAApplication).didLocationSettingsOpen = true
        (activity.application as VCAApplication).locationSettingsPromiseID = promiseID

        activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_OPEN_LOCATION_SETTINGS)
    }

    /**
     * Resolves 1 when the Bluetooth permissions for this API level are granted, and -1 otherwise.
     */
    @JavascriptInterface
    fun hasBluetooth(promiseID:String) {
        val (onSuccess, onError) = handleCallback(promiseID)
        try {
            activity.lifecycleScope.launch {
                try {
                    // On API 31 and up, both CONNECT and SCAN must be granted. For example,
                    // CONNECT alone gives -1. Older devices check only the legacy BLUETOOTH
                    // permission.
                    val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        isPermissionGranted(Manifest.permission.BLUETOOTH_CONNECT) && isPermissionGranted(Manifest.permission.BLUETOOTH_SCAN)
                    else isPermissionGranted(Manifest.permission.BLUETOOTH)
                    onSuccess(if (granted) 1 else -1)
                } catch (t:Throwable) {
                    t.printStackTrace()
                    onError(t.message ?: t::class.java.name)
                }
            }
        } catch (t:Throwable) {
            t.printStackTrace()
            onError(t.message ?: t::class.java.name)
        }
    }

    /**
     * Follows the same pattern as requestLocation. It resolves -2 at once when a rationale applies
     * on API 31 and up; otherwise it requests permissions and leaves the promise for the
     * REQUEST_BLUETOOTH_PERMISSION result.
     */
    @JavascriptInterface
    fun requestBluetooth(promiseID: String) {
        (activity.application as VCAApplication).bluetoothPermPromiseID = promiseID
        // The rationale counts when any of the checked Bluetooth permissions reports one.
        val isPermDeniedButCouldAskAgain = shouldShowAnyBluetoothPermRationale() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

        if (isPermDeniedButCouldAskAgain) {
            (activity.application as VCAApplication).jsI.resolveJSPromiseSuccess(promiseID, -2)
        } else {
            // On API 31 and up, the runtime permissions ADVERTISE, CONNECT and SCAN are requested
            // together with the legacy and privileged ones in a single request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        Manifest.permission.BLUETOOTH_ADVERTISE,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        @SuppressLint("InlinedApi")
                        Manifest.permission.BLUETOOTH_PRIVILEGED
                    ),
                    REQUEST_BLUETOOTH_PERMISSION
                )
            } else {
                // Below API 31, only the legacy BLUETOOTH and BLUETOOTH_ADMIN permissions are
                // requested.
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN
                    ),
                    REQUEST_BLUETOOTH_PERMISSION
                )
            }
        }
    }

    /**
     * Resolves 1 if the Bluetooth adapter is enabled, -1 if it exists but is off, and -3 if the
     * device has no adapter.
     */
    @JavascriptInterface
    fun isBluetoothOn(promiseID:String) {
        val (onSuccess, onError) = handleCallback(promiseID)
        try {
            activity.lifecycleScope.launch {
                try {
                    val bluetoothManager = activity.application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                    val bluetoothAdapter = bluetoothManager.adapter
                    // The null check comes first, because a device without Bluetooth has no
                    // adapter to ask about isEnabled.
                    val result = if (bluetoothAdapter == null) -3
                    else if (!bluetoothAdapter.isEnabled) -1
                    else 1
                    onSuccess(result)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    onError(t.message ?: t::class.java.name)
                }
            }
        } catch (t:Throwable) {
            t.printStackTrace()
            onError(t.message ?: t::class.java.name)
        }
    }

    /**
     * Sets a flag and stores the promise ID before opening the Bluetooth settings screen. The
     * promise is left open here, to be settled with the REQUEST_OPEN_BLUETOOTH_SETTINGS result.
     */
    @JavascriptInterface
    fun openBluetoothSettings(promiseID:String) {
        (activity.application as VCAApplication).didBluetoothSettingsOpen = true
        (activity.application as VCAApplication).bluetoothSettingsPromiseID = promiseID

        activity.startActivityForResult(Intent(Settings.ACTION_BLUETOOTH_SETTINGS), REQUEST_OPEN_BLUETOOTH_SETTINGS)
    }
    /**
     * Resolves with whatever shareService.share returns for the data, the PDF type and the project
     * name.
     */
    @JavascriptInterface
    fun sharePDF(promiseID:String, data:String, projectName:String, fileExtension:String) {
        val (onSuccess, onError) = handleCallback(promiseID)
        try {
            activity.lifecycleScope.launch {
                try {
                    onSuccess(shareService.share(data, ShareIntentBuilder.PDF, projectName))
                } catch (t:Throwable) {
                    t.printStackTrace()
                    onError(t.message ?: t::class.java.name)
                }
            }
        } catch (t:Throwable) {
            t.printStackTrace()
            onError(t.message ?: t::class.java.name)
        }
    }
    /**
     * This is the same as sharePDF, except that the data is shared with the TXT type.
     */
    @JavascriptInterface
    fun shareTXT(promiseID:String, data:String, projectName:String, fileExtension:String) {
        val (onSuccess, onError) = handleCallback(promiseID)
        try {
            activity.lifecycleScope.launch {
                try {
                    onSuccess(shareService.share(data, ShareIntentBuilder.TXT, projectName))
                } catch (t:Throwable) {
                    t.printStackTrace()
                    onError(t.message ?: t::class.java.name)
                }
            }
        } catch (t:Throwable) {
            t.printStackTrace()
            onError(t.message ?: t::class.java.name)
        }
    }
    /**
     * Shows a native alert and resolves only after it is dismissed, not when it is shown.
     */
    @JavascriptInterface
    fun displayAlert(promiseID:String, title:String, msg:String) {
        val (onSuccess, onError) = handleCallback(promiseID)
        try {
            activity.lifecycleScope.launch {
                try {
                    Logger.verbose("($promiseID, $title, $msg)")

                    // The dialog uses the WebView's context and the platform's Material alert
                    // theme.
                    val builder = AlertDialog.Builder(mWebView.context, android.R.style.Theme_Material_Dialog_Alert).apply {
                        setTitle(title)
                        setMessage(msg)
                        setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                        setIcon(android.R.drawable.ic_dialog_alert)
                    }

                    // Any dismissal resumes the coroutine: the OK button, the back key or a tap
                    // outside the dialog. The builder shows one dialog, so resume runs once.
                    suspendCoroutine { cont:Continuation<Unit> ->
                        // Suspends until the alert is dismissed
                        builder.setOnDismissListener { cont.resume(Unit) }
                        // The alert is shown only once the dismiss listener is in place
                        mWebView.post { builder.show() }
                    }
                    // This line is reached only after the dismiss listener has resumed the
                    // coroutine.
                    onSuccess(Unit)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    onError(t.message ?: t::class.java.name)
                }
            }
        } catch (t:Throwable) {
            t.printStackTrace()
            onError(t.message ?: t::class.java.name)
        }
    }

    /**
     * Writes the page's message to the native debug log and resolves with Unit.
     */
    @JavascriptInterface
    fun printNativeConsole(promiseID: String, msg: String) {
        val (onSuccess, onError) = handleCallback(promiseID)
        try {
            activity.lifecycleScope.launch {
                try {
                    Logger.debug(msg)
                    onSuccess(Unit)
                } catch (t:Throwable) {
                    t.printStackTrace()
                    onError(t.message ?: t::class.java.name)
                }
            }
        } catch (t:Throwable) {
            t.printStackTrace()
            onError(t.message ?: t::class.java.name)
        }
    }

    /**
     * Logs an analytics event whose parameters arrive as a JSON string. Any exception thrown while
     * parsing or logging rejects the promise.
     */
    @JavascriptInterface
    fun logGAEvent(promiseID:String, name:String, jsonParams:String) {
        val (onSuccess, onError) = handleCallback(promiseID)
        try {
            activity.lifecycleScope.launch {
                try {
                    Logger.debug("logEvent:$name")
                    // gson turns the JSON text into the Bundle that logEvent takes.
                    mAnalytics.logEvent(name, gson.fromJson(jsonParams, Bundle::class.java))
                    onSuccess(Unit)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    onError(t.message ?: t::class.java.name)
                }
            }
        } catch (t:Throwable) {
            t.printStackTrace()
            onError(t.message ?: t::class.java.name)
        }
    }

    /**
     * Resolves with a map of three keys: the manufacturer string, the model string and the integer
     * API level.
     */
    @JavascriptInterface
    fun getDeviceInformation(promiseID:String) {
        val (onSuccess, onError) = handleCallback(promiseID)
        try {
            activity.lifecycleScope.launch {
                try {
                    onSuccess(mapOf(
                        "manufacturer" to Build.MANUFACTURER,
                        "model" to Build.MODEL,
                        "androidVersion" to Build.VERSION.SDK_INT
                    ))
                } catch (t:Throwable) {
                    t.printStackTrace()
                    onError(t.message ?: t::class.java.name)
                }
            }
        } catch (t:Throwable) {
            t.printStackTrace()
            onError(t.message ?: t::class.java.name)
        }
    }

    /**
     * Keeps the screen on while this activity's window is visible. EnableSleep clears the same
     * flag.
     */
    @JavascriptInterface
    fun DisableSleep(promiseID:String) {
        val (onSuccess, onError) = handleCallback(promiseID)
        try {
            activity.lifecycleScope.launch {
                try {
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    onSuccess(Unit)
                } catch (t:Throwable) {
                    t.printStackTrace()
                    onError(t.message ?: t::class.java.name)
                }
            }
        } catch (t:Throwable) {
            t.printStackTrace()
            onError(t.message ?: t::class.java.name)
        }
    }

    /**
     * Clears the keep-screen-on flag that DisableSleep sets. This does nothing if the flag was
     * never set.
     */
    @JavascriptInterface
    fun EnableSleep(promiseID:String) {
        val (onSuccess, onError) = handleCallback(promiseID)
        try {
            activity.lifecycleScope.launch {
                try {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    onSuccess(Unit)
                } catch (t:Throwable) {
                    t.printStackTrace()
                    onError(t.message ?: t::class.java.name)
                }
            }
        } catch (t:Throwable) {
            t.printStackTrace()
            onError(t.message ?: t::class.java.name)
        }
    }

    /**
     * Resolves true on API 30 (R) and above.
     */
    @JavascriptInterface
    fun isAndroid11AndUp(promiseID: String) {
        val (onSuccess, onError) = handleCallback(promiseID)
        try {
            activity.lifecycleScope.launch {
                try {
                    onSuccess(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                } catch (t:Throwable) {
                    t.printStackTrace()
                    onError(t.message ?: t::class.java.name)
                }
            }
        } catch (t:Throwable) {
            t.printStackTrace()
            onError(t.message ?: t::class.java.name)
        }
    }

    /**
     * Resolves with the integer API level, for example 33.
     */
    @JavascriptInterface
    fun getAndroidVersion(promiseID: String) {
        val (onSuccess, onError) = handleCallback(promiseID)
        try {
            activity.lifecycleScope.launch {
                try {
                    onSuccess(Build.VERSION.SDK_INT)
                } catch (t:Throwable) {
                    t.printStackTrace()
                    onError(t.message ?: t::class.java.name)
                }
            }
        } catch (t:Throwable) {
            t.printStackTrace()
            onError(t.message ?: t::class.java.name)
        }
    }

    /**
     * Opens this app's system details page. Unlike the other settings openers it uses
     * startActivity, so no activity result comes back. Only the stored flag and promise ID remain.
     */
    @JavascriptInterface
    fun openPermissionsSettings(promiseID: String) {
        (activity.application as VCAApplication).didSettingsOpen = true
        (activity.application as VCAApplication).settingsPromiseID = promiseID

        Intent().also { intent ->
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // A "package" URI with this app's package name selects the app's own details page.
            val uri = Uri.fromParts("package", activity.packageName, null)
            intent.data = uri
            activity.startActivity(intent)
        }
    }

    // --------------------------------------------------
    // Internal helpers used by the Javascript methods
    // --------------------------------------------------
    internal fun readFileContent(uri: Uri):ByteArray? {
        // A missing type becomes "", which is not an image or video, so the content is still read.
        val mimeType = activity.contentResolver.getType(uri)?:""
        return if (mimeType.startsWith("image/") || mimeType.startsWith("video/")) null
        else activity.contentResolver.openInputStream(uri)?.use {
            // The stream is read as text and re-encoded as UTF-16LE, which gives two bytes per
            // UTF-16 unit. For example, "Hi" becomes 4 bytes.
            it.bufferedReader().readText().toByteArray(Charsets.UTF_16LE)
        }
    }

    /**
     * Returns the parsed URI only if it passes both checks below, and null otherwise.
     */
    internal fun stringToUriWithCheck(uriString:String): Uri? {
        val uri = Uri.parse(uriString)

        // Permission is checked before existence, so the content resolver is queried only for URIs
        // this app holds a persisted grant for.
        if(!hasPermissionForUri(uri)) {
            return null
        }

        if (!fileExists(uri)) {
            return null
        }

        return uri
    }

    /**
     * Matches only exact URIs among the persisted grants. A grant that was never persisted, or
     * that is held for a different URI, gives false.
     */
    private fun hasPermissionForUri(uri: Uri): Boolean {
        activity.contentResolver.persistedUriPermissions.forEach { permission ->
            if (permission.uri == uri) {
                return true
            }
        }
        return false
    }

    /**
     * Returns false for a null cursor, an empty cursor, a missing display-name column, or a null
     * or empty name.
     */
    private fun fileExists(uri: Uri): Boolean {
        activity.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if(cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                if (nameIndex != -1) {
                    val name = cursor.getString(nameIndex)
                    return !name.isNullOrEmpty()
                }
            }
        }
        return false
    }

    /**
     * Returns the display name, or "" when the query gives no row or fails. A query error and a
     * missing column both land in the catch block.
     */
    internal fun getFileNameFromUriString(context: Context, uriString: String): String {
        val uri = Uri.parse(uriString)
        var result = ""
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use {
                it.run {
                    if(moveToFirst()) {
                        // getColumnIndexOrThrow throws when the column is missing. A null name
                        // also throws when assigned to the non-null result. Both cases leave
                        // result as "".
                        result = getString(getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME))
                    }
                }
            }
        } catch(e:Exception) {
            e.printStackTrace()
        }
        return result
    }


    /**
     * Strips the suffix, removes every "(n)" counter and trims trailing spaces. For example,
     * "report (2)" becomes "report". With an empty suffix nothing is dropped, and only the
     * counters and trailing spaces are removed.
     */
    private fun removeSuffixIfPresent(original: String, suffixToRemove: String): String {
        val withoutExtension = if (original.endsWith(suffixToRemove)) {
            original.dropLast(suffixToRemove.length)
        } else {
            original
        }

        // Remove any (n) patterns using regex
        return withoutExtension.replace(Regex("\\(\\d+\\)"), "").trimEnd { it == ' ' }
    }

    /**
     * Checks against the application context, so the result does not depend on which activity
     * calls it.
     */
    internal fun isPermissionGranted(permission:String):Boolean {
        return ContextCompat.checkSelfPermission(activity.applicationContext,permission ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Asks about the permission set for the current API level and returns true if any one of them
     * would show a rationale.
     */
    private fun shouldShowAnyBluetoothPermRationale():Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val advert = ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.BLUETOOTH_ADVERTISE
            )
            val conn = ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.BLUETOOTH_CONNECT
            )
            val scan = ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.BLUETOOTH_SCAN
            )

            // One permission with a rationale is enough to return true, even when the other two
            // have none.
            if (advert || conn || scan) {
                return true
            }
        } else {
            val bl = ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.BLUETOOTH
            )
            val blA = ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.BLUETOOTH_ADMIN
            )
            val blP = ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.BLUETOOTH_PRIVILEGED
            )
            if (bl || blA || blP) {
                return true
            }
        }
        return false
    }

    // --------------------------------------------------
    // Methods accessible to Kotlin
    // --------------------------------------------------
    fun onAppSuspended():JSResult<Unit> {
        // The argument list is empty, so argsAsString is "" and the script calls the page method
        // with no arguments.
        val args = arrayOf<String>()
        val argsAsString = args.map {
            it
        }.joinToString(", ")
        Logger.debug("${interfaceName}.onAppSuspended(${argsAsString})")
        // The wrapper maps a null or undefined return value to false. The value is still discarded
        // by AppSuspendedResultCallback, which completes jsResult with Unit.
        val code = """
        |(function() {
        |   let x = webapp.${interfaceName}.onAppSuspended(${argsAsString});
        |   return x == null ? false : x;
        |})()
    """.trimMargin()

        // The caller waits on this JSResult. It completes only after the script has run.
        val jsResult = JSResult<Unit>()

        // evaluateJavascript must run on the WebView's thread, so the call is posted. This method
        // returns jsResult before the script runs.
        mWebView.post { mWebView.evaluateJavascript(code, AppSuspendedResultCallback<Unit>(jsResult)) }

        return jsResult
    }

    /**
     * Mirrors onAppSuspended, calling the page's onAppBecomeActive with no arguments and
     * completing the returned JSResult with Unit once the script finishes.
     */
    fun onAppBecomeActive():JSResult<Unit> {
        val args = arrayOf<String>()
        val argsAsString = args.map {
            it
        }.joinToString(", ")
        Logger.debug("${interfaceName}.onAppBecomeActive(${argsAsString})")
        val code = """
        |(function() {
        |   let x = webapp.${interfaceName}.onAppBecomeActive(${argsAsString});
        |   return x == null ? false : x;
        |})()
    """.trimMargin()

        val jsResult = JSResult<Unit>()

        // The call is posted for the same reason as in onAppSuspended. jsResult is returned at
        // once and completes later, through AppBecomeActiveResultCallback.
        mWebView.post { mWebView.evaluateJavascript(code, AppBecomeActiveResultCallback<Unit>(jsResult)) }

        return jsResult
    }

    // --------------------------------------------------
    // Constants
    // --------------------------------------------------
    companion object {
        /**
         * These are the request codes passed with startActivityForResult and requestPermissions.
         * Each value is distinct, so the result handlers can tell which request a result belongs
         * to.
         */
        const val REQUEST_SELECT_TO_SAVE = 1112
        const val REQUEST_SELECT_TO_OPEN = 1111

        const val REQUEST_LOCATION_PERMISSION = 121
        const val REQUEST_BLUETOOTH_PERMISSION = 122

        const val REQUEST_OPEN_LOCATION_SETTINGS = 890
        const val REQUEST_OPEN_BLUETOOTH_SETTINGS = 891

        const val REQUEST_STORAGE_PERMISSION = 201
    }
}
