/*
 * Exposes Bluetooth brain control to JavaScript in a WebView: each annotated method is called from
 * the page by name, with a promiseID that ties its result to a pending JS promise. Quick calls run
 * inside handlePromise and hand back their value directly. Downloads and metadata use
 * handleCallback, settling later from the hardware callback. Hardware work goes through the
 * application's expInterface, re-read on every access by the getter. The VM file comes from
 * bundled assets, not the hardware.
 */
package com.rm.vcj

import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import com.rm.vcj.utils.Logger
import com.rm.vcj.webapp.BaseJSInterface
import com.rm.vcj.webapp.handleCallback
import com.rm.vcj.webapp.handlePromise
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream

class JavaScriptInterface(
    mWebView: WebView,
    activity: AppCompatActivity
) : BaseJSInterface(mWebView, activity) {

    // Request codes
    companion object {
      const val REQUEST_STORAGE_PERMISSION = 201
    }

    // shortcut to access hardware interface
    private val hardwareInterface: EXPInterface
        get() = (activity.application as VCAApplication).expInterface

    @JavascriptInterface
    fun vexBLEStartScanning(promiseID: String) = handlePromise(promiseID) {
      Logger.info("vexBLEStartScanning")
      // The string "null", not a JS null, is what the promise settles with here and in the
      // stop-scanning and stop-program calls.
      hardwareInterface.startScanning()
      "null"
    }

    @JavascriptInterface
    fun vexBLEStopScanning(promiseID: String) = handlePromise(promiseID) {
        Logger.info("vexBLEStopScanning")
        hardwareInterface.stopScanning()
        "null"
    }

    @JavascriptInterface
    fun vexBLEConnectToBrain(promiseID: String, brain: String) = handlePromise(promiseID) {
        Logger.info("vexBLEConnectToBrain ${brain}")
        // toUInt throws NumberFormatException for a non-numeric, negative or over-4294967295 brain
        // string, before any connection is attempted.
        return@handlePromise hardwareInterface.connectToDevice(brain.toUInt())
    }

    @JavascriptInterface
    fun vexBLEDisconnectFromBrain(promiseID: String) = handlePromise(promiseID) {
        Logger.info("vexBLEDisconnectFromBrain")
        // Settles with true once disconnectFromDevice returns; no outcome from that call is
        // inspected.
        hardwareInterface.disconnectFromDevice()
        return@handlePromise true
    }

    @JavascriptInterface
    fun vexBLESendLockCode(promiseID: String, code: String) = handlePromise(promiseID) {
        Logger.info("vexBLESendLockCode")
        hardwareInterface.sendLockCode(code)
        return@handlePromise true
    }

    @JavascriptInterface
    fun vexBLEDownloadFile(promiseID: String, name: String, ext: String, binDataStr: String) {
      handleCallback(promiseID) { resolve, _ ->
        Logger.info("received file: $name ext: $ext")
        Logger.info("starting download")

        // The promise stays pending until the hardware callback fires; failure resolves with false
        // rather than rejecting, since reject is ignored.
        hardwareInterface.downloadFile(binDataStr, name, ext) { success ->
          Logger.info("download success: $success")
          resolve(success)
        }
      }
    }

    @JavascriptInterface
    fun vexBLEDownloadFileRaw(promiseID: String, binDataStr: String, name: String, ext: String, extType: Int, loadAddress: Int, linkFileVID: Int, linkFileName: String? = null, downloadTarget: Int, fileVID: Int, version: Int) {
      handleCallback(promiseID) { resolve, _ ->
        Logger.info("received raw file: $name ext: $ext ")
        Logger.info("starting download")

        // The Int arguments are narrowed without range checks: toUByte keeps the low 8 bits, so
        // extType 257 becomes 1, and toUInt of -1 gives 4294967295.
        hardwareInterface.downloadFile(binDataStr, name, ext, extType.toUByte(), loadAddress.toUInt(), linkFileVID.toUByte(), linkFileName, downloadTarget.toUByte(), fileVID.toUByte(), version.toUInt()) { success ->
          Logger.info("download success: $success")
          resolve(success)
        }
      }
    }

    @JavascriptInterface
    fun vexBLEGetFileMetadata(promiseID: String, name: String, vid: Int) {

      handleCallback(promiseID) { resolve, reject ->
        Logger.info("get file metadata: $name and vid: $vid")

        hardwareInterface.getFileMetadata(name, vid.toUByte()) { metadata ->
          if(null == metadata) {
            reject("unable to get metadata")
            return@getFileMetadata
          }

          // Create the JS Bundle
          val jsData = bundleOf(
              "size" to metadata.size.toLong(),
            "fileCRC" to metadata.fileCRC.toLong(),
            "fileType" to (metadata.fileType ?: "undefined"),
            "timeStamp" to metadata.timeStamp.toLong(),
            "version" to metadata.version.toLong(),
            "name" to (metadata.name ?: name)
          )

          // return data to the webcall
          resolve(jsData)
        }


      }
    }


    @JavascriptInterface
    fun vexBLERunProgram(promiseID: String, slot: String) = handlePromise(promiseID) {
        Logger.info("vexBLERunProgram ${slot}")
        // toUByte throws for slot strings outside 0 to 255, such as "256".
        return@handlePromise hardwareInterface.runProgram(slot.toUByte())
    }

    @JavascriptInterface
    fun vexBLEStopProgram(promiseID: String) = handlePromise(promiseID) {
        Logger.info("vexBLEStopProgram")
        hardwareInterface.stopProgram()
        return@handlePromise "null"
    }

    @JavascriptInterface
    fun vexBLEReadVMFile(promiseID: String, subfolder: String) = handleCallback(promiseID) { resolve, reject ->
        val filename = "webapp/resources/${subfolder}/vm/python_vm.bin";

        Logger.info("vexBLEReadVMFile ${filename}")
        try {
            val stream: InputStream = BufferedInputStream(activity.assets.open(filename))
            val buffer = ByteArrayOutputStream()
            // Reads one byte at a time until -1 marks end of stream; the BufferedInputStream
            // serves these reads from memory.
            var read = stream.read()
            while (read != -1) {
                buffer.write(read)
                read = stream.read()
            }
            stream.close()
            // Base64.DEFAULT wraps long output with line breaks, so the JS side receives a
            // multi-line string.
            resolve(String(Base64.encode(buffer.toByteArray(), Base64.DEFAULT)))
        } catch (err: Exception) {
            Logger.error("error reading VM file: $err")
            // Only the log keeps the exception detail; the page sees this fixed message.
            reject("Unable to read VM file")
        }
    }
}
