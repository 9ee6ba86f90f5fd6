/*
 * BRAIN_NAME is the only key, so keyValues needs just slot 0.
 */
package com.ixtenex.vexRobotLink

/**
 * Each key's ordinal is its slot in VEXBrainManager.keyValues; entry is the key the brain keeps
 * the value under.
 */
enum class VEXDataKeys(val entry: String) {
    BRAIN_NAME("robotname")
}
