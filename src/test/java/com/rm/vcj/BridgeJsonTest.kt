/*
 * Checks the JSON the page receives: unsigned numbers and a Bundle given to
 * resolveJSPromiseSuccess, the shared gson's lower-case names and unsigned handling for brain
 * status and version, and the build variant's constants.
 */
package com.rm.vcj

import androidx.core.os.bundleOf
import com.google.gson.JsonParser
import com.ixtenex.vexRobotLink.vexSystemStatus
import com.ixtenex.vexRobotLink.vexSystemVersion
import com.rm.vcj.utils.AppVariant
import com.rm.vcj.webapp.gson
import com.rm.vcj.webapp.resolveJSPromiseSuccess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BridgeJsonTest : AppTest() {
    @Test
    fun unsignedNumbersAndBundlesReachThePageAsJson() {
        launch()
        app.jsI.resolveJSPromiseSuccess("unsigned", listOf(255.toUByte(), 65535.toUShort(), 4294967295u, ULong.MAX_VALUE))
        app.jsI.resolveJSPromiseSuccess("bundle", bundleOf("size" to 12L, "name" to "slot_1.bin", "ok" to true))
        // ULong.MAX_VALUE, 18446744073709551615, does not fit a signed Long, so it is expected as
        // a quoted string, while the smaller unsigned values stay bare numbers.
        assertEquals("[255,65535,4294967295,\"18446744073709551615\"], null", awaitPromise("unsigned"))
        // A Bundle does not keep the order its keys were put in, so the object is compared after
        // parsing, not as text.
        val bundle = awaitPromise("bundle").removeSuffix(", null")
        assertEquals(JsonParser.parseString("{\"size\":12,\"name\":\"slot_1.bin\",\"ok\":true}"), JsonParser.parseString(bundle))
    }

    @Test
    fun brainStatusCrossesWithLowerCaseNamesAndUnsignedNumbers() {
        val status = vexSystemStatus().apply { BatteryLevel = 200u; SystemFlags = 0xFFFFFFFFu }
        val json = gson.toJsonTree(status).asJsonObject
        assertEquals(200, json["batteryLevel"].asInt)
        // 0xFFFFFFFF reads back as 4294967295, not -1, so systemFlags is written as unsigned.
        assertEquals(4294967295L, json["systemFlags"].asLong)

        val read = gson.fromJson("{\"major\":1,\"build\":201}", vexSystemVersion::class.java)
        assertEquals(1.toUByte(), read.Major)
        assertEquals(201.toUByte(), read.Build)
    }

    @Test
    fun theVariantFollowsTheBuildFlavor() {
        assertEquals("exp", AppVariant.flavor)
        assertEquals("EXP", AppVariant.name)
        assertEquals(".vexblocks", AppVariant.fileExtension)
        assertTrue("robot.exp".matches(Regex(AppVariant.fileRegex)))
    }
}
