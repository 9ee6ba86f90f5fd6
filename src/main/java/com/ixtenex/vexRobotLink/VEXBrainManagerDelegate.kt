/*
 * Listener for VEXBrainManager events. It has the same discovery and link callbacks as the BLE
 * delegate, plus USB state, download progress and completion, and the results of brain queries and
 * commands. Query results pair a nullable payload with a cdcMessageStatus, so implementers should
 * read the status before touching the payload.
 */
package com.ixtenex.vexRobotLink

/**
 * Callbacks from VEXBrainManager, posted on its scopePool threads.
 */
interface VEXBrainManagerDelegate {
    fun didDiscoverDevice(deviceMgr: VEXBrainManager?, devDetail: vexDevice?)
    fun didUpdateState(deviceMgr: VEXBrainManager?, state: vexConnectionState?)
    /**
     * Overloads didUpdateState by parameter type, so a bare null literal as the state would be
     * ambiguous; callers must pass a typed value.
     */
    fun didUpdateState(deviceMgr: VEXBrainManager?, state: usbConnectionState?)
    fun didUpdateDataConnected(deviceMgr: VEXBrainManager?, state: VEX_DataConnectionState)
    fun didUpdateRssi(deviceMgr: VEXBrainManager?, rssi: Byte)
    fun didReadlock(deviceMgr: VEXBrainManager?, data: UByteArray?)
    fun didRXUser(deviceMgr: VEXBrainManager?, data: UByteArray?)
    fun didUpdateJSConnected(deviceMgr: VEXBrainManager?, state: VEX_JSConnectionState)
    fun didUpdateDownload(deviceMgr: VEXBrainManager?, progress: UByte, quality: UByte)
    fun didCompleteDownload(deviceMgr: VEXBrainManager?, status: cdcDownloadStatus)
    fun didUpdateBotInfo(deviceMgr: VEXBrainManager?, botInfo: vexDeviceInfo?, status: cdcMessageStatus)
    fun didReadDirectory(deviceMgr: VEXBrainManager?, fileList: Array<vexFileEntry>?, status: cdcMessageStatus)
    fun didReadMetadata(deviceMgr: VEXBrainManager?, fileMetadata: vexFileEntry?, status: cdcMessageStatus)
    fun didReceiveCommand(deviceMgr: VEXBrainManager?, status: VEXCommandTypes, state: cdcMessageStatus)
    fun ConsoleOutput(deviceMgr: VEXBrainManager?, consoleOutput: String)
}
