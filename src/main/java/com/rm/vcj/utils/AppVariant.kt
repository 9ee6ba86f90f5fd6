/*
 * Derives a display name, a project file extension and a file name pattern from the build flavor,
 * which is read from BuildConfig.FLAVOR on every access.
 */
package com.rm.vcj.utils

import com.rm.vcj.BuildConfig

object AppVariant {

    const val GO = "go"
    const val IQ = "iq"
    const val V5 = "v5"
    const val VEX123 = "vex123"

    val flavor: String
        get() = BuildConfig.FLAVOR

    val name: String
        get() = if (BuildConfig.FLAVOR == VEX123) "123" else BuildConfig.FLAVOR.uppercase()

    val fileExtension: String
        get() {
            return when (BuildConfig.FLAVOR) {
                GO -> ".goblocks"
                IQ -> ".iqblocks"
                V5 -> ".v5blocks"
                VEX123 -> ".123blocks"

                else -> ".vexblocks"
            }
        }

    /**
     * Built from name, so flavor iq gives ".*\.iq.*", which matches "robot.iqblocks".
     */
    val fileRegex: String
        get() = ".*\\." + name.lowercase() + ".*"
}
