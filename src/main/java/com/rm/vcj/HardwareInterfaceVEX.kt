/*
 * Connects a web app to VEX brains over the VEXBrainManager library: it scans for brains of the
 * subclass's product types, reports discoveries and losses to an IQBLEInterface, connects to one
 * chosen brain, handles its lock code, and starts programs, downloads and file metadata reads.
 * Public calls go out to the manager, and the manager's delegate callbacks come back here to
 * finish them, so downloads and metadata reads store a one-shot callback that the matching
 * delegate method runs. discoveredDevices, connectionTarget and the pending timer tasks are shared
 * by the public calls, the manager callbacks and a single Timer thread. A connection runs in
 * order: connectToDevice, data connection, lock read, optional lock code, then device info, which
 * is what reports the brain as connected.
 */
package com.rm.vcj

import android.os.Handler
import android.os.Looper
import android.util.Base64

import androidx.appcompat.app.AppCompatActivity

import com.rm.vcj.utils.Logger
import com.rm.vcj.webapp.ble.IQBLEInterface
import com.ixtenex.vexRobotLink.VEXBrainManager
import com.ixtenex.vexRobotLink.VEXBrainManagerDelegate
import com.ixtenex.vexRobotLink.VEXCommandTypes
import com.ixtenex.vexRobotLink.VEX_DataConnectionState
import com.ixtenex.vexRobotLink.VEX_JSConnectionState
import com.ixtenex.vexRobotLink.cdcDownloadStatus
import com.ixtenex.vexRobotLink.cdcMessageStatus
import com.ixtenex.vexRobotLink.usbConnectionState
import com.ixtenex.vexRobotLink.vexConnectionState
import com.ixtenex.vexRobotLink.vexDevice
import com.ixtenex.vexRobotLink.vexDeviceInfo
import com.ixtenex.vexRobotLink.vexFileEntry
import com.ixtenex.vexRobotLink.vexProductTypes

import java.util.Timer
import java.util.TimerTask

open class HardwareInterfaceVEX(private val activity: AppCompatActivity) : VEXBrainManagerDelegate {
	/**
	 * Last status given to didCompleteDownload.
	 */
	private var downloadResult: cdcDownloadStatus = cdcDownloadStatus.downloadAborted;
	/**
	 * Brain whose details didUpdateState reports on Connected; only the delayed connection task
	 * sets it.
	 */
	internal var connectedDevice: vexDevice? = null;
	/**
	 * Previous connection state, kept so didUpdateState can tell when a Connected state ends.
	 */
	private var lastState: vexConnectionState = vexConnectionState.Off;
	internal var brainManager = VEXBrainManager(activity, this)
	/**
	 * Built on first use from the application's jsI web view and activity, so it needs
	 * VCAApplication to be set up before any event is reported.
	 */
	private val webappReturnInterface by lazy {
		val jsI = (activity.application as VCAApplication).jsI;
		IQBLEInterface(jsI.mWebView, jsI.activity)
	}
	/**
	 * Empty here, so didDiscoverDevice drops every device unless a subclass lists product types.
	 */
	open val targetDeviceTypes: Array<vexProductTypes> = arrayOf()
	open val deviceTypeName: String = "GENERIC"
	/**
	 * Devices reported to the web app since scanning started; pruneOldDevices drops stale ones,
	 * and the entry is replaced each time a device is seen again.
	 */
	private var discoveredDevices = ArrayList<vexDevice>()
	/**
	 * Set on the first admin data connection so the delayed lock read runs only once for each
	 * connection.
	 */
	private var isAlreadyConnected = false
	private var isDownloading = false
	private var renameConnectionTarget = false
	private var updateConnectionTarget = false
	private var locateConnectionTarget = false
	/**
	 * Device the caller asked to join; while set, discovery retries and pruning keep this device,
	 * and power-off restarts scanning.
	 */
	private var connectionTarget: UInt? = null
	/**
	 * Device ID of a connection waiting on the timer; while set, further connection requests are
	 * ignored.
	 */
	private var setToConnectToDevice: UInt? = null
	private var deviceLocked: Boolean = true
	private var displayingLockCode: Boolean = false
	/**
	 * Starts at 100 so that a first progress update of 100 isn't forwarded.
	 */
	private var lastDownloadUpdateProgress: UByte = 100u
	private var lastQuality: UByte = 0u
	private var onDownloadComplete: ((Boolean) -> Unit)? = null
	internal var onFileMetadataRead: ((vexFileEntry?) -> Unit)? = null
	private var pruningTimer: TimerTask? = null
	internal var connectionTimer: TimerTask? = null
	internal var scanRestartTimer: TimerTask? = null
	/** The one thread that runs this interface's pruning, delayed connection and scan restart tasks. */
	private val timer by lazy { Timer() }

	fun init()
	{
		// Swaps in a fresh manager with this object as delegate; the previous manager isn't
		// stopped here.
		brainManager = VEXBrainManager(activity, this);
	}

	fun startScanning() {
		Logger.debug("startScanning on " + deviceTypeName);
		// Pending pruning, connection and restart tasks are cancelled first so none acts on the
		// old device list after the new scan starts.
		stopPruningTimer()
		cancelDelayedConnection()
		cancelScanningRestart()
		discoveredDevices = ArrayList()
		brainManager.Start("", true, true)
		startPruningTimer();
	}

	fun stopScanning() {
		Logger.debug("stopScanning on " + deviceTypeName);
		stopPruningTimer()
		connectionTarget = null
		// Every device still listed is reported lost before the list is cleared, so the web app's
		// list ends empty.
		brainManager.Stop()
		for(dev in discoveredDevices)
			webappReturnInterface.onVexDeviceLost(dev.DeviceIDValue());
		discoveredDevices = ArrayList()
		stopPruningTimer()
		cancelDelayedConnection()
		cancelScanningRestart()
		updateConnectionTarget = false
		renameConnectionTarget = false
		locateConnectionTarget = false
	}

	fun connectToDevice(deviceId: UInt): Boolean {
		// Searches the manager's device list, not discoveredDevices, so a device the manager knows
		// is found even if it was pruned; returns false if the ID isn't there.
		connectedDevice = null;
		val devCount = brainManager.GetDevices()?.count();
		Logger.debug("Connecting to: " + deviceId);
		Logger.debug("Device List: " + devCount);
		for(dev in (brainManager.GetDevices().orEmpty()))
		{
			if(dev is vexDevice) {
				val curDeviceID = dev.DeviceIDValue();
				Logger.debug("Connecting to: " + curDeviceID);
				if (curDeviceID == deviceId) {
					// Callers here pass no delay, so the connection starts at once;
					// connectionTarget lets later discoveries retry it.
					scheduleDelayedConnectionTo(dev)
					connectionTarget = deviceId
					return true;
				}
			}
		}
		return false;
	}

	fun disconnectFromDevice() {
		connectionTarget = null
		connectedDevice = null;
		brainManager.DisconnectDevice();
		stopPruningTimer()
		cancelDelayedConnection()
	}

	fun isDeviceLocked(): Boolean {
		return deviceLocked
	}

	fun sendLockCode(lockCode: String) {
		// Each character becomes one number, so "1234" gives 1, 2, 3, 4; a non-digit character
		// throws, fewer than four characters fail at code[3], and extra characters are ignored.
		val code = lockCode.map { it.toString().toUByte() }

		Logger.debug(code.toString())

		// Send the lock code
		brainManager.SendLockCode(
				code[0],
				code[1],
				code[2],
				code[3]
		)

		// 100 ms later the lock state is read again, and 100 ms after that the device info is
		// requested; didReadlock and didUpdateBotInfo handle the replies.
		Handler(Looper.getMainLooper()).postDelayed({
			Logger.debug("about to ReadLockCode");
			brainManager.ReadLockDevice()
			Handler(Looper.getMainLooper()).postDelayed({
				Logger.debug("about to request device info");
				brainManager.requestDeviceInfo()
			}, 100);
		}, 100);
	}

	fun requestLockCode() {
		Logger.debug("Requesting lock");

		// Four 255 values are the same bytes didReadlock treats as the brain showing its lock
		// code.
		val lockCode = listOf<UByte>(255u, 255u, 255u, 255u);

		// Request the lock code
		brainManager.SendLockCode(
				lockCode[0],
				lockCode[1],
				lockCode[2],
				lockCode[3]
		)

		Handler(Looper.getMainLooper()).postDelayed({
			Logger.debug("about to ReadLockCode");
			brainManager.ReadLockDevice();
		}, 50);
	}

	fun runProgram(slot: UByte): Boolean
	{
		if(isDataConnected()) {
			// Slot is zero-based here and one-based for the manager: slot 0 plays slot 1, and slot
			// 255 wraps to 0 in toUByte.
			val slotNum = slot.plus(1u).toUByte()
			return brainManager.PlayProgramSlot(slotNum)
		}
		else
			return false;
	}

	fun stopProgram(): Boolean
	{
		if(isDataConnected()) {
			return brainManager.StopUserProgram();
		}
		else
			return false;
	}

	fun downloadFile(
			binDataStr: String, name: String, ext: String, extType: UByte? = null,
			loadAddress: UInt? = null, linkFileVID: UByte? = null, linkFileName: String? = null,
			downloadTarget: UByte? = null, fileVID: UByte? = null, version: UInt? = null,
			onCompletion: (Boolean) -> Unit // Callback passed in
	) {
		// Every path calls onCompletion exactly once, either right away with false or later from
		// didCompleteDownload.
		if(isDataConnected()) {
			val fName = "$name.$ext";
			// Base64.decode throws IllegalArgumentException on bad input instead of returning
			// empty data.
			val data = Base64.decode(binDataStr, Base64.DEFAULT).toUByteArray()
			Logger.debug("filename: $fName");
			Logger.debug("downloading " + data.size + " bytes");
			// With no data connection or no decoded data, onCompletion gets false at once.
			if (data.isNotEmpty()) {
				var downloadStarted = false;
				if (extType != null) {
					// When extType is given, linkFileVID, loadAddress, fileVID, version and
					// downloadTarget must all be non-null, or the !! casts throw before anything
					// is sent.
					downloadStarted = brainManager.DownloadFile(
							data,
							240u,
							fName,
							ext,
							linkFileVID!!,
							linkFileName,
							loadAddress!!,
							fileVID!!,
							version!!,
							extType,
							downloadTarget!!
					)
				} else {
					downloadStarted = brainManager.DownloadFile(
							data,
							240u,
							fName,
							ext)
				}

				// If download failed to start, return failure immediately
				if (!downloadStarted) {
					onCompletion(false)
					return
				}

				// Store the completion callback
				isDownloading = true
				// Stored only after the download has started, so didCompleteDownload finds it; a
				// second download started before completion replaces it.
				onDownloadComplete = { success ->
					isDownloading = false
					onDownloadComplete = null
					Logger.debug("in async thing success: $success")
					onCompletion(success) // Call the provided callback
				}
			}
			else onCompletion(false)
		}
		else onCompletion(false)
	}

	fun getFileMetadata(
			fileName: String, folderVID: UByte, onCompletion: (vexFileEntry?) -> Unit // Callback passed in
	) {
		if(isDataConnected()) {
			// A false return means the request wasn't sent, so the caller gets null at once
			// instead of waiting for didReadMetadata.
			val result = brainManager.GetFileMetadata(fileName, folderVID);
			if (!result) {
				Logger.warn("Unable to get file metadata ($fileName, $folderVID)");
				onCompletion(null)
				return
			}
			else
				onFileMetadataRead = { fileMeta ->
					if (fileMeta == null)
						Logger.debug("failed to read file metadata");
					else
						Logger.debug("got file metadata");
					onCompletion(fileMeta);
					onFileMetadataRead = null
				}
		}
		else
		{
			Logger.debug("Unable to read file metadata ($fileName, $folderVID) as there is no connected device");
			onCompletion(null)
			return;
		}
	}

	// Discoveries arrive on the manager's callback threads while pruning runs on the timer's, so
	// the two take turns with the device list.
	@Synchronized
	private fun pruneOldDevices() {
		// IDs the manager has seen within the 15.0 window; a listed device outside this set is
		// stale.
		val recentDeviceIDs = brainManager.GetDevicesRecent(15.0)
				.map { it.DeviceIDValue() }

		val swapActive = mutableListOf<vexDevice>()
		val swapDead = mutableListOf<vexDevice>()
		val seenIDs = mutableListOf<UInt>()
		val uniqueDevices = mutableListOf<vexDevice>()

		 // Deduplicate based on DeviceId
		for (device in discoveredDevices) {
			if (!seenIDs.contains(device.DeviceIDValue())) {
				seenIDs.add(device.DeviceIDValue())
				uniqueDevices.add(device)
			}
		}

		// Check for devices to be pruned
		for (device in uniqueDevices) {
			if (!recentDeviceIDs.contains(device.DeviceIDValue())) {
				// A stale device is kept if it is the connection target, so a brain being joined
				// doesn't disappear from the web app.
				if (this.connectionTarget == null || this.connectionTarget != device.DeviceIDValue()) {
					swapDead.add(device)
				} else {
					swapActive.add(device)
				}
			} else {
				swapActive.add(device)
			}
		}

		// Update the discoveredDevices list to remove dead devices
		discoveredDevices = ArrayList(swapActive)

		// Notify the webapp interface about the dead devices
		for (device in swapDead) {
			webappReturnInterface.onVexDeviceLost(device.DeviceIDValue())
		}
	}

	private fun startPruningTimer() {
		stopPruningTimer()
		val task = object : TimerTask() {
			override fun run() {
				pruneOldDevices()
			}
		}
		// First pruning runs 5000 ms after scanning starts, then every 5000 ms.
		timer.schedule(task, 5000, 5000)
		this.pruningTimer = task
	}

	private fun stopPruningTimer() {
		pruningTimer?.cancel()
		pruningTimer = null
	}

	private fun scheduleDelayedConnectionTo(
		device: vexDevice,
		delaySeconds: Double = 0.0
	) {
		// Return early, we are already set to connect
		if (setToConnectToDevice != null) {
			Logger.debug("already set to connect")
			return
		}

		if (delaySeconds == 0.0) {
			Logger.debug(String.format("connecting to target %d", device.DeviceIDValue().toLong()));
			// With no delay, the connection starts on the caller's thread, which may be a manager
			// callback thread.
			brainManager.ConnectDevice(device);
			connectionTimer = null
			setToConnectToDevice = null
		}
		else {
			setToConnectToDevice = device.DeviceIDValue()
			Logger.debug(String.format("schedule connection to %d in %f seconds", device.DeviceIDValue().toLong(), delaySeconds))
			val task = object : TimerTask() {
				override fun run() {
					Logger.debug(String.format("connecting to target %d", device.DeviceIDValue().toLong()))
					connectedDevice = device
					brainManager.ConnectDevice(device)
					connectionTimer = null
					setToConnectToDevice = null
				}
			}

			// Delay is in seconds, so 1.5 waits 1500 ms.
			timer.schedule(task, (delaySeconds * 1000).toLong())
			connectionTimer = task
		}
	}

	private fun cancelDelayedConnection() {
		connectionTimer?.cancel()
		connectionTimer = null
		setToConnectToDevice = null
	}

	private fun scheduleScanningRestart(delaySeconds: Double = 1.0) {
		// A restart already under way, in either phase, makes further requests no-ops until its
		// second task finishes.
		if (scanRestartTimer != null) {
			Logger.debug("already set to restart scanning")
			return
		}

		Logger.debug(String.format("schedule scanning restart in %f seconds", delaySeconds))
		val task = object : TimerTask() {
			override fun run() {
				Logger.debug("restart scanning - stop")
				brainManager.Stop()
				discoveredDevices = ArrayList()

				// Start scanning again after a brief pause
				val innerTask = object : TimerTask() {
					override fun run() {
						Logger.debug("restart scanning - start")
						brainManager.Start("", true, true)
						scanRestartTimer = null
					}
				}
				// Restarting takes half the delay again: 0.1 stops scanning after 100 ms and
				// starts it 50 ms later.
				timer.schedule(innerTask, (delaySeconds * 500).toLong()) // Half delay for pause

				// The field now holds the inner task, so cancelScanningRestart can still stop the
				// second phase.
				scanRestartTimer = innerTask
			}
		}

		timer.schedule(task, (delaySeconds * 1000).toLong())
		scanRestartTimer = task
	}

	private fun cancelScanningRestart() {
		scanRestartTimer?.cancel()
		scanRestartTimer = null
	}

	private fun isDataConnected(): Boolean {
		// Programs, downloads and metadata reads all need the admin channel; a user-only
		// connection counts as not connected.
		return brainManager.isAdminConnected();
	}

	private fun requestDeviceInfo() {
		// No device info is requested while a download runs.
		if (isDataConnected() and !isDownloading) {
			brainManager.requestDeviceInfo();
		}
	}

	private fun getDeviceVersion(device: vexDevice): String {
		// Major 1, minor 2, build 3 and beta 4 give "1.2.3.B4".
		return device.brainVersionMajor.toString() +
				"." +
				device.brainVersionMinor.toString() +
				"." +
				device.brainVersionBuild.toString() +
				".B" +
				device.brainVersionBeta.toString();
	}

	private fun getDeviceVersion(device: vexDeviceInfo): String {
		return device.VersionMajor.toString() +
				"." +
				device.VersionMinor.toString() +
				"." +
				device.VersionBuild.toString() +
				".B" +
				device.VersionBeta.toString();
	}

	private fun sendDeviceDiscovered(device: vexDevice) {
		webappReturnInterface.onVexDeviceDiscovered(
			"${device.name}",
			getDeviceVersion(device),
			device.DeviceIDValue(),
			device.productType.type.toUInt(),
			device.lastRSSI
		);
	}

	private fun sendDeviceConnected(device: vexDevice) {
		webappReturnInterface.onVexDeviceConnect(
				"${device.name}",
				device.DeviceIDValue(),
				getDeviceVersion(device),
				deviceLocked
		);
	}

	private fun sendDeviceConnected(device: vexDeviceInfo) {
		webappReturnInterface.onVexDeviceConnect(
				"${device.Name}",
				device.DeviceIDValue(),
				getDeviceVersion(device),
				deviceLocked
		);
	}

	private fun newDeviceChecks(devDetail: vexDevice) {
		if (connectionTarget != null && connectionTarget == devDetail.DeviceIDValue()) {
			if (brainManager.DataConnectionState() != VEX_DataConnectionState.Connecting)
				scheduleDelayedConnectionTo(devDetail)
		}
	}

	@Synchronized
	override fun didDiscoverDevice(deviceMgr: VEXBrainManager?, devDetail: vexDevice?) {
		// A null device has a null product type, which is never in the array, so the !! below runs
		// only for a real device.
		if((devDetail?.productType in targetDeviceTypes))
		{
			val deviceName = devDetail?.name;
			val serialNumber = devDetail?.DeviceIDValue();
			val version = getDeviceVersion(devDetail!!)
			val state = brainManager.DataConnectionState()
			Logger.debug("deviceName: $deviceName, serial: $serialNumber, version: $version");
			// Discoveries are ignored while any data connection is up, so the list isn't touched
			// mid-session.
			if (state == VEX_DataConnectionState.AdminConnected ||
					state == VEX_DataConnectionState.UserConnected ||
					state == VEX_DataConnectionState.BothConnected)
			{
				return;
			}
			val match = discoveredDevices.indexOfFirst { it.DeviceIDValue() == devDetail.DeviceIDValue() };
			if (match != -1) {
				val oldDevice = discoveredDevices[match];

				// Send device discovery
				sendDeviceDiscovered(devDetail)

				if(connectionTarget != null && connectionTarget == oldDevice.DeviceIDValue()) {
					// A repeat sighting retries the target only if its discoverTime is at least 3
					// beyond the stored one, which limits how often the retry can happen.
					if (oldDevice.discoverTime + 3 <= devDetail.discoverTime) {
						newDeviceChecks(devDetail);
					}
				}
				// The newer entry replaces the stored one so the next comparison uses the latest
				// discoverTime.
				discoveredDevices[match] = devDetail;
			}
			else {
				Logger.debug("Added new device");
				sendDeviceDiscovered(devDetail);
				discoveredDevices.add(devDetail)
				newDeviceChecks(devDetail);
			}
		}
	}

	override fun didUpdateState(deviceMgr: VEXBrainManager?, state: vexConnectionState?) {
		if (state == vexConnectionState.Connected) {
			if (connectedDevice != null)
				sendDeviceConnected(connectedDevice!!);
		}
		else {
			// A disconnect is reported once, when leaving Connected, not on every later
			// non-connected state.
			if (lastState == vexConnectionState.Connected) {
				webappReturnInterface.onVexDeviceDisconnect()
			}
		}

		// handle delayed connection attempt
		if (state == vexConnectionState.Off && connectionTarget != null) {
			// disconnected
			if (lastState == vexConnectionState.Connected) {
				webappReturnInterface.onDeviceDisconnect()
			}

			// schedule restart of scanning if not busy
			scheduleScanningRestart(0.1)
		}
		// A null state throws here, after the notifications above have run.
		lastState = state!!;
	}

	override fun didUpdateState(deviceMgr: VEXBrainManager?, state: usbConnectionState?) {
		Logger.info("didUpdateState");
	}

	override fun didUpdateDataConnected(deviceMgr: VEXBrainManager?, state: VEX_DataConnectionState) {
		Logger.info("didUpdateDataConnected");
		if (state.isAdminConnected()) {
			if(!isAlreadyConnected) {
				isAlreadyConnected = true;
				Logger.info("delay read locked device");
				// Waits 2000 ms after the admin channel opens before reading the lock state.
				Handler(Looper.getMainLooper()).postDelayed({
					Logger.info("about to read locked device");
					brainManager.ReadLockDevice()
				}, 2000);
			}
		}
		else {
			isAlreadyConnected = false;
		}
	}

	override fun didUpdateRssi(deviceMgr: VEXBrainManager?, rssi: Byte) {
		Logger.info("didUpdateRssi");
	}

	override fun didReadlock(deviceMgr: VEXBrainManager?, data: UByteArray?) {
		val hex = data?.joinToString { String.format("%02X", it.toByte()) }
		Logger.debug("Lock data: $hex");

		val locked = ubyteArrayOf(
				0xDEu,
				0xADu,
				0xFAu,
				0xCEu
		);
		val displayingLock = ubyteArrayOf(
				0xFFu,
				0xFFu,
				0xFFu,
				0xFFu
		);

		// A null reply throws, and a reply shorter than four bytes fails at indexing.
		val deviceLockInfo = data!!
		// Only the first four bytes are compared; matching locked means the brain is locked
		// without showing a code, so a code request is sent.
		if (deviceLockInfo[0] == locked[0] && deviceLockInfo[1] == locked[1] && deviceLockInfo[2] == locked[2] && deviceLockInfo[3] == locked[3]) {
			deviceLocked = true;
			displayingLockCode = false;

			// Device is locked, request the lock code
			requestLockCode()
		}
		else if (deviceLockInfo[0] == displayingLock[0] && deviceLockInfo[1] == displayingLock[1] && deviceLockInfo[2] == displayingLock[2] && deviceLockInfo[3] == displayingLock[3]) {
			deviceLocked = true;
			displayingLockCode = true;

			// Displaying lockcode
			webappReturnInterface.onVexLockCodeDisplayed()
		}
		else {
			deviceLocked = false;
			displayingLockCode = false;
			webappReturnInterface.onVexDeviceUnlocked()
		}
	}

	override fun didRXUser(deviceMgr: VEXBrainManager?, data: UByteArray?) {
		Logger.debug("didRXUser");
	}

	override fun didUpdateJSConnected(deviceMgr: VEXBrainManager?, state: VEX_JSConnectionState) {
		Logger.info("didUpdateJSConnected");
	}

	override fun didUpdateDownload(
			deviceMgr: VEXBrainManager?,
			progress: UByte,
			quality: UByte
	) {
		lastQuality = quality;
		// Only changed values are forwarded, as a fraction: 45 becomes 0.45.
		if (lastDownloadUpdateProgress != progress) {
			lastDownloadUpdateProgress = progress;
			webappReturnInterface.onVexDownloadProgressUpdate(progress.toDouble() / 100.0, quality);
		}
	}

	override fun didCompleteDownload(
			deviceMgr: VEXBrainManager?,
			status: cdcDownloadStatus
	) {
		// Check if the download was a success
		val success = status == cdcDownloadStatus.Success

		// Call the completion handler, passing the success status
		onDownloadComplete?.invoke(success)

		this.downloadResult = status;
		isDownloading = false;
		onDownloadComplete = null // Clear the handler

		// Send update
		webappReturnInterface.onVexDownloadProgressUpdate(1.0, lastQuality);
	}

	override fun didUpdateBotInfo(
			deviceMgr: VEXBrainManager?,
			botInfo: vexDeviceInfo?,
			status: cdcMessageStatus
	) {
		if (status == cdcMessageStatus.AckRx) {
			if (botInfo != null) {
				// An acknowledged info reply is what reports the brain as connected, with the
				// current lock flag.
				sendDeviceConnected(botInfo)
			}
		}
		else if (isDataConnected() && (status == cdcMessageStatus.NackRX || status == cdcMessageStatus.ErrorTimeout || status == cdcMessageStatus.ErrorMaxRetry))
		{
			// While connected, a rejected or timed-out info request is retried after 1000 ms;
			// requestDeviceInfo skips it during a download.
			Handler(Looper.getMainLooper()).postDelayed({
				Logger.debug("attempting to fetch brain info again");
				requestDeviceInfo();
			}, 1000);
		}
	}

	override fun didReadDirectory(
			deviceMgr: VEXBrainManager?,
			fileList: Array<vexFileEntry>?,
			status: cdcMessageStatus
	) {
		Logger.info("didReadDirectory");
	}

	override fun didReadMetadata(
			deviceMgr: VEXBrainManager?,
			fileMetadata: vexFileEntry?,
			status: cdcMessageStatus
	) {
		// Called whatever the status; a pending getFileMetadata gets the entry, which may be null.
		onFileMetadataRead?.invoke(fileMetadata)
	}

	override fun didReceiveCommand(
			deviceMgr: VEXBrainManager?,
			status: VEXCommandTypes,
			state: cdcMessageStatus
	) {
		Logger.info("didReceiveCommand");
	}

	override fun ConsoleOutput(deviceMgr: VEXBrainManager?, consoleOutput: String) {
	}
}
