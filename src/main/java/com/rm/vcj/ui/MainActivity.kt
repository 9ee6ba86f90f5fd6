/*
 * Hosts a page loaded from the app's assets in a WebView and connects it to the hardware managers,
 * which are kept in the companion object and also stored on VCAApplication. onCreate builds the
 * bridge and the managers, onResume re-initialises iqBle after a short delay and answers promises
 * still marked pending, and onStop closes iqBle while remembering whether it was advertising.
 * Results from Bluetooth-enable requests, file pickers and permission prompts mostly reach the
 * page by resolving a promise ID stored on VCAApplication. All delayed BLE work is posted to
 * mBleStartHandler, which exists only after onCreate.
 */
package com.rm.vcj.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.rm.vcj.EXPInterface
import com.rm.vcj.Go123Interface
import com.rm.vcj.HardwareInterfaceIQ1
import com.rm.vcj.HardwareInterfaceIQ2
import com.rm.vcj.JavaScriptInterface
import com.rm.vcj.R
import com.rm.vcj.V5Interface
import com.rm.vcj.VCAApplication
import com.rm.vcj.utils.Logger
import com.rm.vcj.webapp.BaseJSInterface
import com.rm.vcj.webapp.resolveJSPromiseSuccess
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Posts the delayed BLE starts and restarts on the main looper; the helpers below dereference
     * it with !!, so they must not run before onCreate sets it.
     */
    private var mBleStartHandler: Handler? = null
    /**
     * Set once the activity has stopped, so the next onResume tells the page the app became active
     * again and then clears it.
     */
    var isStopped = false

    /**
     * Remembers that iqBle was advertising when it was closed; initIQBLE restarts advertising once
     * and then clears it.
     */
    private var resumeAdvertising = false
    /**
     * While false, the next onResume with fine location granted restarts GO123 scanning, after
     * which it is set back to true.
     */
    private var stopChecking = true

    /**
     * Defaults to 200 ms, so onResume runs initIQBLE about 200 ms later, while a Bluetooth-enable
     * result waits 1000 ms.
     */
    private fun initIqBLEAfterDelay(delay: Int = 200) {
        mBleStartHandler!!.postDelayed({
            Logger.debug("initIqBLEAfterDelay?")
            initIQBLE()
        }, delay.toLong())
    }

    private fun initIQBLE() {
        iqBle.let {
            it.init()
            // Advertising restarts only after init, and the flag is cleared so a later init does
            // not start it again unless onStop sets it anew.
            if (resumeAdvertising) {
                it.startAdvertising()
                resumeAdvertising = false
            } }
    }

    /**
     * Stops GO123 scanning after delay ms, then starts it 500 ms later; with a delay of 1000, the
     * stop runs at about 1000 ms and the start at about 1500 ms after the call.
     */
    private fun restartGO123BLEAfterDelay(delay: Int) {
        mBleStartHandler!!.postDelayed({
            Logger.debug("restartGO123BLEAfterDelay - stop")
            go123Manager.stopScanning()
            mBleStartHandler!!.postDelayed({
                Logger.debug("restartGO123BLEAfterDelay - start")
                go123Manager.startScanning()
            }, 500)
        }, delay.toLong())
    }

    /**
     * Same two-step stop then start as the GO123 restart, applied to v5Manager.
     */
    private fun restartV5BLEAfterDelay(delay: Int) {
        mBleStartHandler!!.postDelayed({
            Logger.debug("restartV5BLEAfterDelay - stop")
            v5Manager.stopScanning()
            mBleStartHandler!!.postDelayed({
                Logger.debug("restartV5BLEAfterDelay - start")
                v5Manager.startScanning()
            }, 500)
        }, delay.toLong())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created before anything can post to it, since the delayed BLE helpers use it without a
        // null check.
        mBleStartHandler = Handler(mainLooper)

        setContentView(R.layout.activity_main)

        // The page and its bridge: the page calls nativeInterface, and the interfaces answer it
        // through jsI.
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        val jsI = JavaScriptInterface(webView, this)
        (application as VCAApplication).jsI = jsI
        // The bridge is registered under jsI.interfaceName before the page loads, so the page's
        // scripts can reach it from the first load.
        webView.addJavascriptInterface(jsI, jsI.interfaceName)
        webView.loadUrl("file:///android_asset/webapp/index.html")

        // Only go123Manager and v5Manager are initialised here; iqBle is initialised from onResume
        // through initIqBLEAfterDelay.
        iqBle = HardwareInterfaceIQ1(this)
        iq2Manager = HardwareInterfaceIQ2(this)
        go123Manager = Go123Interface(this)
        go123Manager.init()
        expManager = EXPInterface(this)
        v5Manager = V5Interface(this)
        v5Manager.init()

        val vca = application as VCAApplication
        vca.iq1Interface = iqBle
        vca.iq2Interface = iq2Manager
        vca.go123Interface = go123Manager
        vca.expInterface = expManager
        vca.v5Interface = v5Manager

        if (iqBle == null) {
            Logger.error("iqBle is null????")
        }

        if (vca.iq1Interface == null) {
            Logger.error("BLEIQPeripheral is null????")
        }
    }


    override fun onResume() {
        Logger.info("onResume")
        super.onResume()

        // iqBle is closed in onStop, so each resume re-initialises it after the default 200 ms
        // delay.
        initIqBLEAfterDelay()

        val vca = application as VCAApplication
        val jsI = vca.jsI

        // A set flag means the page is waiting on the stored promise ID; it is resolved with true
        // and the flag is cleared so a later resume does not resolve it again.
        if (vca.didSettingsOpen) {
            jsI.resolveJSPromiseSuccess(vca.settingsPromiseID, true)
            vca.didSettingsOpen = false;
        }

        if (vca.didLocationSettingsOpen) {
            jsI.resolveJSPromiseSuccess(vca.locationSettingsPromiseID, true)
            vca.didLocationSettingsOpen = false;
        }

        if (vca.didBluetoothSettingsOpen) {
            jsI.resolveJSPromiseSuccess(vca.bluetoothSettingsPromiseID, true)
            vca.didBluetoothSettingsOpen = false;
        }

        // Restarts GO123 scanning once, when fine location is granted and stopChecking is false,
        // then sets stopChecking so later resumes skip this.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            && !stopChecking
        ) {
            Logger.info("restart scan after resume")
            restartGO123BLEAfterDelay(1000)
            stopChecking = true
        }

        // Only a resume that follows onStop notifies the page; a resume after just onPause leaves
        // isStopped false.
        if (isStopped) {
            isStopped = false
            vca.jsI.onAppBecomeActive()
        }
    }

    override fun onPause() {
        Logger.info("onPause")
        super.onPause()
    }

    override fun onStop() {
        Logger.info("onStop")
        super.onStop()

        // The OR keeps an earlier true even if iqBle reports false on a later call, so advertising
        // still resumes on the next init.
        resumeAdvertising = resumeAdvertising || iqBle.isAdvertising
        iqBle.close()
        (application as VCAApplication).jsI.onAppSuspended()

        lifecycleScope.launch {
            isStopped = true
        }
    }


    override fun onDestroy() {
        Logger.info("onDestroy")
        super.onDestroy()

        resumeAdvertising = resumeAdvertising || iqBle.isAdvertising
        iqBle.close()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data)

        // After Bluetooth is enabled, clears the waiting flag on iqBle and retries its init after
        // 1000 ms; a refusal does nothing here.
        if (requestCode == HardwareInterfaceIQ1.REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                Logger.debug("attempting to init IQ BLE again")
                iqBle.waitingForPermissionResponse = false
                initIqBLEAfterDelay(1000)
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Logger.debug("BLE request accepted")
            } else if (resultCode == RESULT_CANCELED) {
                Logger.debug("BLE request denied")
                // When request code 1 is cancelled, a dialog that cannot be dismissed is shown,
                // and its OK button asks go123Manager to request Bluetooth again.
                val builder = AlertDialog.Builder(this);
                builder.setTitle("Bluetooth Needs to be Enabled")
                    .setMessage("Bluetooth needs to be turned on for VEXcode to detect VEX devices.")
                    .setCancelable(false)
                    .setPositiveButton(
                        "OK"
                    ) { dialog, id -> go123Manager.requestBLEEnable() }
                val alertDialog = builder.create()
                alertDialog.show()
            }
        } else if (requestCode == BaseJSInterface.REQUEST_SELECT_TO_OPEN && resultCode == RESULT_OK) {
            data?.let {
                val uri: Uri? = it.data
                uri?.let {
                    val vca = application as VCAApplication
                    val contentType = contentResolver.getType(it)
                    // Images and videos are rejected with "-1" without reading the file; a null
                    // content type falls through to the content check below.
                    if (contentType?.startsWith("image/") == true || contentType?.startsWith("video/") == true) {
                        vca.jsI.resolveJSPromiseSuccess(vca.selectFileToOpenPromiseID, "-1")
                    } else {
                        val stream = contentResolver.openInputStream(it)?.bufferedReader()
                        // Only files starting with '{' (JSON projects) are accepted
                        val char = stream?.read()?.toChar();
                        stream?.close()
                        // Only the first character is read; a missing stream or an empty file
                        // gives something other than '{' and so resolves with "-1".
                        if (char == '{') {
                            vca.jsI.resolveJSPromiseSuccess(
                                vca.selectFileToOpenPromiseID,
                                it.toString()
                            )
                            vca.fileURI = it
                            // Keeps only the read and write grant bits from the result flags; if
                            // the intent grants only read, only read access is persisted for the
                            // URI.
                            val takeFlags: Int =
                                data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                            contentResolver.takePersistableUriPermission(it, takeFlags)

                        } else {
                            vca.jsI.resolveJSPromiseSuccess(vca.selectFileToOpenPromiseID, "-1")
                        }
                    }
                }
            }

        } else if (requestCode == BaseJSInterface.REQUEST_SELECT_TO_SAVE && resultCode == RESULT_OK) {
            data?.let {
                val uri: Uri? = it.data
                uri?.let {
                    val vca = application as VCAApplication
                    // Save targets get no content check: any chosen URI is returned to the page
                    // and persisted the same way as an opened file.
                    vca.jsI.resolveJSPromiseSuccess(vca.selectFileToSavePromiseID, it.toString())

                    vca.fileURI = it

                    val takeFlags: Int =
                        data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    contentResolver.takePersistableUriPermission(it, takeFlags)
                }
            }

        }

    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        Logger.debug("onRequestPermissionsResult $requestCode")
        when (requestCode) {
            69 -> {
                // Scanning restarts if either of the first two results is granted; for example,
                // [DENIED, GRANTED] still restarts GO123 scanning 1000 ms later.
                if ((grantResults.isNotEmpty()
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    || (grantResults.size > 1
                            && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                ) {
                    Logger.info("123/GO location access granted")
                    Logger.debug("attempting to init 123/GO BLE again")
                    restartGO123BLEAfterDelay(1000)
                }
            }
            70 -> {
                // Same either-of-two rule as code 69, restarting V5 scanning instead.
                if ((grantResults.isNotEmpty()
                            && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                            || grantResults[1] == PackageManager.PERMISSION_GRANTED))
                ) {
                    Logger.info("V5 location access granted")
                    Logger.debug("attempting to init V5 BLE again")
                    restartV5BLEAfterDelay(1000)
                }
            }
            BaseJSInterface.REQUEST_LOCATION_PERMISSION -> {
                val vca = application as VCAApplication
                val promiseID = vca.locationPermPromiseID

                // Resolves 1 only when at least two results came back and the first two are both
                // granted; a single result, or a denial of either, resolves -1.
                if (grantResults.isNotEmpty() && grantResults.size >= 2) {
                    if ((grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        && (grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    ) {
                        vca.jsI.resolveJSPromiseSuccess(promiseID, 1)
                    } else {
                        vca.jsI.resolveJSPromiseSuccess(promiseID, -1)
                    }
                } else {
                    vca.jsI.resolveJSPromiseSuccess(promiseID, -1)
                }

            }
            BaseJSInterface.REQUEST_BLUETOOTH_PERMISSION -> {
                val vca = application as VCAApplication
                val promiseID = vca.bluetoothPermPromiseID

                // Needs at least three results with the first three granted to resolve 1; for
                // example, [GRANTED, GRANTED, DENIED] resolves -1.
                if (grantResults.isNotEmpty() && grantResults.size >= 3) {
                    if (((grantResults[0] == PackageManager.PERMISSION_GRANTED)
                                && (grantResults[1] == PackageManager.PERMISSION_GRANTED)
                                && (grantResults[2] == PackageManager.PERMISSION_GRANTED))
                    ) {
                        vca.jsI.resolveJSPromiseSuccess(promiseID, 1)
                    } else {
                        vca.jsI.resolveJSPromiseSuccess(promiseID, -1)
                    }
                } else {
                    vca.jsI.resolveJSPromiseSuccess(promiseID, -1)
                }
            }
            BaseJSInterface.REQUEST_OPEN_LOCATION_SETTINGS -> {
                val vca = application as VCAApplication
                val promiseID = vca.locationSettingsPromiseID
                // The flag is cleared before resolving so the onResume check does not resolve the
                // same promise a second time.
                vca.didLocationSettingsOpen = false;

                vca.jsI.resolveJSPromiseSuccess(promiseID, true)
            }
            BaseJSInterface.REQUEST_OPEN_BLUETOOTH_SETTINGS -> {
                val vca = application as VCAApplication
                val promiseID = vca.bluetoothSettingsPromiseID
                vca.didBluetoothSettingsOpen = false;

                vca.jsI.resolveJSPromiseSuccess(promiseID, true)
            }
        }
    }



    /**
     * Shared across instances and replaced by each onCreate; reading one before the first onCreate
     * throws because they are lateinit.
     */
    companion object {
        lateinit var iqBle: HardwareInterfaceIQ1
        lateinit var iq2Manager: HardwareInterfaceIQ2
        lateinit var go123Manager: Go123Interface
        lateinit var expManager: EXPInterface
        lateinit var v5Manager: V5Interface
    }
}
