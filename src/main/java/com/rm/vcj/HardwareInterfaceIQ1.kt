/*
 * Advertises the phone as a connectable BLE peripheral that includes its device name, and tells
 * the web page when advertising fails to start. init must run first to fetch the advertiser; until
 * then, startAdvertising and close do nothing to the radio. isAdvertising follows the platform
 * callback, so it turns true only after a start succeeds, not when startAdvertising returns.
 */
package com.rm.vcj

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.rm.vcj.utils.Logger
import com.rm.vcj.webapp.ble.IQBLEInterface

/**
 * IQ (1st gen) link: the phone advertises over BLE for the brain to find it.
 */
class HardwareInterfaceIQ1(private val activity: AppCompatActivity) {
	/**
	 * Written only by advertiseCallback and close; other code can read it but cannot set it.
	 */
	var isAdvertising = false
		private set
	// Set while the Bluetooth request (REQUEST_ENABLE_BT) is on screen; MainActivity clears it.
	var waitingForPermissionResponse = false
	private var advertiser: BluetoothLeAdvertiser? = null
	/**
	 * Built on the first advertising failure, so VCAApplication's jsI only has to be ready by
	 * then, not at construction.
	 */
	private val webappReturnInterface by lazy {
		val jsI = (activity.application as VCAApplication).jsI
		IQBLEInterface(jsI.mWebView, jsI.activity)
	}

	/**
	 * With Bluetooth off this asks for it once; MainActivity runs init again when that returns. The
	 * advertiser is taken again each time, so none kept from before Bluetooth went off is started.
	 */
	fun init() {
		// Without a Bluetooth adapter, init returns and leaves advertiser unchanged (null on a
		// first call), so later starts do nothing.
		val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter ?: return
		advertiser = adapter.bluetoothLeAdvertiser
		// The flag stops a second request screen from opening while the first is still showing.
		if (!adapter.isEnabled && !waitingForPermissionResponse) {
			waitingForPermissionResponse = true
			activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT)
		}
	}

	fun startAdvertising() {
		Logger.debug("IQ BLE startAdvertising")
		// All other settings keep the builder defaults; connectable lets the brain open a link to
		// the phone.
		val settings = AdvertiseSettings.Builder().setConnectable(true).build()
		val data = AdvertiseData.Builder().setIncludeDeviceName(true).build()
		// Does nothing if init found no advertiser; success or failure arrives later through
		// advertiseCallback.
		advertiser?.startAdvertising(settings, data, advertiseCallback)
	}

	fun close() {
		advertiser?.stopAdvertising(advertiseCallback)
		// Cleared at once, without waiting for any callback.
		isAdvertising = false
	}

	/**
	 * A single callback object serves both start and stop, because the platform stops the
	 * advertisement that was started with that same callback.
	 */
	private val advertiseCallback = object : AdvertiseCallback() {
		override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
			isAdvertising = true
		}

		override fun onStartFailure(errorCode: Int) {
			isAdvertising = false
			// Passes the platform's AdvertiseCallback error code to the page unchanged, with false
			// as the second argument.
			webappReturnInterface.onAdvertisingError(errorCode, false)
		}
	}

	companion object {
		/**
		 * Must differ from every other request code the activity uses, or another result would be
		 * taken for this one.
		 */
		const val REQUEST_ENABLE_BT = 101
	}
}
