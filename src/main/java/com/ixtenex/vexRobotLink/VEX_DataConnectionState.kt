package com.ixtenex.vexRobotLink

/**
 * Describes the status of a VEX VCS data channel.
 *
 * @param state internal state value of the VEX_DataConnectionState instance.
 *
 * The following table describes the state objects:
 *
 * | VEX_DataConnectionState  | Internal State | Description                        |
 * |--------------------------|----------------|------------------------------------|
 * | Off                      |      0         | Not connected                      |
 * | Scanning                 |      1         | Searching for connected devices    |
 * | Connecting               |      2         | Connection in progress.            |
 * | AdminConnected           |      4         | Admin Channel Connected            |
 * | UserConnected            |      8         | User Channel Connected             |
 * | BothConnected            |      12        | Both Channels Connected.           |
 *
 */
enum class VEX_DataConnectionState(val state: UByte) {
    Off             (0u),
    Scanning        (1u),
    Connecting      (2u),
    AdminConnected  (4u),
    UserConnected   (8u),
    /**
     * Values are bit flags: 12 is AdminConnected (4) OR UserConnected (8).
     */
    BothConnected   (12u);

    /**
     * This matches enum members, not bits, so a new state that includes a channel must be added to
     * both checks.
     */
    fun isAdminConnected() = when (this) {
        AdminConnected, BothConnected -> true
        else -> false
    }

    fun isUserConnected() = when (this) {
        UserConnected, BothConnected -> true
        else -> false
    }
}
