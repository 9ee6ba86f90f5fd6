/*
 * Holds one file directory entry plus an ack byte. Its other fields match vexFileEntry, but this
 * class does not implement Serializable.
 */
package com.ixtenex.vexRobotLink

class vexcdc_fileDirectoryEntry {
    //Properties
    var ackValue: UByte = 0u //0-255
    var index: UByte = 0u

    var size: UInt = 0u
    var loadAddress: UInt =
        0u        //Address to load the file to
    var fileCRC: UInt = 0u
    var fileType: String? = null
    var timeStamp: UInt = 0u
    var version: UInt = 0u
    var name: String? = null

    //Constructor
    constructor(
        ackValue: UByte,
        index: UByte,
        size: UInt,
        loadAddress: UInt,
        fileCRC: UInt,
        fileType: String?,
        timeStamp: UInt,
        version: UInt,
        name: String?
    ) {
        this.ackValue = ackValue
        this.index = index
        this.size = size
        this.loadAddress = loadAddress
        this.fileCRC = fileCRC
        this.fileType = fileType
        this.timeStamp = timeStamp
        this.version = version
        this.name = name
    }
}
