/*
 * Names the admin read and write channels and the user read channel.
 */
package com.ixtenex.vexRobotLink

enum class vexEndpoint {
    adminRead,
    adminWrite,
    userRead
}
