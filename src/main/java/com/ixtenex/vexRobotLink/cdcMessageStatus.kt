/*
 * Lists the outcomes of a CDC2 request and maps a reply's ack byte to one of them.
 * cdcMessageStatusReturn only ever yields AckRx or NackRX; it never produces the timeout, retry,
 * link, USB, send and busy values.
 */
package com.ixtenex.vexRobotLink

/**
 * Outcome of one CDC2 request: the brain's ack or nack, or why no reply was taken.
 */
enum class cdcMessageStatus {
    AckRx,
    NackRX,
    ErrorTimeout,
    ErrorMaxRetry,
    ErrorLinkFailed,
    ErrorUSBConnected,
    ErrorFailedToSend,
    ErrorBusy
}

/**
 * The CDC2 ack byte (0x76) is AckRx; any other reply byte is a nack.
 */
internal fun cdcMessageStatusReturn(ack: Byte): cdcMessageStatus =
    if (ack == VEX_CDC.CDC2_ACK_TYPES.CDC2_ACK) cdcMessageStatus.AckRx else cdcMessageStatus.NackRX
