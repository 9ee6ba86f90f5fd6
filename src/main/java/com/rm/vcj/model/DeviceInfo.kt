/*
 * Captures Android Build fields as defaults, turning null text into empty strings; the ChromeOS
 * flag has no default.
 */
package com.rm.vcj.model

import android.os.Build

data class DeviceInfo(
    val version: String = Build.VERSION.RELEASE ?: "",
    val sdk: Int = Build.VERSION.SDK_INT,
    val manufacturer: String = Build.MANUFACTURER ?: "",
    val model: String = Build.MODEL ?: "",
    val product: String = Build.PRODUCT ?: "",
    val id: String = Build.ID ?: "",
    val isChromeOS: Boolean,
)
