/*
 * Finds VEX devices over Bluetooth Low Energy, connects to one, and exchanges bytes with it
 * through a few GATT characteristics, reporting each event to a delegate. Scan results are parsed
 * from raw advertising bytes into vexDevice records kept in a map keyed by BluetoothDevice.
 * Connect looks a record up by deviceID and opens GATT; the callbacks then discover services,
 * store the characteristics matched by UUID and enable notifications on the two transmit ones.
 * Every GATT operation is a Runnable on one queue: only the head runs, and it stays there until
 * completedCommand removes it, which each failure path or matching callback must call. Start must
 * succeed first, permission checks gate nearly every call, and a disconnect while started returns
 * to scanning.
 */
package com.ixtenex.vexRobotLink

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.ActivityCompat

import com.ixtenex.vex123_ble.CharacteristicWriteTask
import com.ixtenex.vex123_ble.vexButtonValues

import java.nio.ByteBuffer
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The manager passes itself to connectGatt, so the overridden callbacks below receive the events
 * of the open connection; scan results go to the separate mScanCallback object instead.
 */
open class VEXBLEDeviceManager : BluetoothGattCallback {
    private var activity: Activity?
    private var self: VEXBLEDeviceManager

    /**
     * Created lazily by Start from the system BluetoothManager and kept for the life of the
     * manager.
     */
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Null while Bluetooth is off, so Start can fail here until the adapter is on.
     */
    private var mBluetoothLeScanner: BluetoothLeScanner? = null
    /**
     * The open connection: set by gattConnect and cleared by disconnect. While it is null,
     * nextCommand drops every queued command instead of running it.
     */
    internal var mGatt: BluetoothGatt? = null
    /**
     * Set by the first successful Start and cleared by Stop. While set, further Start calls return
     * false and a disconnect callback starts a new scan.
     */
    private var started = false
    /**
     * Last MTU reported by onMtuChanged. It starts at 20 and only changes after a requestMTU call
     * has been answered.
     */
    var MTU_SIZE = 20

    var ConnectionState: vexConnectionState = vexConnectionState.Off
    /**
     * Blank record with an empty ID, zero bytes and Unknown type and mode. The same blank is
     * rebuilt on every disconnect and is parseAdvData's starting point.
     */
    var ConnectedDevice = vexDevice(
        "",
        vexProductTypes.Unknown,
        0x00.toUByte(),
        0x00.toUByte(),
        0x00.toUByte(),
        0x00.toUByte(),
        0x00.toUByte(),
        0x00.toUByte(),
        0x00.toUByte(),
        0x00.toUByte(),
        ubyteArrayOf(0x00u, 0x00u, 0x00u, 0x00u),
        vexDeviceMode.Unknown
    )

    private var gameTimer = Handler()

    private var scanAfterDisconnecting: Boolean = true

    /**
     * Devices from the current scan, keyed by the platform device so Connect and
     * onConnectionStateChange can map back to it. A repeat advertisement replaces the entry;
     * startScanning and disconnect empty the map.
     */
    private val vexDevices: HashMap<BluetoothDevice, vexDevice> = HashMap()

    private var dataBuffer: ByteBuffer? = null

    /**
     * True from a STATE_CONNECTED callback until the next other state change. Disconnect does
     * nothing while it is false.
     */
    private var connected = false
    private var ble_On = false
    private var subscribeAdmin = false
    private var subscribeUser = false
    private var oadNextAddress = 0
    private var payloadSize = 0
    private var userWriteData: ByteArray? = null
    private var adminWriteData: ByteArray? = null
    private var bleProcessing = false

    /**
     * Runs every queued command. The no-argument Handler binds to the Looper of the thread that
     * constructs the manager, so commands execute on that thread.
     */
    var bleHandler = Handler()

    /**
     * Created on connect and cancelled on any other state change or on disconnect, so at most one
     * RSSI polling schedule exists at a time.
     */
    private var mRssiTimer: Timer? = null
    private val currentBotHealth = 100

    private var vexDeviceName: String = "VEX"

    /**
     * Lock-code characteristic, written by SendLockCode, ReadLockCode and Write(DataCode);
     * onCharacteristicWrite reads it back after each write.
     */
    private var dataCodeChar: BluetoothGattCharacteristic? = null

    /**
     * Admin channel: RX is written to and TX sends notifications. A non-null TX is what
     * isAdminDataConnected reports.
     */
    private var brainRXAdminChar: BluetoothGattCharacteristic? = null
    private var brainTXAdminChar: BluetoothGattCharacteristic? = null

    /**
     * User channel with the same roles as the admin pair; RX also carries the control writes
     * queued by queueControlWrite.
     */
    private var brainRXUserChar: BluetoothGattCharacteristic? = null
    private var brainTXUserChar: BluetoothGattCharacteristic? = null

    var DeviceKey: ByteArray = ByteArray(4)

    /**
     * Combined admin/user channel state, changed only through setDataState, which notifies the
     * delegate on each real change.
     */
    var dataConnectionState: VEX_DataConnectionState = VEX_DataConnectionState.Off
    var JSConnectionState: VEX_JSConnectionState = VEX_JSConnectionState.Off

    /**
     * Most uses call it with !!, so it must be non-null; the constructor sets it.
     */
    var delegate: VEXBLEDeviceManagerDelegate? = null

    /**
     * commandQueue's own initializer runs before this body and sets it to null. This assignment is
     * therefore what makes every later commandQueue!! succeed.
     */
    constructor(activity: Activity, deleg: VEXBLEDeviceManagerDelegate) {
        this.activity = activity
        self = this
        delegate = deleg
        commandQueue = ConcurrentLinkedQueue()
    }

    /**
     * Returns true only when this call begins scanning. It needs BLE hardware on API 18 or later,
     * an adapter, granted permissions and a scanner. A second call while started returns false,
     * and the name and channel flags are stored only on the successful call.
     */
    fun Start(deviceName: String, adminConnection: Boolean, userConnection: Boolean): Boolean {
        if (activity!!.applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (mBluetoothAdapter == null) {
                val bluetoothManager =
                    activity!!.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                mBluetoothAdapter = bluetoothManager.adapter
                if (mBluetoothAdapter == null) {
                    Log.e(TAG, "ble not supported")
                    return false
                }
                Log.d(TAG, "The BLE adapter has been created")
            }
            if (!checkBluetoothPermission()) {
                return false
            }
            // Launches the system enable prompt whenever permissions are granted, even if
            // Bluetooth is already on. The code below does not wait for the user's answer.
            requestBluetoothEnable()
            if (mBluetoothLeScanner == null) {
                mBluetoothLeScanner = mBluetoothAdapter!!.bluetoothLeScanner
                if (mBluetoothLeScanner == null) {
                    return false
                }
            }
            // Skipped when already started, which makes the method fall through to the final
            // return false.
            if (!started) {
                subscribeAdmin = adminConnection
                subscribeUser = userConnection
                vexDeviceName = deviceName
                startScanning()
                started = true
                return true
            }
        } else {
            Log.e(TAG, "This hardware does not support Bluetooth Low Energy.")
            return false
        }
        return false
    }

    /**
     * Stops scanning, then disconnects, then clears started. With started cleared, a later
     * disconnect callback does not start a new scan.
     */
    fun Stop() {
        stopScanning()
        scanAfterDisconnecting = false
        disconnect()
        started = false
    }

    /**
     * False until Start has created the adapter.
     */
    val isBLEEnabled: Boolean
        get() = if (mBluetoothAdapter != null) mBluetoothAdapter!!.isEnabled else false
    val isStarted: Boolean
        get() = started

    /**
     * These reflect whether the TX characteristics were found, not whether notifications are
     * active. They turn true in onServicesDiscovered, before the queued descriptor writes
     * complete.
     */
    val isAdminDataConnected: Boolean
        get() = brainTXAdminChar != null
    val isUserDataConnected: Boolean
        get() = brainTXUserChar != null


    /**
     * Linear search that returns the first key whose value equals target, or null. vexDevice
     * equality decides the match.
     */
    private fun <K, V> getKey(map: Map<K, V>, target: V): K? {
        for ((key, value) in map) {
            if (target == value) {
                return key
            }
        }
        return null
    }

    /**
     * Sets Connecting before the lookup. If no discovered device has the given deviceID, the state
     * stays Connecting and nothing else happens.
     */
    fun Connect(device: vexDevice) {
        if (!checkBluetoothPermission())
            return
        if (mBluetoothAdapter == null) {
            return
        }
        setState(vexConnectionState.Connecting)
        Log.d(TAG, "Trying to Connect to " + device.deviceID)
        for (value: vexDevice in vexDevices.values) {
            Log.d(TAG, "value: " + value)
            if (value.deviceID == device.deviceID) {
                val peripheral: BluetoothDevice? = getKey(vexDevices, value)
                stopScanning()

                Log.d(TAG, "Scanning Stopped!")

                // connectGatt runs on a one-thread executor. shutdown only stops new submissions,
                // so the submitted connect still runs and the thread ends after it.
                val gattExecutor: ExecutorService = Executors.newFixedThreadPool(1)
                gattExecutor.execute(Runnable {
                    gattConnect(peripheral!!)
                })
                gattExecutor.shutdown()
                Log.d(TAG, "Connecting to peripheral: " + peripheral!!.name)
                // Set from the caller's record for now; onConnectionStateChange replaces it with
                // the map entry once connected.
                ConnectedDevice = device
                break
            }
        }
    }

    /**
     * Writes the four code bytes in argument order with an acknowledged write. The write callback
     * then queues a read of the same characteristic, and its result reaches the delegate through
     * didReadlock.
     */
    fun SendLockCode(code1: UByte, code2: UByte, code3: UByte, code4: UByte) {
        val bytes: UByteArray = UByteArray(4)
        bytes[0] = code1
        bytes[1] = code2
        bytes[2] = code3
        bytes[3] = code4
        Log.d(
            TAG,
            "SendLockCode: " + bytes[0] + bytes[1] + bytes[2] + bytes[3]
        )
        if (dataCodeChar != null)
            writeCharacteristic(dataCodeChar!!, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
    }

    /**
     * Only acts while connected. disconnect also empties the device list and resets both reported
     * states.
     */
    fun Disconnect() {
        if (connected) {
            scanAfterDisconnecting = false
            disconnect()
        }
    }

    fun IsConnected(): Boolean {
        return connected
    }

    fun GetMTUSize(): Int {
        return MTU_SIZE
    }

    /**
     * Returns a snapshot array, so later scan results do not change it.
     */
    fun GetDevices(): Array<vexDevice> {
        return vexDevices.values.toTypedArray<vexDevice>()
    }

    /**
     * Writes four 0xFF bytes to the lock characteristic. It returns true whenever that
     * characteristic is known; the value arrives later through didReadlock after the follow-up
     * read.
     */
    fun ReadLockCode(): Boolean {
        if (dataCodeChar == null)
            return false
        else {
            writeCharacteristic(
                dataCodeChar!!,
                ubyteArrayOf(0xFFu, 0xFFu, 0xFFu, 0xFFu),
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            )
            return true
        }
    }

    /**
     * Only DataCode can be read; every other value returns false. True means the read was
     * requested, and the data arrives through didReadlock.
     */
    fun Read(characteristic: VEX_ReadCharacteristic): Boolean {
        when (characteristic) {
            VEX_ReadCharacteristic.DataCode -> {
                if (dataCodeChar == null)
                    return false
                else {
                    readCharacteristic(dataCodeChar!!)
                    return true
                }
            }
            else -> return false
        }
    }

    /**
     * The age in milliseconds is divided by 1000 with integer division before the compare. With
     * the default 15.0, a record 14,999 ms old counts as 14 and is kept, while one 15,000 ms old
     * counts as 15 and is dropped.
     */
    fun GetDevicesRecent(maxStaleTime: Double = 15.0): Array<vexDevice> {
        var temp: Array<vexDevice> = arrayOf()
        for (value in vexDevices.values.toTypedArray<vexDevice>()) {
            if ((System.currentTimeMillis() - value.discoverTime) / 1000 < maxStaleTime) {
                temp += value
            }
        }
        return temp
    }

    /**
     * The delegate's didTXAdmin sees every message before the target is checked, for all three
     * targets. async true selects WRITE_TYPE_DEFAULT (acknowledged) and false selects
     * WRITE_TYPE_NO_RESPONSE. Either way the call returns before the write runs, and an unknown
     * characteristic makes it return silently.
     */
    fun Write(characteristic: VEX_WriteCharacteristic, msgData: UByteArray, async: Boolean) {
        if (delegate != null)
            delegate!!.didTXAdmin(self, msgData)

        when (characteristic) {
            VEX_WriteCharacteristic.AdminRX -> {
                if (brainRXAdminChar == null) {
                    return
                }
                writeCharacteristic(
                    brainRXAdminChar!!,
                    msgData,
                    if (async) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                )
            }

            VEX_WriteCharacteristic.UserRX -> {
                if (brainRXUserChar == null)
                    return
                writeCharacteristic(
                    brainRXUserChar!!,
                    msgData,
                    if (async) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                )
            }

            VEX_WriteCharacteristic.DataCode -> {
                if (dataCodeChar == null) return
                writeCharacteristic(
                    dataCodeChar!!,
                    msgData,
                    if (async) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                )
            }

            else -> {}
        }
    }

    /**
     * Returns whether the command was enqueued, not whether the write succeeded. The GATT write
     * itself starts later, on bleHandler, once the command reaches the head of the queue.
     */
    @Suppress("DEPRECATION")
    private fun writeCharacteristic(
        characteristic: BluetoothGattCharacteristic?,
        bytesToWrite: UByteArray,
        writeType: Int
    ): Boolean {
        if (!checkBluetoothPermission())
            return false
        if (mGatt == null) {
            Log.e(TAG, "BluetoothGatt is null")
            return false
        }

        if (characteristic == null) {
            Log.e(TAG, "Characteristic not found")
            return false
        }

        // Copy the value to a new object
        val copiedBytes = bytesToWrite.toByteArray()

        // Queue command. The value is placed on the characteristic when the queued Runnable runs,
        // so a write queued behind another to the same characteristic keeps its own bytes.
        val result: Boolean = commandQueue!!.add(java.lang.Runnable {
            // Checked when the command runs, not when it is queued. With no admin TX
            // characteristic, the write is skipped for every target and the command just
            // completes.
            if (isAdminDataConnected) {
                characteristic.setValue(copiedBytes)
                characteristic.writeType = writeType
                // On success the command stays at the head until onCharacteristicWrite calls
                // completedCommand. A refused write completes immediately so the queue moves on.
                if (mGatt!!.writeCharacteristic(characteristic)) {
                    Log.d(TAG, "Write Initiated for " + characteristic.uuid)
                } else {
                    Log.e(
                        TAG,
                        "ERROR: writeCharacteristic failed for characteristic: " + characteristic.uuid
                    )
                    completedCommand()
                }
            } else completedCommand()
        })
        if (result) {
            nextCommand()
        } else {
            Log.e(TAG, "could not enqueue write characteristic command")
        }

        return result
    }

    /**
     * Characteristics without PROPERTY_READ are refused before queuing. Once queued,
     * onCharacteristicRead completes the command.
     */
    private fun readCharacteristic(characteristic: BluetoothGattCharacteristic?): Boolean {
        if (!checkBluetoothPermission())
            return false
        if (mGatt == null) {
            Log.e(TAG, "BluetoothGatt is null")
            return false
        }

        if (characteristic == null) {
            Log.e(TAG, "Characteristic not found")
            return false
        }

        if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            Log.e(TAG, "ERROR: Characteristic cannot be read")
            return false
        }

        // Enqueue the read command now that all checks have been passed
        val result: Boolean = this.commandQueue!!.add(java.lang.Runnable {
            if (!mGatt!!.readCharacteristic(characteristic)) {
                Log.e(
                    TAG,
                    "ERROR: readCharacteristic failed for characteristic: " + characteristic.uuid
                )
                completedCommand()
            } else {
                Log.d(TAG, "reading characteristic " + characteristic.uuid)
            }
        })
        if (result) {
            nextCommand()
        } else {
            Log.e(TAG, "ERROR: Could not enqueue read characteristic command")
        }
        return result
    }

    /**
     * Notifies only on a real change, so repeated calls with the same state send nothing.
     */
    private fun setState(newState: vexConnectionState) {
        if (ConnectionState != newState) {
            ConnectionState = newState
            delegate!!.didUpdateState(this, ConnectionState)
        }
    }

    /**
     * The argument is used only when neither TX characteristic is known. With only
     * brainTXAdminChar set, any call reports AdminConnected; with both set, the result is
     * BothConnected.
     */
    private fun setDataState(state: VEX_DataConnectionState) {
        var state = state
        if (isAdminDataConnected && isUserDataConnected) {
            state = VEX_DataConnectionState.BothConnected
        } else if (isAdminDataConnected) {
            state = VEX_DataConnectionState.AdminConnected
        } else if (isUserDataConnected) {
            state = VEX_DataConnectionState.UserConnected
        }

        if (dataConnectionState != state) {
            dataConnectionState = state
            delegate!!.didUpdateDataConnected(this, dataConnectionState)
        }
    }

    /**
     * Same change-only rule as setState, for the JS state.
     */
    private fun setJSState(state: VEX_JSConnectionState) {
        if (JSConnectionState != state) {
            JSConnectionState = state
            delegate!!.didUpdateJSConnected(this, JSConnectionState)
        }
    }

    /**
     * Without permissions nothing is reset. Otherwise the local state is cleared first, then the
     * GATT is disconnected and closed, and this path reports Off itself through both setters.
     */
    private fun disconnect() {
        if (!checkBluetoothPermission())
            return
        ConnectedDevice = vexDevice(
            "",
            vexProductTypes.Unknown,
            0x00.toUByte(),
            0x00.toUByte(),
            0x00.toUByte(),
            0x00.toUByte(),
            0x00.toUByte(),
            0x00.toUByte(),
            0x00.toUByte(),
            0x00.toUByte(),
            ubyteArrayOf(0x00u, 0x00u, 0x00u, 0x00u),
            vexDeviceMode.Unknown
        )

        dataCodeChar = null

        brainRXAdminChar = null
        brainTXAdminChar = null

        brainRXUserChar = null
        brainTXUserChar = null


        if (mRssiTimer != null) {
            mRssiTimer!!.cancel()
            mRssiTimer = null
        }

        if (mGatt != null) {
            mGatt!!.disconnect()
            mGatt!!.close()
            mGatt = null
        }

        vexDevices.clear()

        setState(vexConnectionState.Off)
        setDataState(VEX_DataConnectionState.Off)
    }

    @SuppressLint("MissingPermission")
    private fun stopScanning() {
        // stopScan is given the same callback object that startScan used. Any exception is logged
        // and ignored.
        if (mBluetoothLeScanner == null) return
        if (!checkBluetoothPermission()) return

        try {
            mBluetoothLeScanner!!.stopScan(mScanCallback)
        } catch (e: Exception) {
            Log.e(TAG, "Tried to stop scan with exception" + e)
        }
    }

    @SuppressLint("MissingPermission")
    private fun startScanning() {
        if (!checkBluetoothPermission())
            return
        if (mBluetoothAdapter == null || mBluetoothLeScanner == null) {
            Log.e(TAG, "mBluetoothAdapter/mBluetoothLeScanner is Null")
            return
        }
        if (mBluetoothAdapter!!.isDiscovering) {
            Log.w(TAG, "Tried to start scan while already running.")
            return
        }
        vexDevices.clear()
        mBluetoothLeScanner!!.startScan(mScanCallback)
    }

    /**
     * Calls the hidden refresh method through reflection to drop the platform's cached services
     * for this connection. Above Android 8.1 it returns false at once; any reflection failure is
     * logged and also yields false.
     */
    @SuppressLint("DiscouragedPrivateApi")
    private fun refreshDeviceCache(gatt: BluetoothGatt): Boolean {
        /*
        * There is a refresh() method in BluetoothGatt class but for now it's hidden. We will call it using reflections.
        */
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            return false
        }

        try {
            val refresh = gatt.javaClass.getMethod("refresh")
            if (refresh != null) {
                val success: Boolean = refresh.invoke(gatt) as Boolean
                Log.i(TAG, "Gatt cache refresh successful: $success")
                return success
            }
        } catch (e: Exception) {
            Log.e(TAG, "An exception occured while refreshing device " + e)
        }
        return false
    }

    /**
     * Closes any earlier connection and empties the command queue before connecting, so queued
     * commands never run against the new GATT. autoConnect is false, so this is a direct
     * connection attempt.
     */
    private fun gattConnect(device: BluetoothDevice) {
        if (!checkBluetoothPermission())
            return
        if (mGatt != null) {
            try {
                mGatt!!.disconnect()
                mGatt!!.close()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to close old connection: Error:" + e)
                // If closing the old connection throws, Stop clears everything, but the new
                // connection below is still attempted.
                Stop()
            }
            mGatt = null
        }
        queueCleanup()
        callbackCleanup()
        // Before Android 6.0 the overload with a transport argument does not exist, so the shorter
        // one is used. Up to 7.1 the service cache is refreshed right after connectGatt returns.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            synchronized(this) {
                Log.e(TAG, "WARNING: OLDER DEVICE DETECTED, REFRESHING BLE CACHE")
                mGatt = device.connectGatt(activity, false, this)
                refreshDeviceCache(mGatt!!)
            }
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            synchronized(this) {
                Log.e(TAG, "WARNING: OLDER DEVICE DETECTED, REFRESHING BLE CACHE")
                mGatt =
                    device.connectGatt(activity, false, this, BluetoothDevice.TRANSPORT_LE)
                refreshDeviceCache(mGatt!!)
            }
        } else {
            mGatt = device.connectGatt(activity, false, this, BluetoothDevice.TRANSPORT_LE)
        }
    }

    @SuppressLint("MissingPermission")
    private val mScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (!checkBluetoothPermission())
                return

            super.onScanResult(callbackType, result)
            val newDevice: BluetoothDevice = result.device
            Log.d(TAG, "Discovered" + newDevice.name + " at " + result.rssi + "\n" + result.getScanRecord())

            // The scan record must be present (it is dereferenced with !!); an empty byte array is
            // skipped.
            if (result.getScanRecord()!!.bytes != null && result.getScanRecord()!!.bytes.size != 0) {
                val devTemp: vexDevice? = parseAdvData(result.scanRecord!!.bytes.toUByteArray(), newDevice)
                if (devTemp != null) {
                    devTemp.lastRSSI = result.rssi.toByte()
                    // Appending a space and trimming spaces leaves the platform name without
                    // leading or trailing spaces. When the platform has no name, the one from
                    // parseAdvData is kept, and "***" is used if that is empty too.
                    if (newDevice.name != null && newDevice.getName().length != 0) {
                        devTemp.name = newDevice.name + " "
                        devTemp.name = devTemp.name!!.trim(' ')
                    }
                    if (devTemp.name == null || devTemp.name!!.length == 0) {
                        devTemp.name = "***"
                    }
                    // The same BluetoothDevice key replaces the earlier record, and the delegate
                    // is told again on each advertisement.
                    vexDevices.put(newDevice, devTemp)
                    sendFoundDevice(newDevice)
                }
            }
        }
    }

    /**
     * On connect this starts service discovery and RSSI polling. Any other state clears every
     * characteristic and the queue. A disconnect while started then either rescans or stops.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (!checkBluetoothPermission())
            return
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            stopScanning()
            setState(vexConnectionState.Connected)
            // Requires the connected device to still be in vexDevices, which startScanning and
            // disconnect empty.
            ConnectedDevice = vexDevices[gatt.device]!!
            connected = true

            // Older Android versions discover services after a delay
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                Handler(Looper.getMainLooper()).postDelayed({
                    if (mGatt!!.discoverServices()) {
                        Log.d(TAG, "Discovering Services, Post Delayed")
                    } else {
                        Log.e(TAG, "Failed to discover Services, Android Device Hardware Fail")
                    }
                }, 1250)

            } else {
                if (mGatt!!.discoverServices()) {
                    Log.d(TAG, "Discovering Services")
                } else {
                    Log.e(TAG, "Failed to discover Services, Retrying")
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (mGatt!!.discoverServices()){
                            Log.d(TAG, "Discovering Services, Post Delayed")
                        }else{
                            Log.e(TAG, "Failed to discover Services, Android Device Hardware Fail")
                        }
                    }, 1250)
                }
            }


            // The first RSSI read comes 5 s after connecting, then one every 2 s on the Timer's
            // own thread. readRSSI only enqueues, so the read itself still runs on bleHandler; any
            // exception from it is dropped.
            if (mRssiTimer == null) {
                mRssiTimer = Timer()
                val rssiTask: TimerTask = object : TimerTask() {
                    override fun run() {
                        try {
                            readRSSI()
                        } catch (e: Exception) {
                        }
                    }
                }
                mRssiTimer!!.schedule(rssiTask, 5000L, 2000)
            }
        } else {
            // Only DISCONNECTED and CONNECTING change the reported state. A DISCONNECTING update
            // leaves it as it is, but everything below is still cleared.
            when (newState) {
                BluetoothProfile.STATE_DISCONNECTED -> setState(vexConnectionState.Off)
                BluetoothProfile.STATE_CONNECTING -> setState(vexConnectionState.Connecting)
            }
            if (mRssiTimer != null) {
                mRssiTimer!!.cancel()
                mRssiTimer = null
            }
            connected = false
            dataCodeChar = null

            brainRXAdminChar = null
            brainTXAdminChar = null

            brainRXUserChar = null
            brainTXUserChar = null

            // With every characteristic cleared, setDataState falls back to its argument, so this
            // reports Off.
            setDataState(VEX_DataConnectionState.Off)
            ConnectedDevice = vexDevice(
                "",
                vexProductTypes.Unknown,
                0x00.toUByte(),
                0x00.toUByte(),
                0x00.toUByte(),
                0x00.toUByte(),
                0x00.toUByte(),
                0x00.toUByte(),
                0x00.toUByte(),
                0x00.toUByte(),
                ubyteArrayOf(0x00u, 0x00u, 0x00u, 0x00u),
                vexDeviceMode.Unknown
            )
            // Drops pending commands and resets the busy flag, so a command waiting for a callback
            // that will not come cannot block the next connection.
            queueCleanup()
            callbackCleanup()
        }

        Log.d(TAG, "Sent didUpdate_vexConnectionState: " + ConnectionState)
        // While started, a disconnect goes straight back to scanning. If the adapter has been
        // turned off, Stop tears everything down instead.
        if (started && newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (mBluetoothAdapter!!.isEnabled) {
                startScanning()
            } else {
                Stop()
                setState(vexConnectionState.Off)
            }
        }
    }

    /**
     * Characteristics are matched by UUID string across all services. Both TX ones have
     * notification registration queued at once, and the RX and lock ones are only stored. On a
     * failed status nothing is stored and the data state stays as it was.
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        super.onServicesDiscovered(gatt, status)
        if (status == BluetoothGatt.GATT_SUCCESS) {
            for (gattService: BluetoothGattService in gatt.services) {
                Log.d(TAG, "Service:" + gattService.uuid)
                for (gattCharacteristic: BluetoothGattCharacteristic in gattService.characteristics) {
                    val UUID = gattCharacteristic.uuid.toString()
                    Log.d(TAG, "Characteristic:" + gattCharacteristic.uuid)
                    if (UUID == Device.TXBrainAdminChar.toString()) {
                        brainTXAdminChar = gattCharacteristic
                        registerNotify(brainTXAdminChar!!)
                        // By the time this runs, both TX fields are set if the device offered
                        // both. The first report can therefore already be BothConnected, and the
                        // second delayed call then changes nothing.
                        Handler(Looper.getMainLooper()).postDelayed({
                            setDataState(VEX_DataConnectionState.AdminConnected)
                        }, 500)
                    } else if (UUID == Device.TXBrainUserChar.toString()) {
                        brainTXUserChar = gattCharacteristic
                        registerNotify(brainTXUserChar!!)
                        Handler(Looper.getMainLooper()).postDelayed({
                            setDataState(VEX_DataConnectionState.UserConnected)
                        }, 500)
                    } else if (UUID == Device.RXBrainLockChar.toString()) {
                        Log.d(TAG, "Data Char:" + gattCharacteristic.uuid)
                        dataCodeChar = gattCharacteristic
                    } else if (UUID == Device.RXBrainAdminChar.toString()) {
                        brainRXAdminChar = gattCharacteristic
                    } else if (UUID == Device.RXBrainUserChar.toString()) {
                        brainRXUserChar = gattCharacteristic
                    }
                }
            }
        } else {
            Log.e(TAG, "Service discovery failed. status = $status")
        }
    }

    @SuppressLint("MissingPermission")
    private fun registerNotify(characteristic: BluetoothGattCharacteristic?): Boolean {
        // The standard Client Characteristic Configuration descriptor; writing it tells the device
        // to start or stop sending updates.
        val CLIENT_CHARACTERISTIC_CONFIGURATION_UUID: UUID? =
            UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")

        if (!checkBluetoothPermission())
            return false
        if (mGatt == null) {
            Log.e(TAG, "BluetoothGatt is null")
            return false
        }

        if (characteristic == null) return false
        val result: Boolean = commandQueue!!.add(java.lang.Runnable {
            // Enables local delivery first. A refusal completes the command and skips the
            // descriptor write.
            if (!mGatt!!.setCharacteristicNotification(characteristic, true)) {
                Log.e(TAG, "Failed to register notification for " + characteristic.uuid)
                completedCommand()
                return@Runnable
            }

            // Set the Client Characteristic Config Descriptor to enable notification/indication
            val descriptor: BluetoothGattDescriptor? =
                characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID)
            if (descriptor != null) {
                // Notification wins when both properties are set. If neither is set, the
                // descriptor is still written with whatever value it already holds.
                if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                } else if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
                } else {
                    Log.w(
                        TAG,
                        "Characteristic " + characteristic.uuid + " does not have NOTIFY or INDICATE property set"
                    )
                }
                // A started descriptor write completes through onDescriptorWrite. Only a refused
                // write or a missing descriptor completes the command here.
                if (!mGatt!!.writeDescriptor(descriptor)) {
                    completedCommand()
                    Log.e(
                        TAG,
                        "Failed to set client characteristic notification for " + characteristic.uuid
                    )
                }
            } else {
                Log.e(TAG, "Set notification failed for " + characteristic.uuid)
                completedCommand()
            }
        })
        if (result) {
            nextCommand()
        } else {
            Log.e(TAG, "could not enqueue write descriptor command")
        }
        return result
    }

    /**
     * Mirror of registerNotify: disables local delivery, then writes the disable value to the
     * configuration descriptor. A missing descriptor completes the command without any write.
     */
    private fun removeNotify(characteristic: BluetoothGattCharacteristic?) {
        if (mGatt == null) {
            Log.e(TAG, "BluetoothGatt is null")
            return
        }
        if (!checkBluetoothPermission())
            return
        if (characteristic != null) {
            commandQueue!!.add(java.lang.Runnable {
                if (mGatt!!.setCharacteristicNotification(characteristic, false)) {
                    // Then write to descriptor
                    val cccDescriptor: BluetoothGattDescriptor? =
                        characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"))
                    if (cccDescriptor != null) {
                        cccDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
                        if (!mGatt!!.writeDescriptor(cccDescriptor)) {
                            completedCommand()
                            Log.e(
                                TAG,
                                "Failed to set client characteristic notification for " + characteristic.uuid
                            )
                        }
                    } else completedCommand()
                } else {
                    Log.e(TAG, "Failed to stop notification for " + characteristic.uuid)
                    completedCommand()
                }
            })
        } else Log.e(TAG, "Characteristic not found")
    }

    /**
     * Completes the queued notify command whatever the status, so a failed descriptor write does
     * not hold up later commands.
     */
    override fun onDescriptorWrite(
        gatt: BluetoothGatt?,
        descriptor: BluetoothGattDescriptor,
        status: Int
    ) {
        super.onDescriptorWrite(gatt, descriptor, status)
        Log.d(TAG, "onDescriptorWrite " + descriptor)
        completedCommand()
    }

    @Deprecated("Called in Android 12 and lower",
        ReplaceWith("onCharacteristicChanged(gatt, characteristic, characteristic.value")
    )
    /**
     * Reads the value off the characteristic and forwards it to the three-argument form, so both
     * platform paths share one dispatch.
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        @Suppress("DEPRECATION")
        val value = characteristic.value
        this.onCharacteristicChanged(gatt, characteristic, value)
    }

    /**
     * Notifications arrive outside the command queue, so there is no completedCommand here. Each
     * one is routed by UUID to the matching delegate method, and other UUIDs are ignored.
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        Log.d(TAG, "onCharacteristicChanged::Bytes transferred: " + value.size)
        var UUID: String = characteristic.uuid.toString()
        if (UUID == Device.RXBrainLockChar.toString()) {
            delegate!!.didReadlock(self, value.toUByteArray())
        } else if (UUID == Device.TXBrainAdminChar.toString()) {
            delegate!!.didRXAdmin(self, value.toUByteArray())
        } else if (UUID == Device.TXBrainUserChar.toString()) {
            delegate!!.didRXUser(self, value.toUByteArray())
        }
    }

    /**
     * Ends every queued write, whatever its status. After a lock write, the read queued here lands
     * behind the write still at the head. The completedCommand below then removes the write and
     * starts that read.
     */
    override fun onCharacteristicWrite(gatt: BluetoothGatt?,
                                       characteristic: BluetoothGattCharacteristic, status: Int
    ) {
        super.onCharacteristicWrite(gatt, characteristic, status)

        Log.d(TAG, "onCharacteristicWrite: " + characteristic.uuid)
        Log.d(TAG, "onCharacteristicWrite:: status:" + status)

        val UUID: String = characteristic.uuid.toString()
        if (UUID == Device.RXBrainAdminChar.toString()) {
            Log.d(TAG, "onCharacteristicWrite: Wrote RXBrain Admin")
        } else if (UUID == Device.RXBrainUserChar.toString()) {
            Log.d(TAG, "onCharacteristicWrite: Wrote RXBrain User")
        } else if (UUID == Device.RXBrainLockChar.toString()) {
            Log.d(TAG, "onCharacteristicWrite: Wrote RXBrain Lock")
            readCharacteristic(dataCodeChar)
        } else {
            Log.d(TAG, "onCharacteristicWrite: Wrote Something")
        }
        completedCommand()
    }

    @Deprecated("Called in Android 12 and lower",
        ReplaceWith("onCharacteristicRead(gatt, characteristic, characteristic.value, status")
    )
    /**
     * Same forwarding as the deprecated onCharacteristicChanged, with the status passed through.
     */
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        @Suppress("DEPRECATION")
        val value = characteristic.value
        this.onCharacteristicRead(gatt, characteristic, value, status)
    }

    /**
     * Routes the value by UUID like onCharacteristicChanged, but as the end of a queued read, so
     * it always finishes with completedCommand.
     */
    override fun onCharacteristicRead(gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) {
        val UUID = characteristic.uuid.toString()
        if (UUID == Device.RXBrainLockChar.toString()) {
            // Logs the first four bytes as one big-endian int in hex.
            Log.d(
                TAG,
                "onCharacteristicWrite: Read RXBrainLockChar: " + Integer.toHexString(
                    ByteBuffer.wrap(value).getInt()
                )
            )
            delegate!!.didReadlock(this, value.toUByteArray())
        } else if (UUID == Device.TXBrainAdminChar.toString()) {
            Log.d(TAG, "onCharacteristicWrite: Read TXBrainAdminChar")
            delegate!!.didRXAdmin(this, value.toUByteArray())
        } else if (UUID == Device.TXBrainUserChar.toString()) {
            Log.d(TAG, "onCharacteristicWrite: Read TXBrainUserChar")
            delegate!!.didRXUser(this, value.toUByteArray())
        }
        // Completes the read command for every UUID and status.
        completedCommand()
    }

    /**
     * Stores the reported MTU whatever the status, then completes the queued requestMTU command.
     */
    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        super.onMtuChanged(gatt, mtu, status)
        Log.d(
            TAG, "onMtuChanged: STATUS: " + status + " NEW MTU SIZE: " + mtu +
                    " !!!!!!!"
        )
        MTU_SIZE = mtu
        completedCommand()
    }

    /**
     * Returns null when the record has no recognised marker or is too short for its layout.
     * Otherwise it returns a record filled from the bytes after the marker.
     */
    private fun parseAdvData(value: UByteArray, mDevice: BluetoothDevice): vexDevice? {
        // Records under 13 bytes are rejected before any search.
        if (value.size < 13) {
            return null
        }
        val temp = vexDevice(
            "",
            vexProductTypes.Unknown,
            0x00.toUByte(),
            0x00.toUByte(),
            0x00.toUByte(),
            0x00.toUByte(),
            0x00.toUByte(),
            0x00.toUByte(),
            0x00.toUByte(),
            0x00.toUByte(),
            ubyteArrayOf(0x00u, 0x00u, 0x00u, 0x00u),
            vexDeviceMode.Unknown
        )
        if (!checkBluetoothPermission())
            return temp
        for (i in value.indices) {
            // Searches for a 0xFF byte followed by one of three two-byte pairs. The byte after the
            // pair selects the product type, and the bytes after that are read according to the
            // layout for that type.
            if (i + 3 < value.size && value[i] == 0xFF.toUByte() && ((value[i + 1] == 0x11.toUByte() && value[i + 2] == 0x11.toUByte()) || (value[i + 1] == 0x06.toUByte() && value[i + 2] == 0x77.toUByte()) || (value[i + 1] == 0x77.toUByte() && value[i + 2] == 0x06.toUByte()))
            ) {
                var hex = ""
                for (j in 0..<value.size) {
                    hex += String.format(
                        "%02X",
                        value[j].toByte()
                    ) + " "
                }
                Log.d(TAG, "AdvData: " + hex)

                temp.name= mDevice.getName()
                if (temp.name == null || temp.name!!.length == 0) {
                    // Bytes 5 through 11 of the whole record, not offsets from the match, are
                    // decoded as UTF-8 for the name.
                    val getname: UByteArray = value.copyOfRange(5, 12)
                    temp.name = String(getname.toByteArray(), Charsets.UTF_8)
                }
                temp.productType =
                    vexProductTypes.fromValue(value[i + 3].toUByte())

                // IQ2 and EXP layout: four radio version bytes, the mode, a four-byte ID and the
                // battery byte, ending at i+13. The brain version fields are zeroed.
                if (temp.productType == vexProductTypes.IQ2_Controller || temp.productType == vexProductTypes.IQ2_Brain || temp.productType === vexProductTypes.EXP_Controller || temp.productType === vexProductTypes.EXP_Brain) {
                    if (i + 13 >= value.size) {
                        return null
                    }
                    temp.radioVersionMajor = value[i + 4].toUByte()
                    temp.radioVersionMinor = value[i + 5].toUByte()
                    temp.radioVersionBuild = value[i + 6].toUByte()
                    temp.radioVersionBeta = value[i + 7].toUByte()
                    temp.deviceMode = vexDeviceMode.fromValue(value[i + 8].toUByte())
                    temp.deviceID = ubyteArrayOf(
                        value[i + 9],
                        value[i + 10],
                        value[i + 11],
                        value[i + 12]
                    )
                    temp.battPercent = value[i + 13].toUByte()
                    temp.brainVersionMajor = 0x00.toUByte()
                    temp.brainVersionMinor = 0x00.toUByte()
                    temp.brainVersionBuild = 0x00.toUByte()
                    temp.brainVersionBeta = 0x00.toUByte()
                } else if (temp.productType === vexProductTypes.V5_Brain) {
                    if (i + 12 >= value.size) {
                        return null
                    }
                    temp.radioVersionBeta = value[i + 4].toUByte()
                    temp.deviceID = ubyteArrayOf(
                        value[i + 5],
                        value[i + 6],
                        value[i + 7],
                        value[i + 8]
                    )

                    // The top two bits give major and the low six give minor. For example, 0x85
                    // splits into (0x80 shr 6) = 2 and 0x05 = 5.
                    temp.brainVersionMajor = ((value[i + 9].toUByte()
                        .toInt() and 0xff and 0xc0) shr 6).toUByte()
                    temp.brainVersionMinor = (value[i + 9].toUByte()
                        .toInt() and 0xff and 0x3f).toUByte()
                    temp.brainVersionBuild = (value[i + 10].toUByte()
                        .toInt() and 0xff and 0xff).toUByte()
                    temp.brainVersionBeta = (value[i + 11].toUByte()
                        .toInt() and 0xff and 0xff).toUByte()

                    // Byte i+11 feeds brainVersionBeta whole and is also split into the radio
                    // major and minor, the same way as above.
                    temp.radioVersionMajor = ((value[i + 11].toUByte()
                        .toInt() and 0xff and 0xc0) shr 6).toUByte()
                    temp.radioVersionMinor = (value[i + 11].toUByte()
                        .toInt() and 0xff and 0x3f).toUByte()
                    temp.radioVersionBuild = (value[i + 12].toUByte()
                        .toInt() and 0xff and 0xff).toUByte()
                }
                // Only the first marker in the record is used. Product types other than the five
                // above return with only the name and type set.
                return temp
            }
        }
        return null
    }

    /**
     * Enqueues an RSSI read and returns whether that worked. onReadRemoteRssi completes the
     * command.
     */
    @SuppressLint("MissingPermission")
    private fun readRSSI(): Boolean {
        if (!checkBluetoothPermission())
            return false
        if (mGatt == null) {
            return false
        }

        // Queue Runnable to read RSSI
        val result: Boolean = commandQueue!!.add(java.lang.Runnable {
            if (!mGatt!!.readRemoteRssi()) {
                Log.e(TAG, "readRemoteRssi failed")
                completedCommand()
            }
        })
        if (result) {
            nextCommand()
        } else {
            Log.e(TAG, "could not enqueue setNotify command")
        }
        return result
    }

    /**
     * The RSSI is passed on as a signed byte, so a typical value such as -60 fits unchanged. The
     * command completes on success and on error alike.
     */
    override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
        super.onReadRemoteRssi(gatt, rssi, status)
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (delegate != null)
                delegate!!.didUpdateRssi(this, rssi.toByte())
            Log.d(TAG, "sent didUpdate_rssi")
        } else {
            Log.e(
                TAG, "RSSI read error" +
                        " status: " + status
            )
        }
        completedCommand()
    }

    ////////Command Queue Section
    private var commandQueue: ConcurrentLinkedQueue<Runnable>? = null
    /**
     * True from the moment nextCommand posts the head until completedCommand. While it is set, new
     * enqueues only add to the tail.
     */
    private var commandQueueBusy = false

    /**
     * Empties all pending commands, including one that is still running. Resetting the busy flag
     * is left to callbackCleanup.
     */
    private fun queueCleanup() {
        bleProcessing = false
        if (commandQueue!!.size > 0) commandQueue!!.clear()
    }

    /**
     * Called right after queueCleanup. completedCommand clears the busy flag, polls the now empty
     * queue and finds nothing to run.
     */
    private fun callbackCleanup() {
        completedCommand()
    }

    /**
     * Removes the head, which is the command that just finished, and starts the next. Every
     * command must reach here once, either on immediate failure or from its GATT callback.
     * Otherwise the queue stalls, or a later call removes a command that never ran.
     */
    @Synchronized
    internal fun completedCommand() {
        Log.d(TAG, "BLE CMD Processing Complete")
        commandQueueBusy = false
        commandQueue!!.poll()
        nextCommand()
    }

    /**
     * Synchronized with completedCommand, so callback threads, the RSSI timer and callers cannot
     * interleave updates to the busy flag and the head.
     */
    @Synchronized
    private fun nextCommand() {
        // If there is still a command being executed then bail out
        if (commandQueueBusy) {
            return
        }

        // Check if there is an active connection to the device
        if (mGatt == null) {
            Log.e(
                TAG,
                "ERROR: GATT is 'null' for peripheral, clearing command queue"
            )
            commandQueue!!.clear()
            commandQueueBusy = false
            return
        }

        // Execute the next command in the queue
        if (commandQueue!!.size > 0) {
            // The command is only peeked. It stays at the head for completedCommand to poll.
            val bluetoothCommand = commandQueue!!.peek()
            commandQueueBusy = true

            // The command runs later on bleHandler's thread, outside the lock. An exception from
            // it is only logged.
            bleHandler.post(Runnable {
                try {
                    bluetoothCommand!!.run()
                } catch (e: Exception) {
                    Log.e(
                        TAG,
                        "ERROR: Command exception for device "
                    )
                }
            })
        }
    }

    /**
     * Looks the device up again and passes its stored record to didDiscoverDevice.
     */
    private fun sendFoundDevice(device: BluetoothDevice) {
        if (vexDevices[device] != null) {
            val tBle: vexDevice? = vexDevices[device]
            delegate!!.didDiscoverDevice(self, tBle)
        }
    }

    /**
     * Checks the three permissions that apply to the running Android version. If any is missing,
     * all three are requested, with REQUEST_ENABLE_BT as the request code. Callers such as Start
     * then return false and must be called again after the user answers.
     */
    private fun checkBluetoothPermission(): Boolean {
        val missingPermission: MutableList<String> = mutableListOf<String>()
        val permissions: Array<String>
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            )
        } else {
            permissions = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN
            )
        }
        for (perm in permissions) {
            if (ActivityCompat.checkSelfPermission(
                    activity!!,
                    perm
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                missingPermission.add(perm)
            }
        }
        if (!missingPermission.isEmpty()) {
            Log.d("debug", String.format("%s are missing", missingPermission.toString()))
            ActivityCompat.requestPermissions(activity!!, permissions, REQUEST_ENABLE_BT)
            return false //this call is effectively non-blocking, so this will return false until we get user response
        }
        return true
    }

    /** Request the user enable Bluetooth */
    private fun requestBluetoothEnable() {
        // The result arrives in the activity's onActivityResult under REQUEST_ENABLE_BT; nothing
        // here waits for it.
        val enableBTIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        if (checkBluetoothPermission()) {
            activity!!.startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT)
        }
        Log.d(TAG, "Requested user enables Bluetooth. Try starting the scan again.")
    }

    /**
     * Null when no activity is held; otherwise whether coarse location is granted.
     */
    private val hasLocationPermissions: Boolean?
        /* check location permissions */
        get() {
            val applicationContext = activity?.applicationContext

            return applicationContext?.let {
                ActivityCompat.checkSelfPermission(
                    it,
                    ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            }
        }

    /**
     * Asks for 255 bytes. The granted size, which may be smaller, reaches MTU_SIZE in
     * onMtuChanged, which also completes the command.
     */
    fun requestMTU(): Boolean {
        if (!checkBluetoothPermission())
            return false
        if (mGatt == null) {
            return false
        }
        // Queue Runnable to request the MTU
        val result: Boolean = commandQueue!!.add(java.lang.Runnable {
            if (!mGatt!!.requestMtu(255)) {
                Log.e(TAG, "requestMtu failed")
                completedCommand()
            }
        })
        if (result) {
            nextCommand()
        } else {
            Log.e(TAG, "could not enqueue requestMTU command")
        }
        return result
    }


    /** Stick and button state for the user channel; queued writes send whatever it holds then. */
    private var controlData = ByteArray(0)

    /**
     * Six bytes in argument order: the four stick axes, then the two button bytes.
     */
    fun SetControlControlValues(leftX: UByte, leftY: UByte, rightX: UByte, rightY: UByte, buttons1: UByte, buttons2: UByte) {
        controlData = ubyteArrayOf(leftX, leftY, rightX, rightY, buttons1, buttons2).toByteArray()
        queueControlWrite { controlData }
    }

    /**
     * Sends the command a button runs: its ID, 1 when it acts on press, then the command word
     * little-endian.
     */
    fun SetControlButtonCommand(buttonID: vexButtonValues, pressed: Boolean, command: UInt) {
        // The bytes are built once into a local, so the lambda always yields the same bytes,
        // whatever commands follow.
        val data = (ubyteArrayOf(buttonID.rawValue, if (pressed) 1u else 0u) + CDCUtils.UInt32_2ByteArr(command, true)).toByteArray()
        queueControlWrite { data }
    }

    /**
     * Does nothing when the user RX characteristic is unknown or the enqueue fails.
     * CharacteristicWriteTask receives the characteristic, the byte supplier and this manager.
     */
    private fun queueControlWrite(data: () -> ByteArray) {
        if (brainRXUserChar != null && commandQueue!!.add(CharacteristicWriteTask(brainRXUserChar!!, data, this))) {
            nextCommand()
        }
    }

    /**
     * Blocks the calling thread. An interrupt ends the wait early and is only logged.
     */
    private fun sleepWait(milliSeconds: Int) {
        try {
            Thread.sleep(milliSeconds.toLong())
        } catch (e: InterruptedException) {
            Log.d(TAG, "Interrupted while in sleepWait !")
        }
    }

    private companion object {
        const val TAG = "VEXBLEDeviceManager"
        const val REQUEST_ACCESS_FINE_LOCATION = 70
        const val ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION
        const val CONTROLLER_DATA_UPDATE_DT = 50
        /**
         * Used as the request code both for the permission request and for the enable-Bluetooth
         * prompt.
         */
        const val REQUEST_ENABLE_BT = 1
    }
}
