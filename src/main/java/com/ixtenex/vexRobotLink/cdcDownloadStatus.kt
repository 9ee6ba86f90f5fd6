/*
 * Final result of a download, handed to VEXBrainManagerDelegate.didCompleteDownload.
 */
package com.ixtenex.vexRobotLink

enum class cdcDownloadStatus {
    Success,
    FileError,
    ConnectionLost,
    downloadAborted
}
