/*
 * Declares an empty internal class with no members or behavior.
 */
package com.ixtenex.vexRobotLink

internal class VEXBrainManagerExternalSyntheticBackport0 {
}
