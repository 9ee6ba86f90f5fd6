/*
 * Serializable record of one file's directory details: its slot index, size, load address, CRC,
 * type, timestamp, version and name.
 */
package com.ixtenex.vexRobotLink

import java.io.Serializable

class vexFileEntry : Serializable {
    var index: UByte = 0u
    var size: UInt = 0u
    var loadAddress: UInt = 0u
    var fileCRC: UInt = 0u
    var fileType: String? = null
    var timeStamp: UInt = 0u
    var version: UInt = 0u
    var name: String? = null

    /**
     * Copies each argument unchanged into the matching property, with no checks, so null strings
     * and zero values are stored exactly as given.
     */
    constructor(
        index: UByte,
        size: UInt,
        loadAddress: UInt,
        fileCRC: UInt,
        fileType: String?,
        timeStamp: UInt,
        version: UInt,
        name: String?
    ) {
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
