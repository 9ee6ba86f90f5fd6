/*
 * Turns one text script line into a 32-bit command word for a robot program, and turns some
 * command words back into readable text. scriptLineToCommand splits a line on spaces and matches
 * the upper-cased keyword. It parses each argument with a range-checked signed or unsigned
 * conversion, then packs the ProgramCommands opcode into the low byte and the arguments into the
 * higher bytes. byteCommandToString reads the same byte positions back for a handful of opcodes.
 * The coder-card tables map card codes to display names, and neither function reads them. Both
 * functions keep no state between calls apart from reading the companion opcode constants.
 */
package com.ixtenex.vex123_ble

import android.util.Log

/**
 * Marks the class as using the opt-in unsigned types UByte and UInt, so code that uses its members
 * must opt in as well.
 */
@ExperimentalUnsignedTypes
class VEXProgrammerUtils {

    /**
     * Holds one single-entry HashMap per coder card, each keyed by the card's integer code and
     * giving its display name. This lets a caller name a card by constant, as in CARD_STOP[0x89].
     */
    class CoderCardsClass {
        companion object {
            /**
             * Each card code here is a plain Int key, not a ProgramCommands opcode. Nothing in
             * this class converts between the two kinds of value.
             */
            val CARD_TURN_RAND = hashMapOf(0xd3 to "Turn Random")
            val CARD_DRIVE_UNTIL_LINE = hashMapOf(0x97 to "Drive Until Line")
            val CARD_GOTO_START = hashMapOf(0xAD to "Go To Start")
            val CARD_WHEN_START_123 = hashMapOf(0x8C to "When Start 123")
            val CARD_PLAY_RAND = hashMapOf(0xC9 to "Play Random")
            val CARD_PLAY_CRASH = hashMapOf(0xE3 to "Play Crash")
            val CARD_PLAY_HONK = hashMapOf(0xC1 to "Play Honnk")
            val CARD_PLAY_DOORBELL = hashMapOf(0xD1 to "Play Doorbell")
            val CARD_WAIT_1 = hashMapOf(0x93 to "Wait 1 Second")
            val CARD_WAIT_2 = hashMapOf(0xB3 to "Wait 2 Seconds")
            val CARD_WAIT_4 = hashMapOf(0xF3 to "Wait 4 Seconds")
            val CARD_ACT_HAPPY = hashMapOf(0x9D to "Act Happy")
            val CARD_ACT_CRAZY = hashMapOf(0x83 to "Act Crazy")
            val CARD_ACT_SAD = hashMapOf(0x9B to "Act Sad")
            val CARD_END_IF = hashMapOf(0x9F to "End If")
            val CARD_IF_OBJECT = hashMapOf(0xA3 to "If Object")
            val CARD_IF_NO_OBJECT = hashMapOf(0xEB to "If No Object")
            val CARD_IF_RED = hashMapOf(0xA9 to "If Red Object")
            val CARD_IF_GREEN = hashMapOf(0x85 to "If Green Object")
            val CARD_IF_BLUE = hashMapOf(0x87 to "If Blue Object")
            val CARD_ELSE = hashMapOf(0x8D to "Else")
            val CARD_IF_BUTTON_RIGHT = hashMapOf(0xA5 to "If Button Right")
            val CARD_IF_BUTTON_LEFT = hashMapOf(0x8F to "If Button Left")
            val CARD_IF_BUTTON_UP = hashMapOf(0xB1 to "If Button Up")
            val CARD_IF_BUTTON_SOUND = hashMapOf(0xE1 to "If Button Sound")
            val CARD_IF_BRIGHT = hashMapOf(0xA7 to "If Bright")
            val CARD_IF_DARK = hashMapOf(0xE9 to "If Dark")
            val CARD_IF_CRASH = hashMapOf(0xF1 to "If Crash")
            /**
             * Card code 0x91 has the same value as the opcode CMD_END, and 0xB1 matches
             * CMD_SET_SENS_PROX. A bare number means different things depending on which table it
             * is looked up in.
             */
            val CARD_GLOW_PURPLE = hashMapOf(0x91  to "Glow Purple")
            val CARD_GLOW_GREEN = hashMapOf(0xA1 to "Glow Green")
            val CARD_GLOW_BLUE = hashMapOf(0xC3  to "Glow Blue")
            val CARD_GLOW_OFF = hashMapOf(0x95 to "Glow Off")
            val CARD_STOP = hashMapOf(0x89 to "Stop")
            val CARD_DRIVE_1 = hashMapOf(0x81 to "Drive 1")
            val CARD_DRIVE_2 = hashMapOf(0x8B to "Drive 2")
            val CARD_DRIVE_4 = hashMapOf(0x99 to "Drive 4")
            val CARD_DRIVE_UNTIL_OBJECT = hashMapOf(0xB9 to "Drive Until Object")
            val CARD_DRIVE_UNTIL_CRASH = hashMapOf(0xAB to "Drive Until Crash")
            val CARD_TURN_RIGHT = hashMapOf(0xBB to "Turn Right")
            val CARD_TURN_LEFT = hashMapOf(0xDB to "Turn Left")
            val CARD_TURN_AROUND = hashMapOf(0xAF to "Turn Around")
        }
    }

    /**
     * Opcode constants for the command word's low byte. scriptLineToCommand widens them with
     * toInt() and 0xff before adding argument bytes, and byteCommandToString compares them against
     * (cmd and 0xff).toUByte().
     */
    class ProgramCommands {
        companion object {
            /**
             * Plain drive opcode used by DRIVE. The decoder in byteCommandToString has no case for
             * it, so such words decode as "Unknown".
             */
            val CMD_FWD = 0x01.toUByte()
            val CMD_FWD_FOR = 0x02.toUByte()
            val CMD_FWD_UNTIL = 0x04.toUByte()
            val CMD_TURN = 0x11.toUByte()
            val CMD_TURN_FOR = 0x12.toUByte()
            val CMD_TURN_TO = 0x13.toUByte()
            val CMD_TURN_UNTIL = 0x14.toUByte()
            val CMD_TURN_RAND = 0x15.toUByte()
            val CMD_ARM_TILT = 0x16.toUByte()
            val CMD_ARM_TILT_FOR = 0x17.toUByte()
            val CMD_ARM_TILT_TO = 0x18.toUByte()
            val CMD_STOP_DRIVE = 0x1F.toUByte()
            val CMD_RESET_POS = 0x21.toUByte()
            /**
             * The capital X in the literal is valid Kotlin hex notation and gives the same value
             * as 0x22.
             */
            val CMD_RESET_HEADING  = 0X22.toUByte()
            val CMD_CAL_GYRO = 0x23.toUByte()
            val CMD_SET_HEADING = 0x31.toUByte()
            val CMD_SET_VELOCITY = 0x32.toUByte()
            val CMD_SET_TURNRATE = 0x33.toUByte()
            val CMD_SET_TIMEOUT = 0x34.toUByte()
            /**
             * These two opcodes are declared var while the rest are val. scriptLineToCommand reads
             * them on every call, so any reassignment changes the low byte of every later SET_ACC
             * or SET_SENS word.
             */
            var CMD_SET_DRIVE_ACC = 0x36.toUByte()
            var CMD_SET_DRIVE_SENS = 0x37.toUByte()
            val CMD_SOUND = 0x41.toUByte()
            val CMD_SET_VOLUME = 0x42.toUByte()
            val CMD_LED_COLOR = 0x51.toUByte()
            val CMD_GLOW = 0x52.toUByte()
            val CMD_SET_FLOOR_THRESH = 0x5A.toUByte()
            val CMD_SET_FLOOR_LED = 0x5B.toUByte()
            val CMD_ACT = 0xB4.toUByte()
            val CMD_WAIT_UNTIL = 0x60.toUByte()
            val CMD_DELAY = 0x61.toUByte()
            val CMD_IF_PROX = 0x62.toUByte()
            val CMD_IF_COLOR = 0x63.toUByte()
            val CMD_IF_CRASH = 0x64.toUByte()
            val CMD_IF_BUTTON = 0x65.toUByte()
            val CMD_IF_LIGHT = 0x66.toUByte()
            val CMD_ELSE = 0x6E.toUByte()
            val CMD_ENDIF = 0x6F.toUByte()
            /**
             * Opcodes prefixed P_ are packed with a port number in bits 8..15 and their value in
             * bits 16..31. The arm keywords reuse them with port 0 or port 3.
             */
            val CMD_P_SPIN = 0x71.toUByte()
            val CMD_P_SPIN_FOR = 0x72.toUByte()
            val CMD_P_SPIN_TO = 0x73.toUByte()
            val CMD_P_SPIN_TO_A = 0x74.toUByte()
            val CMD_P_STOP = 0x79.toUByte()
            val CMD_P_SET_POS = 0x7A.toUByte()
            val CMD_P_SET_VEL = 0x7B.toUByte()
            val CMD_P_SET_I_LIMIT = 0x7C.toUByte()
            val CMD_P_SET_BRAKE = 0x7D.toUByte()
            val CMD_P_SET_TIMEOUT = 0x7E.toUByte()
            val CMD_P_SET_STALL_TO  = 0x7F.toUByte()
            val CMD_P_MAG_SET_POWER = 0x81.toUByte()
            val CMD_P_DROP = 0x82.toUByte()
            val CMD_P_BOOST = 0x83.toUByte()
            val CMD_P_HOLD = 0x84.toUByte()
            val CMD_P_SET_LED = 0x85.toUByte()
            /**
             * GOTO carries a target instruction number in bits 8..15, limited to 0..255 by the
             * unsigned byte parse.
             */
            val CMD_GOTO = 0x90.toUByte()
            val CMD_END = 0x91.toUByte()
            val CMD_PAUSE = 0x92.toUByte()
            val CMD_SET_SENS_LED = 0xB0.toUByte()
            val CMD_SET_SENS_PROX = 0xB1.toUByte()

        }
    }

    /**
     * Merges the same code-to-name pairs as the CoderCardsClass constants into a single map on
     * each instance. Because it is private, only code inside this class can look cards up through
     * it.
     */
    private val CoderCards = hashMapOf(
        0xd3 to "Turn Random",
        0x97 to "Drive Until Line",
        0xAD to "Go To Start",
        0x8C to "When Start 123",
        0xC9 to "Play Random",
        0xE3 to "Play Crash",
        0xC1 to "Play Honnk",
        0xD1 to "Play Doorbell",
        0x93 to "Wait 1 Second",
        0xB3 to "Wait 2 Seconds",
        0xF3 to "Wait 4 Seconds",
        0x9D to "Act Happy",
        0x83 to "Act Crazy",
        0x9B to "Act Sad",
        0x9F to "End If",
        0xA3 to "If Object",
        0xEB to "If No Object",
        0xA9 to "If Red Object",
        0x85 to "If Green Object",
        0x87 to "If Blue Object",
        0x8D to "Else",
        0xA5 to "If Button Right",
        0x8F to "If Button Left",
        0xB1 to "If Button Up",
        0xE1 to "If Button Sound",
        0xA7 to "If Bright",
        0xE9 to "If Dark",
        0xF1 to "If Crash",
        0x91 to "Glow Purple",
        0xA1 to "Glow Green",
        0xC3 to "Glow Blue",
        0x95 to "Glow Off", //Or Stop Glowing
        0x89 to "Stop",
        0x81 to "Drive 1",
        0x8B to "Drive 2",
        0x99 to "Drive 4",
        0xB9 to "Drive Until Object",
        0xAB to "Drive Until Crash",
        0xBB to "Turn Right",
        0xDB to "Turn Left",
        0xAF to "Turn Around"
    )


    /**
     * Both converters live here, so callers use them without creating an instance.
     */
    companion object {
        // Tag passed to android.util.Log for the debug lines written while parsing.
        val TAG = "VEXProgrammerUtils"

        // Renders a packed command word as text by testing its low byte against a few opcodes and
        // slicing the upper bytes with masks and unsigned shifts. Only drive-for, turn-for, sound,
        // LED colour and delay are decoded, and every other opcode falls through to "Unknown". The
        // word 0 that scriptLineToCommand returns for an unrecognised line also gives "Unknown",
        // because no opcode is 0x00.
        fun byteCommandToString (cmd: UInt): String {
            // Worked decodes. 0x3200C802 has low byte 0x02 and bits 8..23 0x00C8, so it reads
            // "Drive For 200 mm, 50 mmps". Converting bits 8..23 with toShort() makes 0xFF9C read
            // back as -100. Turn-for doubles its top byte, so a stored 50 prints 100. 0x0005DC61
            // gives "Delay: 1500 (ms)" from its 24-bit field. For sound, the top byte is printed
            // as Tone, and scriptLineToCommand fills it with 1, 2 or 3.
            return when {
                // Tested before any opcode. Its low byte 0xFF matches no opcode, so without this
                // branch 255 would print "Unknown".
                cmd == 255u -> "No Command"
                (cmd and 0xffu).toUByte() == ProgramCommands.CMD_FWD_FOR ->
                    "Drive For " + ((cmd and 0xffff00u) shr 8).toShort().toString() + " mm, " +  ((cmd and 0xff000000u) shr 24).toString() + " mmps"
                (cmd and 0xffu).toUByte() == ProgramCommands.CMD_TURN_FOR ->
                    "Turn For " + ((cmd and 0xffff00u) shr 8).toShort().toString() + " degs, " + ((cmd and 0xff000000u) shr 24).toShort() * 2 + " mmps"
                (cmd and 0xffu).toUByte() == ProgramCommands.CMD_SOUND ->
                    "Play Sound: " + "Tone: " + ((cmd and 0xff000000u) shr 24).toString() + " MIDI: " + ((cmd and 0x00ff0000u) shr 16).toString() + " Voice: " + ((cmd and 0x0000ff00u) shr 8).toString()
                (cmd and 0xffu).toUByte() == ProgramCommands.CMD_LED_COLOR ->
                    "LED Color: " + "Red: " + ((cmd and 0x0000ff00u) shr 8).toString() + " Green: " + ((cmd and 0x00ff0000u) shr 16).toString() + " Blue: " + ((cmd and 0xff000000u) shr 24).toString()
                (cmd and 0xffu).toUByte() == ProgramCommands.CMD_DELAY ->
                    "Delay: " + ((cmd and 0xFFFFFF00u) shr 8).toString() + " (ms)"
                else -> "Unknown"
            }
        }

        // Packs one script line into a command word: opcode in the low byte, arguments in the higher bytes.
        fun scriptLineToCommand (script : String): UInt {
            // Stays 0 when the keyword is unknown or a branch's argument-count check fails, so the
            // caller gets 0 rather than an exception in those cases.
            var cmd: Int = 0
            // Splits on single spaces, so two spaces in a row yield an empty token. An empty or
            // non-numeric token makes toUByte, toShort, toUInt and similar conversions throw
            // NumberFormatException, as does a number outside the target type's range. GOTO is the
            // one branch that accepts an empty argument.
            val split = script.split(" ")
            // Logs the token list at debug level on every call.
            Log.d(TAG, split.toString())
            // Upper-casing makes keywords case-insensitive. A line that begins with a space has ""
            // as its first token, matches no branch and returns 0.
            when(split[0].toUpperCase().trim(' ')) {
                "DRIVE_UNTIL" -> {
                    // DRIVE_UNTIL needs a type byte and takes an optional signed speed, which
                    // defaults to 0.
                    if (split.size >= 2) {
                        var type = split[1].toUByte().toInt()
                        var speed = 0
                        if (split.size > 2) {
                            speed = split[2].toShort().toInt()
                        }
                        // Type goes in bits 8..15. Speed is shifted into bits 16..31 without a
                        // mask, so a negative speed also sets every higher bit through its sign.
                        cmd = (ProgramCommands.CMD_FWD_UNTIL.toInt() and 0xff) + ((type and 0xff) shl 8) + ((speed) shl 16)

                    }
                }
                "WAIT_UNTIL" -> {
                    // WAIT_UNTIL packs a single unsigned byte into bits 8..15. With no argument,
                    // the word stays 0.
                    if (split.size >= 2) {
                        var val1 = split[1].toUByte().toInt()
                        cmd = (ProgramCommands.CMD_WAIT_UNTIL.toInt() and 0xff) + ((val1 and 0xff) shl 8)
                    }
                }
                "WAIT" -> {
                    var delay: Int = 0
                    if (split.size > 1) {
                        // The value is parsed as unsigned and reinterpreted as Int. The shift then
                        // drops its top 8 bits, so only values up to 16777215 survive intact. For
                        // example, WAIT 1500 gives 0x61 + (1500 shl 8) = 0x0005DC61. With no
                        // argument, this encodes a delay of 0.
                        delay = split[1].toUInt().toInt()
                    }
                    cmd = (ProgramCommands.CMD_DELAY.toInt() and 0xff) + ((delay shl 8))

                }
                "DELAY" -> {
                    // DELAY is a synonym of WAIT and produces identical words.
                    var delay: Int = 0
                    if (split.size > 1) {
                        delay = split[1].toUInt().toInt()
                    }
                    cmd = (ProgramCommands.CMD_DELAY.toInt() and 0xff) + ((delay shl 8))

                }
                "DRIVE" -> {
                    Log.d(TAG, "DRIVING")
                    if (split.size >= 2) {
                        // Distance is a signed 16-bit value shifted without a mask. DRIVE -10
                        // gives -2560 + 1, which is 0xFFFFF601, with the sign filling bits 24..31
                        // as well.
                        val dist = split[1].toShort().toInt()
                        cmd = (ProgramCommands.CMD_FWD.toInt() and 0xff) + (dist shl 8)

                    }
                }
                "DRIVE_FOR" -> {
                    if (split.size >= 2) {
                        // Read as Long and cut to its low 16 bits at packing time. For example,
                        // 70000 keeps 0x1170, which is 4464.
                        val dist = split[1].toLong()
                        var speed: Int = 0
                        var exit = false
                        if (split.size > 2) {
                            // Speed must parse as 0..65535, and anything above 100 is clamped to
                            // 100. Otherwise the token is parsed again as Int and masked to one
                            // byte, so DRIVE_FOR 200 150 packs a speed of 100.
                            val speedin = split[2].toUShort().toInt() and 0xffff
                            when {
                                speedin > 100 -> speed = 100
                                speedin < 0 -> {
                                    speed = 0
                                    exit = true
                                }
                                else -> speed = split[2].toInt() and 0xff
                            }
                        }
                        // The word is packed only when exit was not set. With a skipped packing,
                        // or with one token only, the result stays 0.
                        if(!exit) {
                            // For example, DRIVE_FOR 200 50 gives 0x02 + (200 shl 8) + (50 shl 24)
                            // = 0x3200C802, which byteCommandToString turns back into "Drive For
                            // 200 mm, 50 mmps".
                            cmd = (ProgramCommands.CMD_FWD_FOR.toInt() and 0xff) + ((dist.toInt() and 0xffff) shl 8) + ((speed and 0xff) shl 24)
                        }
                    }
                }
                "TURN" -> {
                    if (split.size >= 2) {
                        // Masking to 16 bits keeps a negative angle inside bits 8..23. TURN -90
                        // packs 0xFFA6 there and leaves bits 24..31 zero.
                        val turn = split[1].toShort().toInt() and 0xffff
                        cmd = (ProgramCommands.CMD_TURN.toInt() and 0xff) + ((turn) shl 8)

                    }
                }
                "TURN_FOR" -> {
                    if (split.size >= 2) {
                        // TURN_FOR uses the same layout as DRIVE_FOR: low 16 bits of the angle in
                        // bits 8..23 and a speed byte in bits 24..31.
                        val turn = split[1].toLong()
                        var speed = 0
                        if (split.size > 2) {
                            // Speed above 100 becomes 100, and anything else keeps its low byte.
                            // Without a third token, speed is 0.
                            speed = split[2].toUShort().toInt()
                            if ((speed and 0xffff) > 100) {
                                speed = 100
                            } else {
                                speed = speed and 0xff
                            }
                        }
                        // For example, TURN_FOR 90 50 gives 0x32005A12. The decoder prints it as
                        // "Turn For 90 degs, 100 mmps" because it doubles the top byte.
                        cmd = (ProgramCommands.CMD_TURN_FOR.toInt() and 0xff) + ((turn.toInt() and 0xffff) shl 8) + ((speed and 0xff) shl 24)
                    }
                }
                "TURN_UNTIL" -> {
                    if (split.size >= 2) {
                        // Direction is an unsigned byte, so it fits in bits 8..15 without masking.
                        val direction = split[1].toUByte().toInt()
                        var heading = 0
                        if (split.size > 2) {
                            heading = split[2].toShort().toInt()
                        }
                        // The infix calls bind left to right, so this is (heading and 0xffff) shl
                        // 16, which places a negative heading's 16-bit pattern in bits 16..31.
                        cmd = (ProgramCommands.CMD_TURN_UNTIL.toInt() and 0xff) + ((direction) shl 8) + (heading and 0xffff shl 16)
                    }
                }
                "PLAY_TONE" -> {
                    if (split.size >= 2) {
                        var tone = 0
                        if (split.size > 1) {
                            tone = split[1].toUByte().toInt()
                        }
                        // The tone goes in bits 16..23, and the constant 1 goes in bits 24..31.
                        // PLAY_TONE 5 gives 0x01050041, which decodes as "Tone: 1 MIDI: 5 Voice:
                        // 0".
                        cmd = (ProgramCommands.CMD_SOUND.toInt() and 0xff) + (1 shl 24) + ((tone and 0xff) shl 16)
                    }
                }
                "PLAY_MIDI" -> {
                    if (split.size >= 2) {
                        val notenum = split[1].toUByte().toInt()
                        // PLAY_MIDI shares CMD_SOUND with PLAY_TONE and PLAY_SOUND. The value 2 in
                        // the top byte is what sets it apart, and the note number sits in bits
                        // 16..23.
                        cmd = (ProgramCommands.CMD_SOUND.toInt() and 0xff) + (2 shl 24) + ((notenum and 0xff) shl 16)
                    }
                }
                "SET_FLOOR_THRESH" -> {
                    if (split.size >= 2) {
                        val thresh = split[1].toUByte().toInt()
                        cmd = (ProgramCommands.CMD_SET_FLOOR_THRESH.toInt() and 0xff) + ((thresh and 0xff) shl 8)
                    }
                }
                "TURN_TO" -> {
                    if (split.size >= 2) {
                        // TURN_TO packs exactly like TURN_FOR, with the position's low 16 bits in
                        // bits 8..23 and a clamped speed in bits 24..31.
                        val position = split[1].toLong()
                        var speed = 0
                        if (split.size > 2) {
                            speed = split[2].toUShort().toInt()
                            if ((speed and 0xffff) > 100) {
                                speed = 100
                            } else {
                                speed = speed and 0xff
                            }
                        }
                        cmd = (ProgramCommands.CMD_TURN_TO.toInt() and 0xff) + ((position.toInt() and 0xffff) shl 8) + ((speed and 0xff) shl 24)
                    }
                }
                "ACT" -> {
                    if (split.size >= 2) {
                        val actnum = split[1].toUByte().toInt()
                        // The act number takes bits 8..15. CMD_ACT is 0xB4, which sits outside the
                        // 0x60..0x6F range of the wait and condition opcodes.
                        cmd = (ProgramCommands.CMD_ACT.toInt() and 0xff) + ((actnum and 0xff) shl 8)
                    }
                }
                "IF_BUTTON" -> {
                    // IF_BUTTON needs both a type and an index. With fewer tokens, it returns 0.
                    if (split.size >= 3) {
                        val type = split[1].toUByte().toInt()
                        val index = split[2].toByte().toInt()
                        // The index is a signed byte shifted without a mask, so -1 sets all of
                        // bits 16..31 and packs as 0xFFFF0165 with type 1.
                        cmd = (ProgramCommands.CMD_IF_BUTTON.toInt() and 0xff) + ((type and 0xff) shl 8) + ((index) shl 16)
                    }
                }
                "IF_COLOR" -> {
                    if (split.size >= 2) {
                        val color = split[1].toUByte().toInt()
                        cmd = (ProgramCommands.CMD_IF_COLOR.toInt() and 0xff) + ((color and 0xff) shl 8)
                    }
                }
                "IF_LIGHT" -> {
                    if (split.size >= 2) {
                        val amt = split[1].toUByte().toInt()
                        cmd = (ProgramCommands.CMD_IF_LIGHT.toInt() and 0xff) + ((amt and 0xff) shl 8)
                    }
                }
                "IF_PROX" -> {
                    // IF_PROX needs both a direction and a distance. With fewer tokens, it returns
                    // 0.
                    if (split.size >= 3) {
                        val direction = split[1].toByte().toInt()
                        val distance = split[2].toUByte().toInt()
                        // By the same left-to-right infix binding, this is (direction and 0xff)
                        // shl 8. Direction is parsed as a signed byte, and the mask keeps its sign
                        // bits within bits 8..15, clear of the distance byte in bits 16..23.
                        cmd = (ProgramCommands.CMD_IF_PROX.toInt() and 0xff) + (direction and 0xff shl 8) + ((distance and 0xff) shl 16)
                    }
                }
                "IF_CRASH" -> {
                    // Condition with no arguments, giving the word 0x00000064 whatever tokens
                    // follow.
                    cmd = (ProgramCommands.CMD_IF_CRASH.toInt() and 0xff)
                }
                "GLOW" -> {
                    if (split.size >= 2) {
                        val intensity = split[1].toUByte().toInt()
                        // GLOW intensity is 0..255 in bits 8..15.
                        cmd = (ProgramCommands.CMD_GLOW.toInt() and 0xff) + ((intensity and 0xff) shl 8)
                    }
                }
                "SET_TIMEOUT" -> {
                    var time: Int = 0
                    if (split.size > 1) {
                        time = split[1].toUInt().toInt()
                    }
                    // SET_TIMEOUT is packed like WAIT, so only the low 24 bits of the time survive
                    // the shift. With no argument, the time is 0.
                    cmd = (ProgramCommands.CMD_SET_TIMEOUT.toInt() and 0xff) + ((time shl 8))
                }
                "SET_HEADING" -> {
                    var heading: Int = 0
                    if (split.size > 1) {
                        heading = split[1].toUShort().toInt()
                    }
                    // Heading is parsed as 0..65535 and occupies bits 8..23.
                    cmd = (ProgramCommands.CMD_SET_HEADING.toInt() and 0xff) + ((heading and 0xffff) shl 8)
                }
                "RESET_HEADING" -> {
                    var heading: Int = 0
                    if (split.size > 1) {
                        heading = split[1].toShort().toInt()
                    }
                    // Unlike SET_HEADING, the value here is signed and unmasked, so a negative
                    // heading also sets bits 24..31.
                    cmd = (ProgramCommands.CMD_RESET_HEADING.toInt() and 0xff) + ((heading shl 8))
                }
                "CAL_GYRO" -> {
                    // Opcode only. Any argument tokens are ignored.
                    cmd = ProgramCommands.CMD_CAL_GYRO.toInt() and 0xff
                }
                "RESET_POS" -> {
                    var pos: Int = 0
                    if (split.size > 1) {
                        pos = split[1].toShort().toInt()
                    }
                    // RESET_POS packs a signed 16-bit position the same way as RESET_HEADING.
                    cmd = (ProgramCommands.CMD_RESET_POS.toInt() and 0xff) + ((pos shl 8))
                }
                "SET_MOTOR_POS" -> {
                    if (split.size >= 2) {
                        // The motor port is an unsigned byte in bits 8..15, shared by every P_
                        // opcode below.
                        val port = split[1].toUByte().toInt()
                        var pos: Int = 0
                        if (split.size > 2) {
                            // Parsed as a full Int, but the shift into bits 16..31 keeps only its
                            // low 16 bits.
                            pos = split[2].toInt()
                        }

                        cmd = (ProgramCommands.CMD_P_SET_POS.toInt() and 0xff) + ((port and 0xff) shl 8) + ((pos) shl 16)

                    }
                }
                "SET_ARM_ROTATION" -> {
                    // Fixed port 0 stands for the arm rotation motor in every ARM_ROTATE keyword
                    // and ARM_STOP_ROTATE.
                    val port = 0
                    var pos: Int = 0
                    if (split.size > 1) {
                        pos = split[1].toShort().toInt()
                    }

                    cmd = (ProgramCommands.CMD_P_SET_POS.toInt() and 0xff) + ((port and 0xff) shl 8) + ((pos) shl 16)
                }
                "SET_ARM_TILT" -> {
                    // Fixed port 3 stands for the arm tilt motor in every ARM_TILT keyword and
                    // ARM_STOP_TILT.
                    val port = 3
                    var pos: Int = 0
                    if (split.size > 1) {
                        pos = split[1].toShort().toInt()
                    }

                    cmd = (ProgramCommands.CMD_P_SET_POS.toInt() and 0xff) + ((port and 0xff) shl 8) + ((pos) shl 16)
                }
                "SET_MOTOR_VEL" -> {
                    if (split.size >= 3) {
                        val port = split[1].toUByte().toInt()
                        val vel = split[2].toShort().toInt()
                        // Velocity is a signed short shifted without a mask, so its sign fills
                        // bits 16..31 when negative.
                        cmd = (ProgramCommands.CMD_P_SET_VEL.toInt() and 0xff) + ((port and 0xff) shl 8) + ((vel) shl 16)
                    }
                }
                "SET_SWITCH_LED" -> {
                    if (split.size >= 3) {
                        val port = split[1].toUByte().toInt()
                        val color = split[2].toShort().toInt()
                        // The colour value is a signed short, packed unmasked in bits 16..31.
                        cmd = (ProgramCommands.CMD_P_SET_LED.toInt() and 0xff) + ((port and 0xff) shl 8) + ((color) shl 16)
                    }
                }
                "SET_MOTOR_TIMEOUT" -> {
                    if (split.size >= 3) {
                        val port = split[1].toUByte().toInt()
                        var time: Int = 0
                        if (split.size > 2) {
                            time = split[2].toUShort().toInt()
                        }
                        // The timeout is 0..65535 in bits 16..31, behind the port byte.
                        cmd = (ProgramCommands.CMD_P_SET_TIMEOUT.toInt() and 0xff) + ((port and 0xff) shl 8) + ((time and 0xffff) shl 16)
                    }
                }
                "SET_MOTOR_STALL_TIMEOUT" -> {
                    if (split.size >= 3) {
                        val port = split[1].toUByte().toInt()
                        var time: Int = 0
                        if (split.size > 2) {
                            time = split[2].toUShort().toInt()
                        }
                        cmd = (ProgramCommands.CMD_P_SET_STALL_TO.toInt() and 0xff) + ((port and 0xff) shl 8) + ((time and 0xffff) shl 16)
                    }
                }
                "TURN_RANDOM" -> {
                    var NumDeg: Int = 0
                    if (split.size > 1) {
                        NumDeg = split[1].toShort().toInt()
                    }
                    // The degree count is masked to 16 bits in bits 8..23. With no argument, it is
                    // 0.
                    cmd = (ProgramCommands.CMD_TURN_RAND.toInt() and 0xff) + ((NumDeg and 0xffff) shl 8)
                }
                "SET_VELOCITY" -> {
                    var speed: Int = 0
                    if (split.size > 1) {
                        speed = split[1].toShort().toInt()
                    }
                    // Speed is a signed short shifted without a mask. A negative speed sets bits
                    // 24..31 as well.
                    cmd = (ProgramCommands.CMD_SET_VELOCITY.toInt() and 0xff) + (speed shl 8)
                }
                "SET_TURNRATE" -> {
                    var speed: Int = 0
                    if (split.size > 1) {
                        speed = split[1].toShort().toInt()
                    }
                    // Only the low byte of the parsed short is kept. For example, 300 becomes 300
                    // and 0xff = 44, and -1 becomes 255.
                    val rateByte = (speed and 0xff)
                    cmd = (ProgramCommands.CMD_SET_TURNRATE.toInt() and 0xff) + (rateByte shl 8)
                }
                "SPIN" -> {
                    if (split.size >= 3) {
                        val port = split[1].toUByte().toInt()
                        val vel = split[2].toShort().toInt()
                        // For example, SPIN 2 -50 packs port 2 and 0xFFCE, giving 0xFFCE0271. The
                        // mask keeps the velocity's sign bits out of nothing else, since it
                        // already fills the top half.
                        cmd = (ProgramCommands.CMD_P_SPIN.toInt() and 0xff) + ((port and 0xff) shl 8) + ((vel and 0xffff) shl 16)
                    }
                }
                "SPIN_FOR" -> {
                    if (split.size >= 3) {
                        val port = split[1].toUByte().toInt()
                        val vel = split[2].toShort().toInt()
                        // SPIN_FOR, SPIN_TO_A and SPIN_TO differ from SPIN only in their opcode
                        // byte.
                        cmd = (ProgramCommands.CMD_P_SPIN_FOR.toInt() and 0xff) + ((port and 0xff) shl 8) + ((vel and 0xffff) shl 16)
                    }
                }
                "SPIN_TO_A" -> {
                    if (split.size >= 3) {
                        val port = split[1].toUByte().toInt()
                        val vel = split[2].toShort().toInt()
                        cmd = (ProgramCommands.CMD_P_SPIN_TO_A.toInt() and 0xff) + ((port and 0xff) shl 8) + ((vel and 0xffff) shl 16)
                    }
                }
                "SPIN_TO" -> {
                    if (split.size >= 3) {
                        val port = split[1].toUByte().toInt()
                        val vel = split[2].toShort().toInt()
                        cmd = (ProgramCommands.CMD_P_SPIN_TO.toInt() and 0xff) + ((port and 0xff) shl 8) + ((vel and 0xffff) shl 16)
                    }
                }
                "ARM_ROTATE" -> {
                    // Same word as SPIN with port 0, so ARM_ROTATE 40 equals SPIN 0 40.
                    if (split.size >= 2) {
                        val port = 0
                        val vel = split[1].toShort().toInt()
                        cmd = (ProgramCommands.CMD_P_SPIN.toInt() and 0xff) + ((port and 0xff) shl 8) + ((vel and 0xffff) shl 16)
                    }
                }
                "ARM_ROTATE_FOR" -> {
                    if (split.size >= 2) {
                        val vel = split[1].toShort().toInt()
                        val port = 0
                        cmd = (ProgramCommands.CMD_P_SPIN_FOR.toInt() and 0xff) + ((port and 0xff) shl 8) + ((vel and 0xffff) shl 16)
                    }
                }
                "ARM_ROTATE_TO_A" -> {
                    if (split.size >= 2) {
                        val vel = split[1].toShort().toInt()
                        val port = 0
                        cmd = (ProgramCommands.CMD_P_SPIN_TO_A.toInt() and 0xff) + ((port and 0xff) shl 8) + ((vel and 0xffff) shl 16)
                    }
                }
                "ARM_ROTATE_TO" -> {
                    if (split.size >= 2) {
                        val vel = split[1].toShort().toInt()
                        val port = 0
                        cmd = (ProgramCommands.CMD_P_SPIN_TO.toInt() and 0xff) + ((port and 0xff) shl 8) + ((vel and 0xffff) shl 16)
                    }
                }
                "SET_ARM_ROTATE_VEL" -> {
                    val port = 0
                    // There is no argument-count check here. With the keyword alone, split[1]
                    // throws IndexOutOfBoundsException.
                    val vel = split[1].toShort().toInt()
                    cmd = (ProgramCommands.CMD_P_SET_VEL.toInt() and 0xff) + ((port and 0xff) shl 8) + ((vel) shl 16)
                }
                "SET_ARM_TILT_VEL" -> {
                    val port = 3
                    // Same packing as SET_MOTOR_VEL with port 3. Like the rotate variant, it needs
                    // its argument present.
                    val vel = split[1].toShort().toInt()
                    cmd = (ProgramCommands.CMD_P_SET_VEL.toInt() and 0xff) + ((port and 0xff) shl 8) + ((vel) shl 16)
                }
                "ARM_STOP_ROTATE" -> {
                    val port = 0
                    var stop: Int = 0
                    if (split.size > 1) {
                        stop = split[1].toUByte().toInt()
                    }
                    // The stop mode byte is optional and defaults to 0, in bits 16..23.
                    cmd = (ProgramCommands.CMD_P_STOP.toInt() and 0xff) + ((port and 0xff) shl 8) + ((stop and 0xff) shl 16)
                }
                "ARM_STOP_TILT" -> {
                    val port = 3
                    var stop: Int = 0
                    if (split.size > 1) {
                        stop = split[1].toUByte().toInt()
                    }
                    cmd = (ProgramCommands.CMD_P_STOP.toInt() and 0xff) + ((port and 0xff) shl 8) + ((stop and 0xff) shl 16)
                }
                "ARM_TILT" -> {
                    if (split.size >= 2) {
                        val vel = split[1].toShort().toInt()
                        val port = 3
                        // The tilt motion reuses the generic spin opcode with port 3 instead of
                        // the CMD_ARM_TILT opcodes.
                        cmd = (ProgramCommands.CMD_P_SPIN.toInt() and 0xff) + ((port and 0xff) shl 8) + ((vel and 0xffff) shl 16)
                    }
                }
                "ARM_TILT_FOR" -> {
                    if (split.size >= 2) {
                        val vel = split[1].toShort().toInt()
                        val port = 3
                        cmd = (ProgramCommands.CMD_P_SPIN_FOR.toInt() and 0xff) + ((port and 0xff) shl 8) + ((vel and 0xffff) shl 16)
                    }
                }
                "ARM_TILT_TO" -> {
                    if (split.size >= 2) {
                        val vel = split[1].toShort().toInt()
                        val port = 3
                        cmd = (ProgramCommands.CMD_P_SPIN_TO.toInt() and 0xff) + ((port and 0xff) shl 8) + ((vel and 0xffff) shl 16)
                    }
                }
                "STOP_MOTOR" -> {
                    if (split.size >= 2) {
                        val port = split[1].toUByte().toInt()
                        var stop: Int = 0
                        if (split.size > 2) {
                            stop = split[2].toUByte().toInt()
                        }
                        // STOP_MOTOR is the general form of ARM_STOP_ROTATE and ARM_STOP_TILT,
                        // taking the port from the first argument.
                        cmd = (ProgramCommands.CMD_P_STOP.toInt() and 0xff) + ((port and 0xff) shl 8) + ((stop and 0xff) shl 16)
                    }
                }
                "DRIVE_STOP" -> {
                    var stop: Int = 0
                    if (split.size > 1) {
                        stop = split[1].toUByte().toInt()
                    }
                    // The stop mode goes in bits 8..15 because the drive has no port byte.
                    cmd = (ProgramCommands.CMD_STOP_DRIVE.toInt() and 0xff) + ((stop and 0xff) shl 8)
                }
                "MAG_SET_POWER" -> {
                    if (split.size >= 3) {
                        val port = split[1].toUByte().toInt()
                        val power = split[2].toUByte().toInt()
                        // Both port and power are unsigned bytes, in bits 8..15 and 16..23.
                        cmd = (ProgramCommands.CMD_P_MAG_SET_POWER.toInt() and 0xff) + ((port and 0xff) shl 8) + ((power and 0xff) shl 16)
                    }
                }
                "MAG_DROP" -> {
                    if (split.size >= 3) {
                        val port = split[1].toUByte().toInt()
                        val weight = split[2].toUShort().toInt()
                        // The weight is 0..65535 in bits 16..31.
                        cmd = (ProgramCommands.CMD_P_DROP.toInt() and 0xff) + ((port and 0xff) shl 8) + ((weight and 0xffff) shl 16)
                    }
                }
                "MAG_BOOST" -> {
                    if (split.size >= 3) {
                        val port = split[1].toUByte().toInt()
                        val boost = split[2].toUShort().toInt()
                        cmd = (ProgramCommands.CMD_P_BOOST.toInt() and 0xff) + ((port and 0xff) shl 8) + ((boost and 0xffff) shl 16)
                    }
                }
                "MAG_HOLD" -> {
                    if (split.size >= 3) {
                        val port = split[1].toUByte().toInt()
                        val hold = split[2].toByte().toInt()
                        // The hold value is a signed byte shifted without a mask, so -1 fills bits
                        // 16..31.
                        cmd = (ProgramCommands.CMD_P_HOLD.toInt() and 0xff) + ((port and 0xff) shl 8) + ((hold) shl 16)
                    }
                }
                "SET_I_LIMIT" -> {
                    if (split.size >= 2) {
                        val port = split[1].toUByte().toInt()
                        var limit = 0
                        if (split.size > 2) {
                            limit = split[2].toUShort().toInt()
                        }
                        // The limit is optional and defaults to 0. It occupies bits 16..31.
                        cmd = (ProgramCommands.CMD_P_SET_I_LIMIT.toInt() and 0xff) + ((port and 0xff) shl 8) + ((limit and 0xffff) shl 16)
                    }
                }
                "SET_MOTOR_BRAKE" -> {
                    if (split.size >= 3) {
                        val port = split[1].toUByte().toInt()
                        val brake = split[2].toShort().toInt()
                        // The brake value is parsed as signed but masked to 16 bits.
                        cmd = (ProgramCommands.CMD_P_SET_BRAKE.toInt() and 0xff) + ((port and 0xff) shl 8) + ((brake and 0xffff) shl 16)
                    }
                }
                "SET_ACC" -> {
                    var acc: Int = 0
                    if (split.size > 1) {
                        acc = split[1].toShort().toInt()
                    }
                    // The opcode is read from a var at call time. The acceleration is a signed
                    // short shifted unmasked into bits 8 upward.
                    cmd = (ProgramCommands.CMD_SET_DRIVE_ACC.toInt() and 0xff) + ((acc)  shl 8)
                }
                "SET_SENS" -> {
                    var sens: Int = 0
                    if (split.size > 1) {
                        sens = split[1].toShort().toInt()
                    }
                    cmd = (ProgramCommands.CMD_SET_DRIVE_SENS.toInt() and 0xff) + ((sens) shl 8)
                }
                "PLAY_SOUND" -> {
                    if (split.size >= 2) {
                        val sound = split[1].toUByte().toInt()
                        // The top byte holds 3, which sets this apart from PLAY_TONE (1) and
                        // PLAY_MIDI (2) under the same opcode.
                        cmd = (ProgramCommands.CMD_SOUND.toInt() and 0xff) + (3 shl 24) + ((sound and 0xff) shl 16)
                    }
                }
                "SET_VOLUME" -> {
                    if (split.size >= 2) {
                        val vol = split[1].toUByte().toInt()
                        cmd = (ProgramCommands.CMD_SET_VOLUME.toInt() and 0xff) + ((vol and 0xff) shl 8)
                    }
                }
                "SET_SENSOR_LED" -> {
                    if (split.size >= 2) {
                        val intensity = split[1].toUByte().toInt()
                        cmd = (ProgramCommands.CMD_SET_SENS_LED.toInt() and 0xff) + ((intensity and 0xff) shl 8)
                    }
                }
                "SET_SENSOR_PROX" -> {
                    if (split.size >= 2) {
                        val intensity = split[1].toUByte().toInt()
                        cmd = (ProgramCommands.CMD_SET_SENS_PROX.toInt() and 0xff) + ((intensity and 0xff) shl 8)
                    }
                }
                "SET_FLOOR_LED" -> {
                    if (split.size >= 2) {
                        val bright = split[1].toUByte().toInt()
                        cmd = (ProgramCommands.CMD_SET_FLOOR_LED.toInt() and 0xff) + ((bright and 0xff) shl 8)
                    }
                }
                "SET_RGB" -> {
                    if (split.size >= 4) {
                        val red = split[1].toUByte().toInt()
                        val green = split[2].toUByte().toInt()
                        val blue = split[3].toUByte().toInt()
                        // Red, green and blue land in bits 8, 16 and 24, which is the order
                        // byteCommandToString reads them. SET_RGB 255 128 0 gives 0x0080FF51.
                        cmd = (ProgramCommands.CMD_LED_COLOR.toInt() and 0xff) + ((red and 0xff) shl 8) + ((green and 0xff) shl 16) + ((blue and 0xff) shl 24)
                    }
                }
                "ELSE" -> {
                    // ELSE and END_IF carry no arguments and produce just their opcode.
                    cmd = (ProgramCommands.CMD_ELSE.toInt() and 0xff)
                }
                "END_IF" -> {
                    cmd = (ProgramCommands.CMD_ENDIF.toInt() and 0xff)
                }
                "END" -> {
                    // END and PAUSE are likewise bare opcodes.
                    cmd = (ProgramCommands.CMD_END.toInt() and 0xff)
                }
                "PAUSE" -> {
                    cmd = (ProgramCommands.CMD_PAUSE.toInt() and 0xff)
                }
                "GOTO" -> {
                    // The target defaults to 0 when the argument is missing.
                    var instNum: Int = 0
                    if (split.size > 1) {
                        // A trailing space, as in "GOTO ", produces an empty token here. That
                        // token is mapped to 0 instead of being parsed.
                        if (split[1] != "") {
                            instNum = split[1].toUByte().toInt()
                        } else {
                            instNum = 0
                        }
                    }
                    cmd = (ProgramCommands.CMD_GOTO.toInt() and 0xff) + ((instNum and 0xff) shl 8)
                }
            }
            // Reinterprets the Int's bits without change, so a negative packing such as -2559
            // comes back as 0xFFFFF601.
            return cmd.toUInt()
        }
    }

}
