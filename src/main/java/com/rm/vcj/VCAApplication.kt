package com.rm.vcj

import android.app.Application
import android.net.Uri
import com.rm.vcj.webapp.ble.IQBLEInterface

class VCAApplication : Application() {
    // references to interface objects
    lateinit var iq1Interface: HardwareInterfaceIQ1
    /**
     * Reading any of these lateinit properties before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var iq2Interface: HardwareInterfaceIQ2
    lateinit var expInterface: EXPInterface
    lateinit var v5Interface: V5Interface
    lateinit var go123Interface: Go123Interface
    // VCA-related connections
    lateinit var jsI: JavaScriptInterface
    lateinit var webappInterface: IQBLEInterface // virtual interface

    /* START: file save helper */
    // the URI Android sends us when a user wants to save/download a file
    lateinit var fileURI: Uri
    // the promise ID (since we can only run one at a time) that we should know once we resume our Activity again
    var selectFileToSavePromiseID = ""
    /**
     * Each extension pairs with the promise ID above it, and all of them start empty.
     */
    var selectFileToSaveExtension = ""
    var selectFileToOpenPromiseID = ""
    var selectFileToOpenExtension = ""
    var settingsPromiseID = ""

    // promise IDs for the settings and permission requests that are pending while we are away from the Activity
    var locationSettingsPromiseID = ""
    var locationPermPromiseID = ""
    var bluetoothSettingsPromiseID = ""
    var bluetoothPermPromiseID = ""
    var didSettingsOpen = false // whether or not Android opened up Bluetooth or Location settings
    /**
     * These per-setting flags start false, like didSettingsOpen.
     */
    var didBluetoothSettingsOpen = false
    var didLocationSettingsOpen = false
    /* END: file save helper */
}
