/*
 * Manages a USB serial link to a matching device: the constructor registers one receiver for
 * permission, attach and detach broadcasts, Start probes for a driver and opens its first port,
 * and Stop closes it. openDevice either asks the user for permission, and the grant broadcast
 * calls openDevice again while started is set, or it opens the port, sets its parameters and
 * starts a background reader whose bytes go to the delegate. State changes reach the delegate only
 * through setState, which drops repeats. writeSerial and readSerial work only between a successful
 * openDevice and the next Stop, as both check the usbConnected flag.
 */
package com.ixtenex.vexRobotLink

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import com.hoho.android.usbserial.driver.ProbeTable
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Also the listener for the background reader it starts, so onNewData is called on that reader's
 * thread, not the caller's.
 */
class VEXUSBDeviceManager(
    activity: Activity,
    deleg:  VEXUSBDeviceManagerDelegate
): SerialInputOutputManager.Listener {
    private val TAG = "VEXUSBDeviceManager"
    private var activity: Activity = activity
    private val ACTION_USB_PERMISSION = "com.vex.v5.USB_PERMISSION"
    private var vexUSBManager: UsbManager? = null
    /**
     * Set by Start and cleared by Stop; a permission grant opens the device only while this is
     * true, so a grant arriving after Stop is ignored.
     */
    private var started = false
    /**
     * True from a successful openDevice until Stop; Start does nothing while it is set, and reads
     * and writes are refused while it is not.
     */
    private var usbConnected = false
    var vexSerialPort: UsbSerialPort? = null
    private var usbIoManager: SerialInputOutputManager? = null
    private var delegate: VEXUSBDeviceManagerDelegate
    private var permissionIntent: PendingIntent? = null
    private var detachIntent: PendingIntent? = null
    private var attachIntent: PendingIntent? = null
    /**
     * Last state given to the delegate; it is null until the first setState, so that first call
     * always reports.
     */
    private var ConnectionState: usbConnectionState?= null

    private val usbReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ACTION_USB_PERMISSION == intent.action) {
                // Locks on the receiver object, so it orders broadcasts against each other, not
                // against direct calls on the manager.
                synchronized(this) {
                    val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)

                    // A denied or missing grant only logs; calling Start again probes and requests
                    // permission anew.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null && started) {
                            openDevice()
                        }
                    } else {
                        Log.d(TAG, "permission denied for device $device")
                    }
                }
            }
            if (UsbManager.ACTION_USB_DEVICE_DETACHED == intent.action) {
                synchronized(this) {
                    Log.d(TAG,"ACTION_USB_DEVICE_DETACHED RECEIVED, STOPPING")
                    val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    // Detached is reported before Stop; if a matching device is still present,
                    // Stop then reports Attached.
                    setState(usbConnectionState.Detached)
                    Stop()
                }
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED == intent.action) {
                synchronized(this) {
                    Log.d(TAG,"ACTION_USB_DEVICE_ATTCHED RECEIVED")
                    val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    // Attaching only reports Attached; the port stays closed until Start is
                    // called.
                    setState(usbConnectionState.Attached)
                }
            }
        }
    }

    init {
        delegate = deleg
        this.activity = activity
        vexUSBManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager

        // Mutable, so Android can fill in the device and the grant; explicit, as Android 14
        // requires of a mutable one.
        permissionIntent = PendingIntent.getBroadcast(
            activity,
            0,
            Intent(ACTION_USB_PERMISSION).setPackage(activity.packageName),
            PendingIntent.FLAG_MUTABLE,
        )
        detachIntent = PendingIntent.getBroadcast(
            activity,
            0,
            Intent(UsbManager.ACTION_USB_DEVICE_DETACHED),
            PendingIntent.FLAG_IMMUTABLE,
        )
        attachIntent = PendingIntent.getBroadcast(
            activity,
            0,
            Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val permissionFilter = IntentFilter(ACTION_USB_PERMISSION)
        val detachFilter = IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED)
        val attachFilter = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED)

        // From Android 13 a receiver for non-system broadcasts must declare whether it is
        // exported; not exported means only this app and the system can deliver to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { activity.registerReceiver(usbReceiver, permissionFilter, Context.RECEIVER_NOT_EXPORTED)
            activity.registerReceiver(usbReceiver, detachFilter, Context.RECEIVER_NOT_EXPORTED)
            activity.registerReceiver(usbReceiver, attachFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(usbReceiver, permissionFilter)
            activity.registerReceiver(usbReceiver, detachFilter)
            activity.registerReceiver(usbReceiver, attachFilter)
        }
    }

    /**
     * Returns openDevice's result: true only if the port opened now; false when already connected,
     * when no driver is found, or when permission was just requested, in which case the later
     * grant broadcast opens it.
     */
    fun Start(adminConnection: Boolean, userConnection: Boolean): Boolean{
        if(usbConnected==false){
            started = true
            return openDevice()
        }
        return false
    }

    /**
     * Leaves vexSerialPort set but closed; afterwards Attached is reported only if a matching
     * device is still found, and otherwise the state is left as it was.
     */
    fun Stop(){
        started = false
        usbConnected = false
        if(vexSerialPort!=null){
            if(vexSerialPort!!.isOpen){
                vexSerialPort!!.close()
            }
        }
        if(isUSBAttached()){
            setState(usbConnectionState.Attached)
        }
    }

    /**
     * Returns false without writing when there is no port, manager or connection; a timeout of 0
     * means the library waits without limit, and an IOException from the write propagates.
     */
    fun writeSerial(endpoint: vexEndpoint, data: UByteArray):Boolean{
        if(vexSerialPort == null){
            return false
        }
        if(vexUSBManager==null)return false
        if(usbConnected==false)return false
        Log.d(TAG,"WRITE SERIAL")
        vexSerialPort!!.write(data.toByteArray(), 0)
        return true
    }
    @Throws(IOException::class)
    fun readSerial(endpoint: vexEndpoint){
        // One call hands on at most 512 bytes.
        var buffer = ByteArray(512)
        if (vexSerialPort==null)return
        if(vexUSBManager==null)return

        if(usbConnected==false)return
        // Only the bytes the read filled are handed on.
        buffer = buffer.copyOf(vexSerialPort!!.read(
            buffer, // Buffer to read data
            0
        ))

        // adminRead goes to didReadAdmin, userRead to didReadUser, and bytes read for any other
        // endpoint are dropped.
        when(endpoint){
            vexEndpoint.adminRead -> delegate.didReadAdmin(this, buffer.toUByteArray())
            vexEndpoint.userRead -> delegate.didReadUser(this,buffer.toUByteArray())
            else -> {

            }
        }
    }
    /**
     * Probes with the same table as openDevice but opens nothing; true when at least one matching
     * driver is found, whether or not permission was granted.
     */
    fun isUSBAttached():Boolean {
        // Set Probe Table to Filter VEX Devices
        val probeTable = ProbeTable()
        // Each vendor and product pair maps to the custom CDC-ACM driver class; a device matching
        // none of the three is not found.
        probeTable.addProduct(0x2888, 0x501, VEXCdcAcmSerialDriver::class.java)
        probeTable.addProduct(0x2888, 0x200, VEXCdcAcmSerialDriver::class.java)
        probeTable.addProduct(0x2888, 0x210, VEXCdcAcmSerialDriver::class.java)

        // Find available Drivers on the port
        val availableDrivers =
            UsbSerialProber(probeTable).findAllDrivers(vexUSBManager)

        if (availableDrivers.isEmpty()) {
            Log.e(TAG,"No Available Drivers")
            return false
        }
        return true
    }
    /**
     * This follows the reported state, not the usbConnected flag.
     */
    fun isUSBConnected():Boolean{
        return (ConnectionState==usbConnectionState.Connected)
    }
    /**
     * Example: reporting Connected twice in a row calls the delegate once.
     */
    private fun setState(newState:usbConnectionState){
        if(ConnectionState!=newState) {
            ConnectionState = newState
            delegate.didUpdateState(this, ConnectionState!!)
        }
    }
    private fun openDevice():Boolean{
        // Set Probe Table to Filter VEX Devices
        val probeTable = ProbeTable()
        probeTable.addProduct(0x2888, 0x501, VEXCdcAcmSerialDriver::class.java)
        probeTable.addProduct(0x2888, 0x200, VEXCdcAcmSerialDriver::class.java)
        probeTable.addProduct(0x2888, 0x210, VEXCdcAcmSerialDriver::class.java)

        // Find available Drivers on the port
        val availableDrivers =
            UsbSerialProber(probeTable).findAllDrivers(vexUSBManager)

        if (availableDrivers.isEmpty()) {
            Log.e(TAG,"No Available Drivers")
            return false
        }
        Log.d(TAG,"Number of Drivers ${availableDrivers.size}")
        // When several drivers are found, only the first one, and below only its first port, is
        // used.
        val driver = availableDrivers[0]
        val usbDeviceConnection =
            vexUSBManager!!.openDevice(driver.device)
        // A null connection is treated as missing permission: the request goes out with
        // permissionIntent, and the grant broadcast comes back to usbReceiver.
        if (usbDeviceConnection == null) {
            vexUSBManager!!.requestPermission(driver.device, permissionIntent)
            Log.e(TAG,"No Connection or permission")
            return false
        }
        usbConnected = true
        Log.d(TAG,"Number of Ports ${driver.ports.size}")
        vexSerialPort = driver.ports[0]

        // open, setRTS and setParameters can throw IOException, which propagates to Start or to
        // the receiver that called openDevice.
        vexSerialPort!!.open(usbDeviceConnection)
        vexSerialPort!!.setRTS(true)
        vexSerialPort!!.setParameters(
            vexPort.baudRate.info,
            vexPort.dataBits.info,
            vexPort.stopBits.info,
            vexPort.parity.info)

        usbIoManager = SerialInputOutputManager(vexSerialPort, this)
        // Incoming data is read on a new single-thread executor, so onNewData runs off the calling
        // thread. Shut down once submitted, its thread ends when the reader does.
        Executors.newSingleThreadExecutor().apply { submit(usbIoManager) }.shutdown()

        // Connected is reported only after the reader has been submitted.
        setState(usbConnectionState.Connected)
        return true
    }
    //region SerialInputOutputManager.Listener
    override fun onNewData(data: ByteArray?) {
        Log.d(TAG,"ON NEW DATA")
        if (data != null) {
            // Bytes from the background reader always go to didReadAdmin, whatever endpoint they
            // came from.
            delegate.didReadAdmin(this, data.toUByteArray())
        }
    }

    override fun onRunError(e: java.lang.Exception?) {

    }
    //endregion

}
