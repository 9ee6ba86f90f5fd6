/*
 * Holds a byte array together with an integer reply length, and both stay mutable.
 */
package com.ixtenex.vexRobotLink

@OptIn(ExperimentalUnsignedTypes::class)
class Message {
    var data: UByteArray
    var replyLength: Int

    constructor(dataArray: UByteArray, replyLength: Int) {
        this.data = dataArray
        this.replyLength = replyLength
    }
}
