/*
 * Gives an app one object for talking to a robot brain over Bluetooth LE or USB: it sends framed
 * admin commands, decodes the replies and reports results to a delegate. Each public command
 * queues a task on writequeue. That task calls sendRequestCDC2Cmd, which writes through
 * sendMsgBlocking and blocks on replySem until a reply arrives. Replies reach didRXAdmin or
 * didReadAdmin, go through parseMessage and then processCMD or processCDC2, which store what they
 * decode in shared fields such as currentFileEntry, fileEntryCount, lastSysStatus and keyValues
 * for the waiting task to read. Only one request may wait for a reply at a time. File downloads
 * run as a coroutine loop on downloadQueue, and every delegate callback is posted to scopePool.
 */
package com.ixtenex.vexRobotLink

import android.app.Activity
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * Implements both device-manager delegate interfaces because the init block passes this object to
 * both managers, so their callbacks come back here. Most callbacks are forwarded to the delegate,
 * with this instance as the sender.
 */
class VEXBrainManager(activity: Activity, deleg: VEXBrainManagerDelegate) : VEXBLEDeviceManagerDelegate,
    VEXUSBDeviceManagerDelegate {
    companion object {
        const val TAG = "VEXBrainManager"
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Properties

    // Listen To the Dispatch Events
    var delegate: VEXBrainManagerDelegate? = deleg

    /**
     * This getter and the two below read the BLE manager's state, whichever transport useUSBComms
     * currently selects.
     */
    fun DataConnectionState(): VEX_DataConnectionState {
        return (bleManager.dataConnectionState)
    }

    fun JSConnectionState(): VEX_JSConnectionState {
        return (bleManager.JSConnectionState)
    }

    fun ConnectionState(): vexConnectionState {
        return (bleManager.ConnectionState)
    }

    ///////////////////////////////////////////////////////////////////////////
    // Top level Managment Calls
    fun GetDevices(): Array<vexDevice> {
        // GetDevices is called twice, once for the log and once for the result, so the logged
        // array and the returned one are separate reads of the BLE manager's list.
        Log.d(TAG, bleManager.GetDevices().toString())
        return (bleManager.GetDevices())
    }

    /**
     * maxStaleTime is passed unchanged to the BLE manager's filter; the default is 15.0.
     */
    fun GetDevicesRecent(maxStaleTime: Double = 15.0): Array<vexDevice> {
        return (bleManager.GetDevicesRecent(maxStaleTime))
    }

    /**
     * Both managers are created in the init block near the end of the class. Every other member
     * assumes they exist.
     */
    lateinit private var bleManager: VEXBLEDeviceManager
    lateinit private var usbManager: VEXUSBDeviceManager

    /**
     * The three arguments are stored so that a USB attach or detach event can call Start again
     * with the same settings. USB is chosen whenever a device is attached, and only the chosen
     * manager is started. The result is that manager's Start result.
     */
    fun Start(deviceName: String, adminConnection: Boolean, userConnection: Boolean): Boolean {
        deviceStartName = deviceName
        useAdminConnection = adminConnection
        useUserConnection = userConnection
        if (usbManager.isUSBAttached()) {
            useUSBComms = true
            return usbManager.Start(adminConnection, userConnection)
        } else {
            useUSBComms = false
            return bleManager.Start(deviceName, adminConnection, userConnection)
        }
    }

    /**
     * Both managers are stopped whichever one was in use. Clearing useUSBComms makes
     * isAdminConnected and the receive path fall back to BLE until the next Start.
     */
    fun Stop() {
        useUSBComms = false
        bleManager.Stop()
        usbManager.Stop()
    }

    ///////////////////////////////////////////////////////////////////////////
    // Msg CMD Routines

    fun GenerateDeviceKey(): ByteArray {
        // The device ID is written big-endian into four bytes and read back from offset 0, so
        // devIntKey starts as the same Int that toInt() produced.
        val buffer = ByteBuffer.allocate(4)
        buffer.putInt(bleManager.ConnectedDevice.DeviceIDValue().toInt())
        var devIntKey = buffer.getInt(0)
        val parts = ByteArray(4)
        // Fold the upper half into the lower 16 bits
        devIntKey = (devIntKey xor (devIntKey ushr 16)) and 0xffff

        // The shifts are not masked to a nibble, so higher bits take part before the modulo, and
        // each part is a digit from 0 to 9. Example: ID 0x12345678 folds to 0x1234444C and 0xffff
        // = 0x444C (17484). The shifts give 0x4, 0x44 (68), 0x444 (1092) and 17484, so the key is
        // 4, 8, 2, 4.
        parts[0] = ((devIntKey shr 12) % 10).toByte()
        parts[1] = ((devIntKey shr 8) % 10).toByte()
        parts[2] = ((devIntKey shr 4) % 10).toByte()
        parts[3] = (devIntKey % 10).toByte()
        return parts

    }

    // FILE ROUTINES
    fun GetFileList(folderVID: UByte = 1u): Boolean {
        // GetFileList returns true as soon as the work is queued, and the list arrives later
        // through didReadDirectory. The directory request makes processCDC2 store fileEntryCount.
        // Each entry is then requested by index, and processCDC2 stores the decoded entry in
        // currentFileEntry for this task to read once it wakes.
        writequeue.execute {
            val messageData = CDCMessageUtils.VEX_Cdc2FileDir(folderVID, 0x00u)
            val ackVal = sendRequestCDC2Cmd(messageData, 2)
            if (ackVal != cdcMessageStatus.AckRx) {
                Log.d(
                    TAG,
                    "Failed to get directory file list. AckVal: " + (ackVal
                        ?: cdcMessageStatus.NackRX)
                )
                // On failure the delegate gets a null list; a null ack is reported as NackRX.
                scopePool.execute {
                    delegate!!.didReadDirectory(self, null, ackVal ?: cdcMessageStatus.NackRX)
                }
            } else {
                // The list starts empty for this call and grows by one element for each entry that
                // is both acknowledged and decoded.
                lastFileList = arrayOf()
                // fileEntryCount is written by processCDC2 only when the directory reply's status
                // byte equals CDC2_ACK.
                val entryCount = fileEntryCount.toUInt()
                if (entryCount > 0u) {
                    // The loop index is converted with toUByte, so only its low 8 bits go into
                    // each entry request.
                    for (index in 0u until entryCount) {
                        // Cleared before each request so an entry decoded for an earlier index
                        // cannot be taken as this one's reply.
                        currentFileEntry = null
                        val messageData1 =
                            CDCMessageUtils.VEX_Cdc2FileDirEntry(index.toUByte())
                        val ackVal1 = sendRequestCDC2Cmd(messageData1, 2)
                        // Both the ack and a decoded entry are required. An ack with no decoded
                        // entry takes the failure branch.
                        if (ackVal1 == cdcMessageStatus.AckRx && currentFileEntry != null) {
                            Log.i(
                                TAG,
                                "Found file Entry: " + (currentFileEntry?.name
                                    ?: "none") + " . size: " + (currentFileEntry?.size ?: 0)
                            )

                            // Copies the decoded directory entry into the public vexFileEntry
                            // type, using zero for any missing numeric field. The !! on timeStamp
                            // holds because the branch has already checked that currentFileEntry
                            // is not null.
                            val fileInfo = vexFileEntry(
                                currentFileEntry?.index ?: 0u,
                                currentFileEntry?.size ?: 0u,
                                currentFileEntry?.loadAddress ?: 0u,
                                currentFileEntry?.fileCRC ?: 0u,
                                currentFileEntry?.fileType,
                                currentFileEntry!!.timeStamp,
                                currentFileEntry?.version ?: 0u,
                                currentFileEntry?.name
                            )
                            lastFileList = lastFileList?.plus(fileInfo)

                        } else {
                            Log.e(
                                TAG,
                                "Failed to get directory file Entry: " + index.toString() + " . AckVal: " + (ackVal1
                                    ?: cdcMessageStatus.NackRX)
                            )
                            // Once any entry fails, lastFileList is null and the later plus calls
                            // through ?. leave it null. The delegate then gets null for the whole
                            // directory.
                            lastFileList = null
                        }
                    }

                }
                // Reports the assembled list, or null, together with the ack of the first
                // directory request, not the acks of the entry requests.
                scopePool.execute {
                    delegate!!.didReadDirectory(
                        self,
                        lastFileList, ackVal ?: cdcMessageStatus.NackRX
                    )
                }
            }

        }

        return (true)
    }

    /**
     * Both fields are written by processCDC2 on the thread that delivers replies and read by
     * writequeue tasks after replySem wakes them.
     */
    private var fileEntryCount: UShort = 0u
    private var currentFileEntry: vexcdc_fileDirectoryEntry? = null

    /**
     * Follows the same pattern as GetFileList, but with a single info request. Its reply is
     * decoded by the same processCDC2 branch that handles directory entries, into
     * currentFileEntry.
     */
    fun GetFileMetadata(fileName: String, folderVID: UByte = 1u): Boolean {
        writequeue.execute {
            currentFileEntry = null
            val msgData = CDCMessageUtils.VEX_Cdc2FileMetadataGet(folderVID, 0x00u, fileName)
            val ackVal = sendRequestCDC2Cmd(msgData, 2)

            if (ackVal != cdcMessageStatus.AckRx) {
                Log.d(
                    TAG,
                    "Failed to get file metadata. AckVal: " + (ackVal ?: cdcMessageStatus.NackRX)
                )
                scopePool.execute {
                    delegate!!.didReadMetadata(self, null, ackVal ?: cdcMessageStatus.NackRX)
                }
                return@execute
            }
            // An acknowledged reply that produced no decoded entry is reported as NackRX, not as
            // the real ack.
            if (currentFileEntry == null) {
                Log.d(
                    TAG,
                    "currentFileEntry not set. AckVal: " + (ackVal ?: cdcMessageStatus.NackRX)
                )
                scopePool.execute {
                    delegate!!.didReadMetadata(self, null, cdcMessageStatus.NackRX)
                }

                return@execute
            }

            Log.d(
                TAG,
                "Found file metadata: " + (currentFileEntry?.name
                    ?: "none") + ". size: " + (currentFileEntry?.size ?: 0)
            )

            val fileInfo = vexFileEntry(
                currentFileEntry?.index ?: 0u,
                currentFileEntry?.size ?: 0u,
                currentFileEntry?.loadAddress ?: 0u,
                currentFileEntry?.fileCRC ?: 0u,
                currentFileEntry?.fileType,
                currentFileEntry!!.timeStamp,
                currentFileEntry?.version ?: 0u,
                currentFileEntry?.name
            )

            scopePool.execute {
                delegate!!.didReadMetadata(self, fileInfo, ackVal ?: cdcMessageStatus.NackRX)
            }

        }

        return (true)
    }

    /**
     * Sends the erase request and then a file-exit message whether or not the erase succeeded.
     * eraseAll adds the ERASE_AL_BNAME option. The result is reported as a generic EraseFile
     * command.
     */
    fun EraseFile(fileName: String, eraseAll: Boolean = false, fileVID: UByte = 1u): Boolean {
        writequeue.execute {
            val msgData = CDCMessageUtils.VEX_Cdc2FileErase(
                fileVID, if (eraseAll) VEX_CDC.OPTIONS.ERASE_AL_BNAME.toUByte() else 0x00u, fileName
            )
            var ackVal = sendRequestCDC2Cmd(msgData, 2)
            if (ackVal != cdcMessageStatus.AckRx) {
                Log.e(
                    TAG,
                    "File Erase Failed with Error: " + (ackVal ?: cdcMessageStatus.NackRX)
                )
            }

            // ackVal is overwritten here, so the delegate sees only the exit message's status. An
            // erase failure appears only in the log.
            ackVal = sendRequestCDC2Cmd(CDCMessageUtils.VEX_Cdc2FileExit(3u), 2)
            if (ackVal != cdcMessageStatus.AckRx) {
                Log.e(
                    TAG,
                    "File Erase Complete Failed with Error: " + (ackVal
                        ?: cdcMessageStatus.NackRX)
                )
            }
            // Just Report to did Recv command
            scopePool.execute {
                delegate!!.didReceiveCommand(
                    self,
                    VEXCommandTypes.EraseFile,
                    ackVal ?: cdcMessageStatus.NackRX
                )
            }
        }

        return (true)
    }

    fun requestMTU() {
        Log.w(TAG, "Requesting MTU Size increase!!!")
        bleManager.requestMTU()
    }

    /**
     * abortDownload is set by a second DownloadFile call while one is running and is checked on
     * every pass of the block loop. A non-null downloadManager marks a download in progress.
     */
    private var abortDownload = false
    private var downloadManager: VEXUserDownload? = null
    /**
     * DownloadFile returns false if the link is down, after posting ConnectionLost through
     * didCompleteDownload, or if a download is already running. Otherwise it returns true at once,
     * the coroutine below does the transfer, progress arrives through didUpdateDownload and the
     * final status through didCompleteDownload.
     */
    fun DownloadFile(
        data: UByteArray,
        chunkSize: UInt = 20u,
        fileName: String,
        fileExt: String,
        linkFileVID: UByte = 0u,
        linkFileName: String? = null,
        loadAddress: UInt = VEX_CDC.USER_FLASH_USR_CODE_START.toUInt(),
        fileVID: UByte = 1u,
        fileVersion: UInt = 0x01u,
        extType: UByte? = null,
        downloadTarget: UByte? = 0x01u
    ): Boolean {
        if (!isAdminConnected()) {
            Log.e(TAG, "Download failed. Device not connected")
            downloadStatus = cdcDownloadStatus.ConnectionLost
            sendDownloadCompleteWithStatus()
            return false
        }

        // The second call does not replace the running download. It asks that download to abort
        // and is itself refused, so the running loop ends at its next check and reports
        // downloadAborted.
        if (downloadManager != null) {
            // Already downloading cannot start a new one
            abortDownload = true
            return false
        }

        // Remove bytes from Chunksize for header
        var dataChunkSize = chunkSize.toInt()
        // 15 bytes of each chunk are left for the message header. With the default chunkSize of
        // 20, only 5 data bytes remain before the alignment below.
        dataChunkSize -= 15
        Log.d(
            TAG,
            "Starting Download. Size: " + data.size + " Chunk: " + dataChunkSize.toUInt()
                .toString() + " Name: " + fileName + " Ext: " + fileExt
        )

        downloadData = data
        downloadIndex = 0
        downloadCompleteSent = false
        abortDownload = false
        downloadStatus = cdcDownloadStatus.Success

        // Create a new upload object
        downloadManager = VEXUserDownload()


        // Force chunk size to modulo of page size
        val pageSizeMask = 0x0003 //  mask of page-size to align upload with
        // The infix and binds tighter than !=, so this tests (dataChunkSize and 3) != 0 and rounds
        // down to a multiple of 4. Example: a chunk of 144 leaves 129; 129 and 3 = 1, so 128 is
        // used. The default 20 leaves 5, which becomes 4.
        downloadChunkSize = if (dataChunkSize and pageSizeMask != 0) {
            // align the page size if last 2 bits are not zero
            dataChunkSize - (dataChunkSize and pageSizeMask)

        } else {
            dataChunkSize
        }

        // The Deferred returned by async is not kept, so nothing waits for this work. Its result
        // is seen only through the delegate callbacks it posts.
        CoroutineScope(downloadQueue.asCoroutineDispatcher()).async {
            var downloadComplete = false
            var linkFailed: Boolean = false
            var goodChunkCount: Int = 0
            // Reset to full quality for each download. Error paths set it to 0, and
            // sendDownloadProgress sends it along with each progress value.
            downloadRadioQuality = 100
            var dldChunk = downloadManager?.downloadData_Init(
                fileName, fileExt, fileVID, fileVersion, data, downloadChunkSize, linkFileVID,
                linkFileName, loadAddress, extType, downloadTarget
            )

            // The init message gets two attempts of 5000 ms each. Its reply goes to the download
            // manager through processCDC2's FILE_INIT branch.
            var sVal = sendRequestCDC2Cmd(dldChunk!!, 2, 5000)
            if (sVal != cdcMessageStatus.AckRx) {
                Log.e(
                    TAG,
                    "Download Init Failed with Error: " + (downloadManager?.downloadErrorString
                        ?: "None")
                )
                downloadStatus = cdcDownloadStatus.FileError
            } else {

                // The link message is sent only when a link file is named. If it is not
                // acknowledged, linkFailed stops the block loop from running at all.
                if (linkFileName != null) {
                    dldChunk = downloadManager?.download_sendLinkFileMessage()
                    var linkStatus: cdcMessageStatus? = sendRequestCDC2Cmd(dldChunk!!, 2)
                    if (linkStatus != cdcMessageStatus.AckRx) {
                        Log.e(TAG, "linkFileFailed}")
                        linkFailed = true
                    }
                }

                // Each pass sends one block from the download manager. The loop ends on
                // completion, abort or a failed link message.
                while (!downloadComplete && !abortDownload && !linkFailed) {
                    Log.e(
                        TAG,
                        "NextChunk: Size: " + downloadChunkSize.toUInt().toString() + " GoodCount: " + goodChunkCount.toString(
                            10
                        )
                    )

                    dldChunk = downloadManager?.download_sendBlock()
                    // A null block means the manager has nothing more to send. At 100 percent
                    // progress the exit message is sent; below that, the download is ended as an
                    // error.
                    if (dldChunk == null) {
                        if ((downloadManager?.download_progress() ?: 0u) >= 100u) {
                            dldChunk = downloadManager?.download_sendDownloadComplete(true)
                            sVal = sendRequestCDC2Cmd(dldChunk!!, 2, 2000)
                            Log.e(TAG, "dldChunk == null}")
                            if (sVal == cdcMessageStatus.AckRx) {
                                // Download complete
                                downloadStatus = cdcDownloadStatus.Success
                                downloadComplete = true
                            }
                        } else {
                            Log.e(TAG, "ERROR Download Error. Aborting")
                            downloadComplete = true
                            downloadRadioQuality = 0
                        }

                    } else {
                        Log.e(TAG, "dldChunk != null}")
                        // Data blocks use the default 1000 ms timeout and two attempts.
                        sVal = sendRequestCDC2Cmd(dldChunk, 2)
                        if (sVal == cdcMessageStatus.AckRx) {
                            goodChunkCount += 1

                            // Send the progress of the download
                            var progress = downloadManager?.download_progress()
                            // Progress is capped at 99 while blocks are being sent, so 100 is
                            // never reported here. The end of the transfer is shown by
                            // didCompleteDownload instead. Example: a manager value of 100 is sent
                            // as 99.
                            if (progress != null) {
                                // Stop 100 force till Download complete
                                if (progress >= 100u) {
                                    progress = 99u
                                }
                                sendDownloadProgress(progress)
                                Log.e(TAG, "PROGRESS: " + downloadManager?.download_progress())
                            }

                            // Progress is read again after the block is acknowledged. When it
                            // reaches 100, the exit message is sent with a 2000 ms timeout, and
                            // its ack decides between Success and FileError.
                            if ((downloadManager?.download_progress() ?: 0u) >= 100u) {
                                Log.e(TAG, "PROGRESS: " + downloadManager?.download_progress())

                                // Send the Download is Complete Message
                                dldChunk = downloadManager?.download_sendDownloadComplete(true)
                                sVal = sendRequestCDC2Cmd(dldChunk!!, 2, 2000)
                                Log.e(TAG, "STATUS: $sVal")
                                if (sVal == cdcMessageStatus.AckRx) {
                                    // Download complete
                                    downloadStatus = cdcDownloadStatus.Success
                                } else {
                                    Log.e(TAG, "Error on download complete message. Error: " + (sVal?.ordinal ?: 0))
                                    downloadStatus = cdcDownloadStatus.FileError
                                }
                                downloadComplete = true
                            }
                        } else {
                            // Both branches end the loop the same way, by setting downloadComplete
                            // and a radio quality of 0. They differ only in the logged message.
                            if (sVal == cdcMessageStatus.ErrorLinkFailed || sVal == cdcMessageStatus.ErrorUSBConnected) {
                                Log.e(TAG, "ERROR Link failed on download. Aborting")
                                downloadComplete = true
                                downloadRadioQuality = 0
                            } else {
                                Log.e(
                                    TAG,
                                    "ERROR Message dropped download message. So just giving up!"
                                )
                                downloadComplete = true
                                downloadRadioQuality = 0
                            }
                        }
                    }
                }

                // An abort overrides the status set inside the loop, and the flag is cleared so
                // the next download starts without it.
                if (abortDownload) {
                    downloadStatus = cdcDownloadStatus.downloadAborted
                    abortDownload = false
                }
            }
            // Cleared before completion is posted, so a download started as soon as the page
            // hears of it is not refused.
            downloadManager = null
            // The status is sent through scopePool after downloadManager is cleared, whichever way
            // the loop ended.
            sendDownloadCompleteWithStatus()
        }

        return true
    }

    ///////////////////////////////////////////////////////////////////////////
    // Bluetooth Device Routines

    fun ConnectDevice(device: vexDevice) {
        bleManager.Connect(device)
    }

    fun DisconnectDevice() {
        bleManager.Disconnect()
    }

    /**
     * Reports the BLE manager's started flag even when USB comms are in use.
     */
    fun isStarted(): Boolean {
        return (bleManager.isStarted)
    }

    /**
     * The transport is chosen by useUSBComms, which Start sets. sendRequestCDC2Cmd uses this check
     * as its gate before sending anything.
     */
    fun isAdminConnected(): Boolean {
        if (useUSBComms) {
            return (usbManager.isUSBConnected())
        } else {
            return (bleManager.IsConnected())
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Bluetooth Device Routines

    private var cdcObject = VEX_CDC()

    /**
     * Rebuilt by requestDeviceInfo. It stays null when any of that method's three requests fails.
     */
    private var deviceInfo: vexDeviceInfo? = null
    private var lastFileList: Array<vexFileEntry>? = null

    // Call into the BLE layer and get the info from the device
    fun requestDeviceInfo() {
        // The request runs only while the BLE admin data link is up and no download is in
        // progress. Otherwise nothing is sent and the delegate gets no callback.
        if (bleManager.isAdminDataConnected && downloadManager == null) {

            writequeue.execute {

                deviceInfo = null
                // Three requests are sent in order, each allowed three attempts. The
                // system-version reply fills lastSysVersion through processCMD, the flags-status
                // reply fills lastSysStatus through processCDC2, and the key-value reply fills
                // keyValues. A failure at any step skips the later steps.
                var sVal: cdcMessageStatus? = sendRequestCDC2Cmd(CDCMessageUtils.systemVersion(), 3)
                if (sVal == cdcMessageStatus.AckRx) {
                    sVal = sendRequestCDC2Cmd(CDCMessageUtils.VEX_Cdc2FlagsStatus(), 3)
                    if (sVal == cdcMessageStatus.AckRx) {
                        val msgData = CDCMessageUtils.VEX_Cdc2KeyValueRequest(VEXDataKeys.BRAIN_NAME)
                        // Set before sending because processCDC2 stores a key-value reply under
                        // lastKeyRequested.ordinal and has no other way to tell which key the
                        // reply belongs to.
                        lastKeyRequested = VEXDataKeys.BRAIN_NAME
                        sVal = sendRequestCDC2Cmd(msgData, 3)
                        if (sVal == cdcMessageStatus.AckRx) {
                            Log.i(TAG, "Requested Robot Info Success")
                            deviceInfo = vexDeviceInfo()
                            // The fields are copied from the status and version that the earlier
                            // replies stored. The device ID comes from the BLE manager's connected
                            // device.
                            deviceInfo?.ActiveProgram = lastSysStatus!!.ActiveSlot
                            deviceInfo?.BatteryLevel = lastSysStatus!!.BatteryLevel
                            deviceInfo?.DeviceID = bleManager.ConnectedDevice.deviceID
                            deviceInfo?.HardwareVersion = lastSysVersion!!.Hardware
                            deviceInfo?.Name = keyValues[VEXDataKeys.BRAIN_NAME.ordinal]
                            deviceInfo?.SysStatusFlags = lastSysStatus!!.SystemFlags
                            deviceInfo?.VersionBeta = lastSysVersion!!.Beta
                            deviceInfo?.VersionBuild = lastSysVersion!!.Build
                            deviceInfo?.VersionMajor = lastSysVersion!!.Major
                            deviceInfo?.VersionMinor = lastSysVersion!!.Minor

                        } else {
                            Log.e(TAG, "Failed to request Query 3")
                        }
                    } else {
                        Log.e(TAG, "Failed to request Robot Name")
                    }
                } else {
                    Log.e(TAG, "Failed to request Sys Version")
                }
                // Posts deviceInfo, or null after a failure, with the status of the last request
                // that was sent.
                scopePool.execute {
                    delegate!!.didUpdateBotInfo(self, deviceInfo, sVal ?: cdcMessageStatus.NackRX)
                }
            }
        }

    }

    /**
     * Both fields are written by the reply parser, processCMD for the version and processCDC2 for
     * the status. requestDeviceInfo reads them.
     */
    internal var lastSysVersion: vexSystemVersion? = null
    internal var lastSysStatus: vexSystemStatus? = null

    /**
     * Saves the name as a key-value pair. processCDC2 decodes nothing for the save reply, so only
     * its ack is reported, as a SetKeyValue command.
     */
    fun SetRobotName(newName: String): Boolean {
        writequeue.execute {
            val msgData = CDCMessageUtils.VEX_Cdc2KeyValueSave(VEXDataKeys.BRAIN_NAME, newName)
            val ackVal = sendRequestCDC2Cmd(msgData, 2)
            if (ackVal != cdcMessageStatus.AckRx) {
                Log.e(
                    TAG,
                    "Failed to set Robot Name: " + (ackVal ?: cdcMessageStatus.NackRX)
                )
            }

            scopePool.execute {
                delegate?.didReceiveCommand(
                    self,
                    VEXCommandTypes.SetKeyValue,
                    ackVal ?: cdcMessageStatus.NackRX
                )
            }

        }

        return (true)
    }

    fun PlayProgramSlot(slot: UByte): Boolean {
        writequeue.execute {

            // Slot numbers are shifted down by one to build the file name. For example, slot 3 →
            // "___s_02.bin", slot 0 uses "___s_00.bin", and any slot above 7 uses "___s_07.bin".
            var slotNum = (slot.toUInt() - 1u).toUByte()
            // For slot 0 the subtraction above wraps: 0u - 1u becomes 0xFFFFFFFF, which is 255 as
            // a UByte. This check has to come after it to replace that value with 0. Slot 8
            // becomes 7 directly, and slot 9 gives 8, which the next check clamps to 7.
            if (slot.toUInt() < 1u) {
                slotNum = 0u
            }
            if (slot.toUInt() > 7u) {
                slotNum = 7u
            }
            // slotNum is at most 7 by now, so the name always has exactly one digit after "_0".
            val name = "___s_0" + slotNum.toString() + ".bin"
            Log.d(TAG, "PlayProgramSlot: Name: $name")

            // Loads and runs the named file from folder 0x01 with no option flags. The result is
            // reported as a PlayProgram command.
            val msgData = CDCMessageUtils.VEX_Cdc2FileLoadAndRun(0x01u, 0x00u, name)
            val ackVal = sendRequestCDC2Cmd(msgData, 2)
            if (ackVal != cdcMessageStatus.AckRx) {
                Log.e(
                    TAG,
                    "Play Slot: " + slot + " Failed with Error: " + (ackVal
                        ?: cdcMessageStatus.NackRX)
                )
            }
            scopePool.execute {
                delegate?.didReceiveCommand(
                    self,
                    VEXCommandTypes.PlayProgram, ackVal ?: cdcMessageStatus.NackRX
                )
            }
        }

        return (true)
    }

    fun StopUserProgram(): Boolean {
        writequeue.execute {
            // Stopping uses the same load-and-run message, with the LOAD_STOP option in place of a
            // file to start.
            val msgData = CDCMessageUtils.VEX_Cdc2FileLoadAndRun(0x01u, VEX_CDC.OPTIONS.LOAD_STOP.toUByte(), "null")
            val ackVal = sendRequestCDC2Cmd(msgData, 2)
            if (ackVal != cdcMessageStatus.AckRx) {
                Log.e(
                    TAG,
                    "Stop Program Failed with Error: " + (ackVal ?: cdcMessageStatus.NackRX)
                )
            }
            scopePool.execute {
                delegate?.didReceiveCommand(
                    self,
                    VEXCommandTypes.StopProgram,
                    ackVal ?: cdcMessageStatus.NackRX
                )
            }
        }

        return (true)
    }

    /**
     * Sends the read request only while BLE is connected. This method returns nothing itself.
     */
    fun ReadLockDevice() {
        if (bleManager.IsConnected()) {
            bleManager.Read(VEX_ReadCharacteristic.DataCode)
        }
    }

    /**
     * The four code bytes are written in argument order to the DataCode characteristic. This
     * method does not check whether BLE is connected.
     */
    fun SendLockCode(code1: UByte, code2: UByte, code3: UByte, code4: UByte) {
        val lockCode = ubyteArrayOf(code1, code2, code3, code4)
        bleManager.Write(VEX_WriteCharacteristic.DataCode, lockCode, false)
    }

    ////////////////////////////
    // StartUp manager routines
    private var cdcDataIn = byteArrayOf()
    /**
     * Receive-parser state kept across calls, so a frame split over several callbacks is put back
     * together. bytesToFollow counts the payload bytes still expected.
     */
    private var bytesToFollow = 0
    private var activeCommand: UByte = 0u
    /**
     * The current parser step; see parseMessage for what each value means.
     */
    private var rxState = 0
    /**
     * Non-null only while a request waits for its reply. sendMsgBlocking creates it with zero
     * permits, and the receive callbacks release it when a frame completes.
     */
    private var replySem: Semaphore? = null
    /**
     * Written by the receive callback just before it releases replySem, and read by
     * sendMsgBlocking once it has acquired it.
     */
    private var ackValue: Byte = 0 // Global reply messages set in process messages
    /**
     * An alias of this, passed as the sender in the delegate callbacks made from pooled lambdas.
     */
    private var self: VEXBrainManager = this
    /**
     * The extended command ID of the current CDC2 frame; processCDC2 chooses its branch by this
     * value.
     */
    private var cdc2EMID: UByte = 0u

    /**
     * With an unbounded LinkedBlockingQueue, ThreadPoolExecutor never grows past its 2 core
     * threads. Command tasks wait here for replies, and the raw writes they queue from
     * sendMsgBlocking also run here, on the other core thread.
     */
    val writequeue: ThreadPoolExecutor = ThreadPoolExecutor(
        2, 10,
        15L, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>()
    )

    /**
     * Same thread-pool setup as writequeue. DownloadFile uses it as the coroutine dispatcher for
     * the block loop.
     */
    val downloadQueue: ThreadPoolExecutor = ThreadPoolExecutor(
        2, 10,
        15L, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>()
    )

    // Download Status -------------------------------------------------------
    private var downloadIndex = 0
    /**
     * Tells processCDC2 which keyValues slot a key-value reply belongs to. It must be set before
     * the request is sent.
     */
    private var lastKeyRequested = VEXDataKeys.BRAIN_NAME

    private var downloadCompleteSent = false
    private var downloadStatus = cdcDownloadStatus.Success

    private var downloadData = ubyteArrayOf()
    /**
     * Replaced at the start of each download by the aligned chunk size; 144 is only the initial
     * value.
     */
    private var downloadChunkSize = 144
    /**
     * Holds 100 at the start of each download and 0 after an error. It is sent with every progress
     * update.
     */
    private var downloadRadioQuality: Byte = 100

    fun setRXDropPacketRate(pktCount: Int) {
    }

    fun setTXDropPacketRate(pktCount: Int) {
    }

    /**
     * Every delegate callback runs on this pool, off the BLE, USB and command threads. With two
     * core threads and an unbounded queue, two callbacks can run at the same time, and the order
     * between them is not fixed.
     */
    val scopePool: ThreadPoolExecutor = ThreadPoolExecutor(
        2, 10,
        15L, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>()
    )

    /**
     * These four are written by Start. The USB state callback reuses the three start settings when
     * it restarts. Until Start is called they hold an empty name and false flags.
     */
    private var deviceStartName = "";
    private var useAdminConnection:Boolean = false
    private var useUserConnection:Boolean = false
    private var useUSBComms:Boolean = false
    private var activity: Activity = activity
    /**
     * Holds one slot, created with an empty string. processCDC2 writes key-value replies at
     * lastKeyRequested.ordinal.
     */
    var keyValues = arrayOf<String?>("");

    /**
     * The init block runs after every property initializer above it, so the managers receive a
     * fully set-up object as their delegate.
     */
    init {
        bleManager = VEXBLEDeviceManager(activity, this)
        usbManager = VEXUSBDeviceManager(activity, this)
    }

    /**
     * The MTU value comes from the BLE manager, whichever transport is in use.
     */
    fun getMTUSize(): Int {
        return (bleManager.MTU_SIZE)
    }

    ///////////////////////
    // Messages Management
    private fun sendRequestCDC2Cmd(
        msg: Message,
        retryCount: Int,
        messageTimeoutMS: Long = 1000
    ): cdcMessageStatus? {
        // When the link is down nothing is sent and ErrorLinkFailed is returned. The download loop
        // treats that status as a lost link.
        if (!isAdminConnected()) { return(cdcMessageStatus.ErrorLinkFailed) }

        var reTryCount = 0

        var received = false
        var rsp: cdcMessageStatus? = cdcMessageStatus.ErrorFailedToSend
        // Only ErrorTimeout is retried, and retryCount is the total number of attempts. Example
        // with 2: the first timeout gives a count of 1 and the loop tries again; the second gives
        // 2 and it stops with ErrorTimeout. Each attempt can write the message twice, so the
        // default timeout can wait up to 2 × (500 + 1000) = 3000 ms.
        while (!received) {
            rsp = sendMsgBlocking(msg.data, messageTimeoutMS)

            if (rsp == cdcMessageStatus.AckRx) {
                received = true
            } else if (rsp == cdcMessageStatus.ErrorTimeout) {
                reTryCount++
                if (reTryCount >= retryCount) {
                    break
                }
            } else {
                // Any other status, such as ErrorBusy, a NACK or a link error, ends the loop at
                // once and is returned to the caller.
                break // Some reason to stop re-trying like disconnect
            }
        }

        return(rsp)
    }

    private fun sendMsgBlocking(
        message: UByteArray,
        messageTimeoutMS: Long = 1000
    ): cdcMessageStatus? {
        var rsp: cdcMessageStatus? = cdcMessageStatus.ErrorTimeout
        // The check and the claim are one step, so two senders can't both pass the check.
        synchronized(this) {
            if (replySem != null) {
                Log.e(TAG, "ERROR: Cannot send message while another message is pending.")
                return cdcMessageStatus.ErrorBusy
            }

            replySem = Semaphore(0)
        }
        // Cleared after the slot is claimed and before the write is queued, so the value read
        // later comes from a reply that arrived during this send.
        ackValue = 0

        // The write is done on writequeue rather than on this thread, while this thread goes on to
        // wait on the semaphore.
        writequeue.execute {
            if (useUSBComms) {
                usbManager.writeSerial(vexEndpoint.adminWrite, message)
            } else {
                bleManager.Write(
                    VEX_WriteCharacteristic.AdminRX,
                    message,
                    true
                )
            }
        }

        // Wait this long for a reply before sending the message once more
        val resendInterval = 500L
        Log.d(TAG, "---------CHECKING TIMOUT------------------")
        // Waits 500 ms first. On timeout the same bytes are written again and a second wait of
        // messageTimeoutMS follows, so a send can block for 500 + messageTimeoutMS (1500 ms by
        // default).
        if (replySem?.tryAcquire(resendInterval, TimeUnit.MILLISECONDS) == false) {
            Log.w(TAG, "---------MESSAGE TIMOUT, RETRY------------------")
            writequeue.execute {
                if (useUSBComms) {
                    usbManager.writeSerial(vexEndpoint.adminWrite, message)
                } else {
                    bleManager.Write(
                        VEX_WriteCharacteristic.AdminRX,
                        message,
                        true
                    )
                }
            }
            if (replySem?.tryAcquire(messageTimeoutMS, TimeUnit.MILLISECONDS) == false) {
                Log.w(TAG, "---------MESSAGE TIMOUT, KILLED------------------")
                rsp = cdcMessageStatus.ErrorTimeout
            } else {
                Log.d(TAG, "ACKVAL: " + ackValue.toUByte().toString() + " ")
                // cdcMessageStatusReturn maps the byte that processCMD or processCDC2 returned
                // into a status.
                rsp = cdcMessageStatusReturn(ackValue)
            }
        } else {
            Log.d(TAG, "ACKVAL: " + ackValue.toUByte().toString() + " ")
            rsp = cdcMessageStatusReturn(ackValue)
        }

        // Frees the single pending slot. A reply that arrives after this point finds replySem null
        // and releases nothing, and the next send clears its ackValue.
        replySem = null
        return (rsp)
    }

    /**
     * The progress value is fixed when this is called. downloadRadioQuality is read when the
     * pooled task runs.
     */
    private fun sendDownloadProgress(prog: UByte) {
        Log.d(TAG, "sendDownloadProgress: " + prog.toString() + " ")
        scopePool.execute {
            delegate?.didUpdateDownload(self, prog, downloadRadioQuality.toUByte())
        }

    }

    /**
     * downloadStatus is read when the pooled task runs, not when it is posted.
     */
    private fun sendDownloadCompleteWithStatus() {
        Log.d(TAG, "sendDownloadCompleteWithStatus: " + downloadStatus + " ")
        scopePool.execute {
            delegate?.didCompleteDownload(self, downloadStatus)
        }

    }
    ////////////////////
    // Callbacks
    override fun didDiscoverDevice(deviceMgr: VEXBLEDeviceManager?, device: vexDevice?) {
        // Callbacks from the BLE manager are forwarded through scopePool, so the delegate's work
        // does not run on the manager's calling thread.
        scopePool.execute {
            delegate?.didDiscoverDevice(self, device)
        }


    }


    override fun didUpdateState(deviceMgr: VEXBLEDeviceManager?, state: vexConnectionState?) {
        //did Update State and pass in the new state
        scopePool.execute {
            // The delegate is unwrapped with !! here and in several other forwards below, so these
            // callbacks expect a delegate to be set.
            delegate!!.didUpdateState(self, state)
        }

    }

    /**
     * On detach, the restart finds no USB device attached and starts BLE. On attach, the restart
     * happens only if the USB manager confirms the device, and then Start picks USB. Both restarts
     * use the settings saved by the last Start.
     */
    override fun didUpdateState(deviceMgr: VEXUSBDeviceManager, state: usbConnectionState) {
        if (state == usbConnectionState.Detached) {
            Stop()
            Start(deviceStartName, useAdminConnection, useUserConnection)
        }
        if (state == usbConnectionState.Attached) {
            if(usbManager.isUSBAttached()) {
                Stop()
                Start(deviceStartName, useAdminConnection, useUserConnection)
            }
        }

        // The delegate hears of the USB state after any restart has been started.
        scopePool.execute {
            delegate!!.didUpdateState(self, state)
        }
    }
    override fun didUpdateRssi(deviceMgr: VEXBLEDeviceManager?, rssi: Byte) {

        scopePool.execute {
            delegate!!.didUpdateRssi(self, rssi)
        }
    }

    override fun didUpdateDataConnected(
        deviceMgr: VEXBLEDeviceManager?,
        state: VEX_DataConnectionState
    ) {
        scopePool.execute {
            delegate!!.didUpdateDataConnected(self, state)
        }

        // Once the data link comes up, an MTU increase is requested, and then this callback thread
        // is blocked for 400 ms before returning.
        requestMTU()
        sleepWait(400)
    }

    override fun didUpdateJSConnected(deviceMgr: VEXBLEDeviceManager?, state: VEX_JSConnectionState) {
        scopePool.execute {
            delegate!!.didUpdateJSConnected(self, state)
        }

    }

    override fun didReadlock(deviceMgr: VEXBLEDeviceManager?, data: UByteArray?) {
        scopePool.execute {
            delegate!!.didReadlock(self, data)
        }

    }

    /**
     * Builds a hex dump for the console; for example, bytes 0xAA 0x55 become "Recv Data: AA55".
     */
    override fun didRXAdmin(deviceMgr: VEXBLEDeviceManager?, data: UByteArray?) {
        var temp = ""
        for (b in data!!) {
            val s = String.format("%02X", b.toInt() and 0xff)
            temp += s
        }
        temp = "Recv Data: $temp"
        val tempString = temp
        scopePool.execute {
            delegate?.ConsoleOutput(self, tempString)
        }

        // A nonzero result means a frame finished inside this buffer, so a waiting sender is
        // woken. Partial frames return 0 and leave the sender waiting.
        ackValue = parseMessage(data.toByteArray())
        if (ackValue != 0.toByte()) {
            if (replySem != null) {
                replySem?.release()
            }
        }
    }

    override fun didTXAdmin(deviceMgr: VEXBLEDeviceManager?, data: UByteArray?) {
        scopePool.execute {
            // Unlike the receive paths, the sent bytes are passed through toString and not
            // formatted as hex.
            delegate!!.ConsoleOutput(self, data.toString())
        }

    }

    override fun didRXUser(deviceMgr: VEXBLEDeviceManager?, data: UByteArray?) {
        scopePool.execute {
            delegate!!.didRXUser(self, data)
        }

    }

    /**
     * USB admin data is always logged, but it is parsed only while USB comms are selected, so it
     * cannot change the parser state shared with the BLE path.
     */
    override fun didReadAdmin(deviceMgr: VEXUSBDeviceManager, data: UByteArray) {
        var temp = ""
        for (b in data) {
            val s = String.format("%02X", b.toInt() and 0xff)
            temp += s
        }
        temp = "Recv Data: $temp"
        val tempString = temp
        scopePool.execute {
            delegate?.ConsoleOutput(self, tempString)
        }

        if(useUSBComms) {
            ackValue = parseMessage(data.toByteArray())
            if (ackValue != 0.toByte()) {
                if (replySem != null) {
                    replySem?.release()
                }
            }
        }
    }

    override fun didReadUser(deviceMgr: VEXUSBDeviceManager, data: UByteArray) {
    }

    /**
     * Frame parser; its state persists across calls, so frames may span buffers. State 0 waits for
     * 0xAA. State 1 checks the second header byte. State 2 takes the command byte, and 0x56
     * selects the CDC2 path. The simple path reads a 1-byte length (state 3) and then the payload
     * (state 4). The CDC2 path reads a 1- or 2-byte length (states 10 and 11), then the extended
     * command ID (12), then the rest of the payload (13).
     */
    fun parseMessage(buf: ByteArray): Byte {
        var ack: Byte = 0
        var rsp: Byte = 0
        if (buf.isNotEmpty()) {
            for (i in buf.indices) {
                Log.d(
                    TAG,
                    "BLE: RX Admin: Data: " + buf[i].toUByte()
                        .toString() + " State: " + rxState + " BTF: " + bytesToFollow
                )
                when (rxState) {
                    0 -> {
                        // A frame can start only at 0xAA; any other byte is dropped while idle.
                        // The buffer is reset here so each frame is collected from its own start.
                        if (buf[i] == 0xAA.toByte()) {
                            cdcDataIn = byteArrayOf()
                            cdcDataIn = cdcDataIn + buf[i]
                            rxState = 1
                        }
                    }
                    1 -> {
                        rxState = 0
                        // The second byte must lie in the range from 0x55 to 0x55 plus the last
                        // cdc_entryPoint ordinal. If it does not, the parser returns to idle, and
                        // this byte is not checked again as a possible 0xAA start.
                        if ((buf[i].toInt() and 0xff) >= 0x55 && (buf[i].toInt() and 0xff) <= (0x55 + cdc_entryPoint.CDC_ENTRY_END.ordinal)) {
                            cdcDataIn = cdcDataIn + buf[i]
                            rxState = 2
                        }
                    }
                    2 -> {
                        activeCommand = buf[i].toUByte()
                        cdcDataIn = cdcDataIn + buf[i]
                        rxState = if (buf[i] == 0x56.toByte()) { // is USER CDC
                            10
                        } else {
                            3
                        }
                    }
                    3 -> {
                        // A zero length sends the parser back to idle without calling processCMD,
                        // so a frame with an empty payload produces no result.
                        bytesToFollow = buf[i].toUByte().toInt()
                        rxState = 0 // now we have packet length, process it
                        if (bytesToFollow > 0) {
                            cdcDataIn = cdcDataIn + buf[i]
                            rxState = 4
                        }
                    }
                    4 -> {
                        cdcDataIn = cdcDataIn + buf[i]
                        bytesToFollow--
                        if (bytesToFollow == 0) {
                            rsp = processCMD()
                            rxState = 0
                        }
                    }
                    10 -> {
                        rxState = 0
                        cdcDataIn = cdcDataIn + buf[i]
                        // When the high bit is set, the low 7 bits form the top of a 15-bit length
                        // and the next byte adds the rest. Example: 0x81 then 0x04 gives (1 shl 8)
                        // + 4 = 260 bytes. A single byte such as 0x10 gives 16.
                        if (buf[i].toUByte().toInt() and 0x80 != 0) { // present next byte also
                            bytesToFollow = (buf[i].toInt() and 0x7F) shl 8
                            rxState = 11
                        } else {
                            bytesToFollow = buf[i].toUByte().toInt()
                            if (bytesToFollow > 0) {
                                rxState = 12
                            }
                        }
                    }
                    11 -> {
                        rxState = 0
                        // second byte as well
                        cdcDataIn = cdcDataIn + buf[i]
                        bytesToFollow = bytesToFollow + buf[i].toUByte().toInt()
                        if (bytesToFollow > 0) {
                            rxState = 12
                        }
                    }
                    12 -> {
                        cdcDataIn = cdcDataIn + buf[i]
                        // The first payload byte is the extended command ID. It counts toward the
                        // length, which is why bytesToFollow is decremented here.
                        cdc2EMID = buf[i].toUByte()
                        bytesToFollow--
                        rxState = 13
                    }
                    13 -> {
                        cdcDataIn = cdcDataIn + buf[i]
                        bytesToFollow--
                        if (bytesToFollow == 0) {
                            rsp = processCDC2() // Now that we have a message
                            rxState = 0
                        }
                    }
                    else -> {
                        // Reached only if rxState holds a value that none of the branches above
                        // handles. The parser logs the byte and goes back to idle.
                        Log.e(
                            TAG,
                            "CDC parse data lost sync: " + String.format(
                                "%02X ",
                                buf[i].toInt() and 0xff
                            ) + " State: " + rxState
                        )
                        rxState = 0
                    }
                }
            }
            // Stays 0 unless a frame finished inside this buffer. If several finished, the result
            // of the last one is returned.
            ack = rsp
        }

        return (ack)
    }

    /**
     * Decodes simple (non-CDC2) replies, mostly for the log; only SYSTEM_VERSION updates state.
     * Every branch ends with the same CDC2_ACK return, so a waiting sender sees that constant for
     * any simple frame.
     */
    private fun processCMD(): Byte {
        var msgStr = ""

        if (activeCommand == VEX_CDC.TYPES.ACK.cmd) {
            // Index 4 is the first payload byte, after the 0xAA, second header, command and length
            // bytes.
            msgStr += "vexcdc: General ACK with status " + CDCUtils.hex2(
                cdcDataIn[4].toUByte()
            )
        } else if (activeCommand == VEX_CDC.TYPES.QUERY1.cmd) {
            msgStr += decodeQuery1String(cdcDataIn)
        } else if (activeCommand == VEX_CDC.TYPES.SYSTEM_VERSION.cmd) {
            msgStr += decodeSystemVersionString(cdcDataIn)
            // Needs the 4 header bytes plus 7 payload bytes. Bytes 4 to 10 hold Major, Minor,
            // Build, Hardware, Beta, ProductID and Flags.
            if (cdcDataIn.size >= 11) {
                lastSysVersion = vexSystemVersion()
                lastSysVersion!!.Major = cdcDataIn[4].toUByte()
                lastSysVersion!!.Minor = cdcDataIn[5].toUByte()
                lastSysVersion!!.Build = cdcDataIn[6].toUByte()
                lastSysVersion!!.Hardware = cdcDataIn[7].toUByte()
                lastSysVersion!!.Beta = cdcDataIn[8].toUByte()
                lastSysVersion!!.ProductID = cdcDataIn[9].toUByte()
                lastSysVersion!!.Flags = cdcDataIn[10].toUByte()
            }
        } else if (activeCommand == VEX_CDC.TYPES.USER_CDC.cmd) { // user data, so pass up or deal with data
            msgStr += "vexcdc: cdc2 reply"
        } else {
            msgStr += "vexcdc: unknown reply"
        }

        Log.d(
            TAG,
            "Process Simple CDC msg. ActiveCMD: " + String.format(
                "%02X",
                activeCommand.toInt() and 0xff
            ) + "  Msg: " + msgStr
        )
        return (VEX_CDC.CDC2_ACK_TYPES.CDC2_ACK)
    }

    /**
     * Reads pairs at 4/5, 6/7 and 10/11 and skips bytes 8 and 9, so the frame needs at least 12
     * bytes.
     */
    private fun decodeQuery1String(msg: ByteArray): String {
        // Assamble the actual values of the Active firmware
        var msgStr = "query1:\n"
        msgStr += "  Joystick " + CDCUtils.dec2(msg[4].toUByte().toUInt()) + "." + CDCUtils.dec2(msg[5].toUByte().toUInt()) + "\n"
        msgStr += "  Brain    " + CDCUtils.dec2(msg[6].toUByte().toUInt()) + "." + CDCUtils.dec2(msg[7].toUByte().toUInt()) + "\n"
        msgStr += "  Bootload " + CDCUtils.dec2(msg[10].toUByte().toUInt()) + "." + CDCUtils.dec2(msg[11].toUByte().toUInt()) + "\n"
        return (msgStr)
    }

    private fun decodeSystemVersionString(msg: ByteArray): String {
        var msgStr = "system version:\n"
        // Get the actual values of the Active firmware
        msgStr += " Version  " + CDCUtils.dec2(msg[4].toUByte().toUInt()) + "." + CDCUtils.dec2(msg[5].toUByte().toUInt()) + "." + CDCUtils.dec2(msg[6].toUByte().toUInt()) + "b" +
                CDCUtils.dec2(msg[8].toUByte().toUInt()) + "\n"
        // A hardware byte of 0x01 is shown as V1; any other value is shown as V2.
        msgStr += "  Hardware " + (if (msg[7] == 0x01.toByte()) "V1" else "V2") + "\n"
        return (msgStr)
    }

    ///////////////////////////////////////////////////////////////////////////
    // Process any Incuming messages from the Data RX

    private fun processCDC2(): Byte {
        // Branches on the extended command ID. The byte returned becomes ackValue for the waiting
        // sender. Branches that set nothing keep CDC2_ACK. File-transfer replies go to the active
        // download manager. A FILE_EXIT reply with no download running returns the status byte at
        // index 5, which is the case for EraseFile's exit message.
        var ack: Byte = VEX_CDC.CDC2_ACK_TYPES.CDC2_ACK

        val activeCMD = String.format("%02X", activeCommand.toInt() and 0xff)
        val emID = String.format("%02X", cdc2EMID.toInt() and 0xff)
        val fileExit = String.format("%02X", VEX_CDC.ECMDS.FILE_EXIT.cmd.toInt() and 0xff)

        Log.d(TAG,"Process CDC2 msg. ActiveCMD: $activeCMD  EM ID: $emID $fileExit")

        // Sys status
        if (cdc2EMID == VEX_CDC.ECMDS.SYS_STATUS.cmd) {
            // A new status object replaces the old one on every SYS_STATUS reply. Its fields are
            // filled only when the frame has at least 15 bytes; otherwise they keep their
            // defaults. The status byte is not used, so the reply counts as CDC2_ACK.
            lastSysStatus = vexSystemStatus()
            if (cdcDataIn.size >= 15) {
                // The flags are taken from bytes 6 to 8, with a zero added as the fourth byte.
                // Bytes 9 to 12 are screen, battery, radio quality and active slot.
                lastSysStatus!!.SystemFlags = CDCUtils.byteToUInt32(byteArrayOf(cdcDataIn[6], cdcDataIn[7], cdcDataIn[8],0).toUByteArray())
                lastSysStatus!!.CurrentScreen = cdcDataIn[9].toUByte()
                lastSysStatus!!.BatteryLevel = cdcDataIn[10].toUByte()
                lastSysStatus!!.RadioQuality = cdcDataIn[11].toUByte()
                lastSysStatus!!.ActiveSlot = cdcDataIn[12].toUByte()
                Log.d(
                    TAG,
                    "New Sys Status Flats: " + String.format("%03X", lastSysStatus!!.SystemFlags.toInt()) + "  Screen: " + lastSysStatus!!.CurrentScreen.toString() +
                            " Batt: " + lastSysStatus!!.BatteryLevel.toString() + " Radio: " + lastSysStatus!!.RadioQuality.toString() +
                            " Slot: " + lastSysStatus!!.ActiveSlot.toString()
                )
            }

            // LOAD KEY VALUE
        } else if (cdc2EMID == VEX_CDC.ECMDS.KEYVALUE_LOAD.cmd) {
            // The value length is the length byte minus 4, never below 0. The value starts at
            // index 6 and is cut off at the end of the buffer. Example: a length byte of 12 gives
            // 8 bytes, indices 6 to 13, decoded as UTF-8. A length byte of 4 or less gives "".
            var length = (cdcDataIn[3].toUByte().toInt() - 4).coerceAtLeast(0)
            val keyEnd = minOf(6 + length, cdcDataIn.size)
            var keyByte = if (keyEnd > 6) cdcDataIn.sliceArray(6 until keyEnd) else byteArrayOf()
            keyValues[lastKeyRequested.ordinal] = keyByte.copyOf(keyByte.size ).toString(Charsets.UTF_8)

            Log.d(TAG,"Got Key: " + lastKeyRequested.ordinal.toString() + "  Value: " + (keyValues[lastKeyRequested.ordinal] ?: "Nope") + " ")

        } else if (cdc2EMID == VEX_CDC.ECMDS.KEYVALUE_SAVE.cmd) {
            // Nothing to decode for a key save reply

        } else if (cdc2EMID == VEX_CDC.ECMDS.FILE_WRITE.cmd) {
            // With no download running, the null falls through to -1, which is still nonzero and
            // so wakes a waiting sender.
            ack = downloadManager?.download_FileWriteResponse(cdcDataIn.toUByteArray())?.toByte()
                ?: -1
        } else if (cdc2EMID == VEX_CDC.ECMDS.FILE_INIT.cmd) {
            ack = downloadManager?.download_FileInitResponse(cdcDataIn.toUByteArray())?.toByte()
                ?: -1
        } else if (cdc2EMID == VEX_CDC.ECMDS.FILE_EXIT.cmd) {
            // file transfer - transfer is complete
            ack = downloadManager?.download_FileCompleteResponse(cdcDataIn.toUByteArray())?.toByte()
                ?: return (cdcDataIn[5])

        } else if (cdc2EMID == VEX_CDC.ECMDS.FILE_LINK.cmd) {
            // Link-file replies follow the same rule: the download manager's result, or -1 when no
            // download is active.
            ack = downloadManager?.download_LinkFileResponse(cdcDataIn.toUByteArray())?.toByte()
                ?: -1
        } else if (cdc2EMID == VEX_CDC.ECMDS.FILE_ERASE.cmd) {
            // An erase reply returns its status byte at index 5 directly.
            return(cdcDataIn[5])

        } else if (cdc2EMID == VEX_CDC.ECMDS.FILE_DIR.cmd) {

            // The status byte is at index 5; the file count in bytes 6 and 7 is read only when
            // that status is an ACK.
            ack = cdcDataIn[5]
            if (ack == VEX_CDC.CDC2_ACK_TYPES.CDC2_ACK) {

                fileEntryCount = CDCUtils.byteToUInt16(cdcDataIn.copyOfRange(6,8).toUByteArray())

                Log.d(TAG,"Get Dir File Count: " + fileEntryCount.toString() + ".")

            } else {
                Log.e(TAG,"ERROR trying to get directory count. AckVal: " + ack.toUByte().toString())
            }
        } else if (cdc2EMID == VEX_CDC.ECMDS.FILE_DIR_ENTRY.cmd
            || cdc2EMID == VEX_CDC.ECMDS.FILE_GET_INFO.cmd) {
            // Directory-entry and file-info replies share one decoder. currentFileEntry is
            // replaced whatever the status byte says, which is why both callers check the ack and
            // the entry.
            ack = cdcDataIn[5]

            currentFileEntry = CDCMessageUtils.decodeFileEntryReply(cdcDataIn.toUByteArray())

        }
        return ack
    }

    /**
     * The InterruptedException is logged and swallowed. Thread.sleep clears the thread's interrupt
     * flag when it throws, and the flag is not set again here.
     */
    private fun sleepWait(milliSeconds:Int): Unit {
        try {
            Thread.sleep(milliSeconds.toLong())
        } catch (e: InterruptedException) {
            Log.d(TAG,"Interrupted while in sleepWait !")
        }
    }

}
