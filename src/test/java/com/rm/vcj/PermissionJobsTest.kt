/*
 * Tests the bridge's permission, location and Bluetooth queries and its trips to system settings.
 * Permission answers are fed through the activity's own result dispatch, so the app's result
 * handling runs as on a device. Request code 121 is location, 122 Bluetooth, 890 and 891 the
 * location and Bluetooth settings screens. Answers are 1 for yes, -1 for no, -2 when a rationale
 * is due and -3 for an adapter without Bluetooth support.
 */
package com.rm.vcj

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.LocationManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

class PermissionJobsTest : AppTest() {
    @Before
    fun start() {
        launch()
    }

    /** Android's answer to the permission request the bridge just made, through the activity's result dispatch. */
    private fun answer(requestCode: Int, vararg results: Int) {
        // The latest request the activity made; its permission names go back with the results
        // given, which may be fewer or more than the names.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(requestCode, request.requestCode)
        // The names and results arrays, under the extras Android uses for a permission result.
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        // The who string @android:requestPermissions: marks the result as a permission answer, so
        // dispatchActivityResult routes it to the permission result handling rather than
        // onActivityResult.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "dispatchActivityResult",
            from(String::class.java, "@android:requestPermissions:"), from(Int::class.java, requestCode),
            from(Int::class.java, Activity.RESULT_OK), from(Intent::class.java, data), from(String::class.java, "permissions"))
    }

    @Test
    fun locationPermissionIsAskedForAndAnswered() {
        app.jsI.hasLocation("has")
        assertEquals("-1, null", awaitPromise("has"))
        app.jsI.requestLocation("granted")
        // Location needs both of its results granted: one denied gives -1, and a single result
        // where two names were asked for gives -1 as well.
        answer(121, PERMISSION_GRANTED, PERMISSION_GRANTED)
        app.jsI.requestLocation("denied")
        answer(121, PERMISSION_GRANTED, PERMISSION_DENIED)
        app.jsI.requestLocation("short")
        answer(121, PERMISSION_GRANTED)
        assertEquals("1, null", awaitPromise("granted"))
        assertEquals("-1, null", awaitPromise("denied"))
        assertEquals("-1, null", awaitPromise("short"))
    }

    @Test
    fun locationServiceIsReported() {
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLocationEnabled(true)
        app.jsI.isLocationOn("on")
        assertEquals("1, null", awaitPromise("on"))
        shadowOf(locationManager).setLocationEnabled(false)
        app.jsI.isLocationOn("off")
        assertEquals("-1, null", awaitPromise("off"))
    }

    @Test
    fun bluetoothPermissionCountsItsFirstThreeResults() {
        app.jsI.requestBluetooth("three")
        // Only the first three results count: in the second answer the third is denied and the
        // three grants after it change nothing, and two results are too few.
        answer(122, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED)
        app.jsI.requestBluetooth("scanDenied")
        answer(122, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED)
        app.jsI.requestBluetooth("short")
        answer(122, PERMISSION_GRANTED, PERMISSION_GRANTED)
        assertEquals("1, null", awaitPromise("three"))
        assertEquals("-1, null", awaitPromise("scanDenied"))
        assertEquals("-1, null", awaitPromise("short"))

        // Granting just CONNECT and SCAN makes hasBluetooth answer 1; no location grant is needed.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        app.jsI.hasBluetooth("has")
        assertEquals("1, null", awaitPromise("has"))
    }

    @Test
    fun aPendingRationaleAnswersMinusTwoWithoutAsking() {
        // With a rationale due for either group, the request answers -2 at once, and
        // lastRequestedPermission staying null shows no system request was made.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true)
        app.jsI.requestLocation("location")
        app.jsI.requestBluetooth("bluetooth")
        assertEquals("-2, null", awaitPromise("location"))
        assertEquals("-2, null", awaitPromise("bluetooth"))
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun bluetoothStateIsOnOffOrMissing() {
        // -1 while the adapter is off, 1 once it is on, and -3 when the adapter is marked as not
        // supporting Bluetooth, regardless of its on state.
        app.jsI.isBluetoothOn("off")
        assertEquals("-1, null", awaitPromise("off"))
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        app.jsI.isBluetoothOn("on")
        assertEquals("1, null", awaitPromise("on"))
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        app.jsI.isBluetoothOn("missing")
        assertEquals("-3, null", awaitPromise("missing"))
    }

    @Test
    fun settingsPromisesResolveTrueOnceOnReturn() {
        app.jsI.openLocationSettings("location")
        // Both settings screens are started for a result with their own codes; the app details
        // screen is started plainly.
        assertEquals(890, shadowOf(activity).nextStartedActivityForResult.requestCode)
        app.jsI.openBluetoothSettings("bluetooth")
        assertEquals(891, shadowOf(activity).nextStartedActivityForResult.requestCode)
        app.jsI.openPermissionsSettings("permissions")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // A full stop and restart, then a plain pause and resume: each settings promise has to
        // resolve across both returns.
        controller.pause().stop().restart().start().resume()
        controller.pause().resume()
        waitFor { promise("location") != null && promise("bluetooth") != null && promise("permissions") != null }
        for (id in listOf("location", "bluetooth", "permissions")) {
            // Filtering the resolve calls by each promise's quoted id checks for exactly one true
            // resolution, not one per return.
            assertEquals(listOf("\"$id\", true, null"), calls("nativeInterface.resolveNativePromise").filter { it.startsWith("\"$id\"") })
        }
    }
}
