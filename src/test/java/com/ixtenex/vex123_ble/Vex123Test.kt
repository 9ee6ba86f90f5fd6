/*
 * Exercises each part of the 123 library on its own: script lines to 32-bit command words and back
 * to text, an Intel HEX firmware image into identify data and numbered blocks, version ordering in
 * both firmware version classes, and BLE advertising for keep-awake and locate. Each test builds
 * its subject directly, and Robolectric only supplies the Bluetooth adapter and advertiser.
 */
package com.ixtenex.vex123_ble

import android.bluetooth.BluetoothAdapter
import com.ixtenex.vexRobotLink.vexProductTypes
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The 123 library has no caller in the app, so each part is driven through its own class. */
@RunWith(RobolectricTestRunner::class)
class Vex123Test {
    @Test
    fun scriptLinesBecomeCommandWordsAndReadBack() {
        // Maps each line to its command word and the text that word reads back as. For example,
        // DRIVE_FOR 200 50 packs 02, then 200 as C8 00, then 50 as 32, giving 0x3200C802.
        // Lowercase verbs are accepted, and the speed 500 packs as 0x64, which reads back as 100.
        val lines = mapOf(
            "DRIVE_FOR 200 50" to (0x3200C802u to "Drive For 200 mm, 50 mmps"),
            "drive_for -100 500" to (0x64FF9C02u to "Drive For -100 mm, 100 mmps"),
            "TURN_FOR 90 50" to (0x32005A12u to "Turn For 90 degs, 100 mmps"),
            "WAIT 1500" to (0x0005DC61u to "Delay: 1500 (ms)"),
            "PLAY_MIDI 60" to (0x023C0041u to "Play Sound: Tone: 2 MIDI: 60 Voice: 0"),
            "PLAY_TONE 5" to (0x01050041u to "Play Sound: Tone: 1 MIDI: 5 Voice: 0"),
            "SET_RGB 255 0 16" to (0x1000FF51u to "LED Color: Red: 255 Green: 0 Blue: 16"),
            "GOTO 3" to (0x0390u to "Unknown"),
        )
        // The line is the assertion message, so a failure names the line that broke.
        for ((line, expected) in lines) {
            val cmd = VEXProgrammerUtils.scriptLineToCommand(line)
            assertEquals(line, expected.first, cmd)
            assertEquals(line, expected.second, VEXProgrammerUtils.byteCommandToString(cmd))
        }
        // 255 reads back as no command at all, unlike GOTO's word, which reads back as Unknown.
        assertEquals("No Command", VEXProgrammerUtils.byteCommandToString(255u))
        // An unknown verb and a missing argument both give 0 instead of throwing.
        assertEquals(0u, VEXProgrammerUtils.scriptLineToCommand("JUMP 3"))
        assertEquals(0u, VEXProgrammerUtils.scriptLineToCommand("DRIVE_FOR"))
        // These numbers throw NumberFormatException instead of giving 0.
        assertThrows(NumberFormatException::class.java) { VEXProgrammerUtils.scriptLineToCommand("ACT 300") }
        assertThrows(NumberFormatException::class.java) { VEXProgrammerUtils.scriptLineToCommand("DRIVE_FOR 200 -5") }
    }

    private val hex = listOf(
        ":020000040001F9",
        ":14100000000102030405060708090A0B0C0D0E0F101101132F",
        ":0C102000A0A1A2A3A4A5A6A7A8A9AAAB02",
        ":00000001FF",
    )

    private fun bytes(vararg b: Int) = UByteArray(b.size) { b[it].toUByte() }

    @Test
    fun intelHexGivesTheImageItsCrcIdentifyDataAndBlocks() {
        val image = FirmwareImage(hex.joinToString("\n"))
        assertTrue(image.AllGood)
        val first = (0..19).map { if (it == 18) 1 else it }.toIntArray()
        // Expected image: the 20 bytes of the first data record, with byte 18 as 1, then 12 bytes
        // of 0xFF filling the gap, then the second record's 12 bytes A0 to AB.
        val expected = bytes(*first) + UByteArray(12) { 0xFFu } + bytes(*(0xA0..0xAB).toList().toIntArray())
        assertArrayEquals(expected.toByteArray(), image.data.toByteArray())
        // The image type read from this file is the application type.
        assertEquals(FirmwareImage.ImgType.EFL_OAD_IMG_TYPE_APP, image.imgType)
        // CRC-16/XMODEM of bytes 4..43 is 0x1257; 11 words; start 0x11000 / 4 = 0x4400.
        assertArrayEquals(bytes(0x57, 0x12, 0xFF, 0xFF, 0, 0, 11, 0, 0x45, 0x45, 0x45, 0x45, 0x00, 0x44, 1, 0xFF).toByteArray(),
            image.imgIdentifyRequestData().toByteArray())
        // Each block is a four-byte little-endian block number followed by 16 image bytes, and
        // nextBlock returns null after block 1.
        assertArrayEquals((bytes(0, 0, 0, 0) + expected.sliceArray(0..15)).toByteArray(), image.nextBlock()!!.toByteArray())
        assertArrayEquals((bytes(1, 0, 0, 0) + expected.sliceArray(16..31)).toByteArray(), image.nextBlock()!!.toByteArray())
        assertNull(image.nextBlock())

        // Putting a different last record in place of the end record leaves AllGood false.
        assertFalse(FirmwareImage((hex.take(3) + ":00000006FA").joinToString("\n")).AllGood)
        // UInt16toBytes writes the low byte first, so 0x0102 becomes 02 01.
        assertArrayEquals(bytes(0x02, 0x01).toByteArray(), PuckUtils.UInt16toBytes(0x0102).toByteArray())
    }

    @Test
    fun aReleaseRanksAboveItsOwnBetas() {
        // Both versions share the first three fields; the release has 0 as its fourth field and
        // the beta has 4.
        val release = VEXFirmwareVersion(1u, 2u, 3u, 0u)
        val beta = VEXFirmwareVersion(1u, 2u, 3u, 4u)
        assertEquals(listOf(true, false, true, false), listOf(vexDevice.lessThan(beta, release), vexDevice.lessThan(release, beta),
            vexDevice.greaterThan(release, beta), vexDevice.greaterThan(beta, release)))
        val linkRelease = com.ixtenex.vexRobotLink.VEXFirmwareVersion(1u, 2u, 3u, 0u)
        val linkBeta = com.ixtenex.vexRobotLink.VEXFirmwareVersion(1u, 2u, 3u, 4u)
        // The robot-link class keeps lessThan and greaterThan on its companion, so the with block
        // brings them into scope.
        with(com.ixtenex.vexRobotLink.VEXFirmwareVersion) {
            assertEquals(listOf(true, false, true, false), listOf(lessThan(linkBeta, linkRelease), lessThan(linkRelease, linkBeta),
                greaterThan(linkRelease, linkBeta), greaterThan(linkBeta, linkRelease)))
        }
    }

    @Test
    fun keepAwakeAndLocateAdvertiseTheirUuidsUntilStopped() {
        // With the shadow adapter on, Peripheral can get the shadow advertiser, which records the
        // last data sent and how many advertisements are running.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val advertiser = shadowOf(adapter.bluetoothLeAdvertiser)
        val peripheral = Peripheral(adapter)
        // Each advertisement must carry exactly one service UUID, or single throws.
        fun advertised() = advertiser.lastAdvertisingData.serviceUuids.single().uuid
        // Each product type, Unknown included, has its own fixed keep-awake UUID.
        val awake = mapOf(
            vexProductTypes.VEX_123_Puck to "b01dface-0677-0041-9f48-555555555555",
            vexProductTypes.VEX_Coder to "b01dface-0677-0042-9f48-555555555555",
            vexProductTypes.Unknown to "b01dface-0677-00ff-9f48-555555555555",
            vexProductTypes.VEX_GO to "b01dface-0677-0031-9f48-555555555555",
        )
        // A new keep-awake start must change the advertised UUID without a stop in between.
        for ((product, uuid) in awake) {
            peripheral.startKeepAwake(product)
            assertEquals(UUID.fromString(uuid), advertised())
        }
        // The locate UUID is built from its arguments: 10 appears as 000a, and 0xCAFE1234 fills
        // the last eight hex digits.
        peripheral.startLocate(0xCAFE1234u, 10)
        assertEquals(UUID.fromString("b01dface-0677-0000-000a-5555cafe1234"), advertised())
        // The main looper is drained first, so the start callback has run before isBroadcasting is
        // read.
        ShadowLooper.idleMainLooper()
        assertTrue(peripheral.isBroadcasting())
        // Only one advertisement is running, so each new start replaced the one before it.
        assertEquals(1, advertiser.advertisementRequestCount)

        // After stop, nothing is broadcasting and no advertisement is left running.
        peripheral.stop()
        assertFalse(peripheral.isBroadcasting())
        assertEquals(0, advertiser.advertisementRequestCount)
    }
}
