/*
 * Fixed serial-port settings: 115200 baud, 8 data bits, 1 stop bit and parity code 0.
 */
package com.ixtenex.vexRobotLink

enum class vexPort(val info: Int) {
    baudRate(115_200),
    dataBits(8),
    stopBits(1),
    parity(0)
}
