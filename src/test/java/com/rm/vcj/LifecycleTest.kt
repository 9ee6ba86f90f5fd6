/*
 * Checks that a plain pause and resume tell the page nothing, while a stop and restart each send
 * one callback, in that order.
 */
package com.rm.vcj

import org.junit.Assert.assertEquals
import org.junit.Test

class LifecycleTest : AppTest() {
    @Test
    fun onlyAStopTellsThePageItWasSuspendedAndActiveAgain() {
        launch()
        controller.pause().resume()
        waitFor { true }
        assertEquals(0, calls("nativeInterface.onAppSuspended").size + calls("nativeInterface.onAppBecomeActive").size)

        controller.pause().stop()
        waitFor { calls("nativeInterface.onAppSuspended").size == 1 }
        controller.restart().start().resume()
        waitFor { calls("nativeInterface.onAppBecomeActive").size == 1 }
        // The first script naming onAppBecomeActive must come right after the first naming
        // onAppSuspended, with no script between them.
        assertEquals(page.scripts.indexOfFirst { "onAppSuspended" in it } + 1, page.scripts.indexOfFirst { "onAppBecomeActive" in it })
    }
}
