/*
 * Holds the fixed UUIDs of the brain's GATT characteristics, grouped as admin, user and lock
 * channels, so every caller compares against the same UUID objects. VEXBLEControllerTest puts
 * RXBrainUserChar into its GATT service, so that the controller's writes land on it.
 */
package com.ixtenex.vexRobotLink

import java.util.UUID

/**
 * GATT characteristics of a VEX brain. TX is brain to app, RX app to brain.
 */
object Device {
    val TXBrainAdminChar: UUID = UUID.fromString("08590f7e-db05-467e-8757-72f6faeb1306")
    val RXBrainAdminChar: UUID = UUID.fromString("08590f7e-db05-467e-8757-72f6faeb13f5")
    val TXBrainUserChar: UUID = UUID.fromString("08590f7e-db05-467e-8757-72f6faeb1316")
    val RXBrainUserChar: UUID = UUID.fromString("08590f7e-db05-467e-8757-72f6faeb1326")
    /**
     * Reads DE AD FA CE while the brain is locked.
     */
    val RXBrainLockChar: UUID = UUID.fromString("08590f7e-db05-467e-8757-72f6faeb13e5")
}
