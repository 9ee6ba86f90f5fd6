/*
 * Lists the byte that identifies each kind of product, and fromValue maps a received byte back to
 * its constant.
 */
package com.ixtenex.vexRobotLink

enum class vexProductTypes(val type: UByte) {
    Unknown(0u),
    VEX_GO(0x31u),
    VEX_123_Puck(0x41u),
    VEX_Coder(0x42u),
    Pilot_Smart(0x4Au),
    Pilot(0x4Bu),
    Pilot_V2_Retail(0x4Cu),
    Pilot_V2_Retail_Smart(0x4Du),
    Pilot_V2_Edu(0x4Eu),
    V5_Brain(0x10u),
    V5_Controller(0x02u),
    IQ2_Brain(0x20u),
    IQ2_Controller(0x21u),
    EXP_Brain(0x60u),
    EXP_Controller(0x61u);

    companion object {
        /**
         * Matches on the exact byte, so 0x4D gives Pilot_V2_Retail_Smart, while an unlisted byte
         * such as 0x4F falls to Unknown, the same result as 0x00. The branches repeat each
         * constructor value, so adding a product means adding both, or its byte will decode as
         * Unknown.
         */
        fun fromValue(value: UByte): vexProductTypes {

            return when (value) {
                (0x00u).toUByte() -> Unknown
                (0x31u).toUByte() -> VEX_GO
                (0x41u).toUByte() -> VEX_123_Puck
                (0x42u).toUByte() -> VEX_Coder
                (0x4Au).toUByte() -> Pilot_Smart
                (0x4Bu).toUByte() -> Pilot
                (0x4Cu).toUByte() -> Pilot_V2_Retail
                (0x4Du).toUByte() -> Pilot_V2_Retail_Smart
                (0x4Eu).toUByte() -> Pilot_V2_Edu
                (0x10u).toUByte() -> V5_Brain
                (0x02u).toUByte() -> V5_Controller
                (0x20u).toUByte() -> IQ2_Brain
                (0x21u).toUByte() -> IQ2_Controller
                (0x60u).toUByte() -> EXP_Brain
                (0x61u).toUByte() -> EXP_Controller
                else -> Unknown
            }
        }
    }
}
