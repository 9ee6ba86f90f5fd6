/*
 * Builds and parses byte packets for a serial command protocol that has two framings. The short
 * form is a header plus one command byte; the CDC2 form is a header, command, extended command, a
 * one- or two-byte length, the payload and a trailing 16-bit CRC. Each VEX_Cdc2* builder lays out
 * its payload, hands it to cdc2CommandWithData or cdc2Command for framing, then pairs the bytes
 * with an expected reply length through createMessage. Replies go the other way:
 * validateHeaderAndLength and cdc2ValidateMessage check them, cdc2MessageGetLength reads the
 * length field, and decodeFileEntryReply unpacks file details. All members live in the companion
 * object and share crcgen, and VEX_Cdc2FileDataRead rewrites the replyLength stored on
 * VEX_CDC.TYPES.USER_CDC.
 */
package com.ixtenex.vexRobotLink

import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Date

class CDCMessageUtils {
    companion object {
        const val TAG = "CDCMessageUtils"
        /**
         * Single VEX_CRC instance used by every builder and validator in this object. crc16 and
         * crc32 are always called with a seed of 0, so the sender and the checker compute over
         * identical starting state.
         */
        var crcgen = VEX_CRC();
 
         /**
          * Pairs outgoing bytes with the number of reply bytes the caller should wait for; every
          * command builder below ends here.
          */
         public fun createMessage(dataArray: UByteArray, replyLength: Int): Message {
             return Message(dataArray, replyLength)
         }
         
         
         /**
          * Emits two uppercase hex digits per byte with no separators, so [0x0A, 0xFF] gives
          * "0AFF" and an empty array gives "". Strings are concatenated one byte at a time.
          */
         public fun convertByteArrayToString(dataArray: UByteArray): String {
             var message = ""
             for (byte in dataArray) {
                 val hex = String.format("%02X", byte.toInt())
                 message += hex
             }
             return message
         }
 
         /**
          * Prepends every byte of VEX_CDC.HEADERS to the given data. Builders call it with an
          * empty array only to get a fresh header to append to.
          */
         public fun  header(dataArray: UByteArray): UByteArray {
             var dataArrayWithHeader = UByteArray(0)

             for (i in VEX_CDC.HEADERS) {
                 dataArrayWithHeader += i
             }

             dataArrayWithHeader += dataArray

             return dataArrayWithHeader
         }
         
        /**
         * Short-form command: header plus the single command byte, with no length field and no
         * CRC. query1 and systemVersion use this framing.
         */
        public fun cdcCommand(cmd: UByte): UByteArray {
            var commandArray = UByteArray(0)
            
            for (i in VEX_CDC.HEADERS) {
                commandArray += i
            }
            commandArray += cmd
            
            return commandArray
        }



        /**
         * Length byte is the payload size plus 6, written as one byte, so a 10-byte payload gives
         * 16. The loop only prints the packet as hex to standard output and does not change it.
         */
        public fun cdcCommandWithData(cmd: UByte, data: UByteArray): UByteArray {

            var commandArray = header(UByteArray(0))
            commandArray += cmd
            commandArray += (data.size + 6).toUByte()
            commandArray += data

            for(i in commandArray) {
                var temp = String.format("%02X", i.toInt())
                print(temp)
            }
            return commandArray
        }

       /**
        * CDC2 packet with an empty payload: header, command, extended command, a zero length byte,
        * then the CRC. These bytes are the same as cdc2CommandWithData with an empty array.
        */
       public fun cdc2Command (cmd: UByte, ext: UByte): UByteArray {
            
            var packet = header(UByteArray(0))
            packet += ubyteArrayOf(cmd, ext, 0u)

            // CRC covers everything built so far, header included, and is appended high byte
            // first.
            val crc = crcgen.crc16(packet, 0u)

            var crcHigh = (crc.toInt() and 0xFFFF) shr 8
            var crcLow = crc.toInt() and 0xFF

            var crcByteArr = ubyteArrayOf(crcHigh.toUByte(), crcLow.toUByte())
            
            packet += crcByteArr

            return packet 

        }

        /**
         * Total is payload plus 4 plus 3 plus 2 for the CRC, plus 1 when the payload needs the
         * two-byte length form. A 10-byte payload gives 19; a 200-byte payload gives 210.
         */
        public fun cdc2CommandBufferLength(data: UByteArray): Int {
            var tempLength = 0

            tempLength += data.size
            tempLength += 4
            tempLength += 3
            tempLength += 2 //crc
            if(data.size > 127) tempLength++

            return tempLength
        }

        /**
         * Payloads under 128 bytes get a single length byte. Longer ones get two length bytes with
         * the top bit set, which is how cdc2MessageGetLength tells the forms apart.
         */
        public fun cdc2CommandWithData(cmd: UByte, ext: UByte, data: UByteArray): UByteArray {
            
            var packet = header(UByteArray(0))
            
            if(data.size < 128) {
                packet += ubyteArrayOf(cmd, ext, data.size.toUByte())
                packet += data
            } else {


                // Worked example: 300 bytes is 0x012C, OR 0x8000 gives 0x812C, so the length bytes
                // sent are 0x81 then 0x2C. Payloads of 32768 bytes or more would spill into the
                // flag bit.
                var lengthRes = data.size
                lengthRes = lengthRes or  0x8000                    //Sets 2-byte mode
                
                var lengthHi = (lengthRes shr 8).toUByte()          //Get MSB
                var lengthLo = (lengthRes and 0xFF).toUByte()       //Get LSB

                packet += ubyteArrayOf(cmd, ext, lengthHi, lengthLo)
                packet += data
            }

            // CRC is taken after the payload is appended, so it covers header, command, extended
            // command, length and data.
            val crc = crcgen.crc16(packet, 0u)

            var crcHigh = (crc.toInt() and 0xFFFF) shr 8
            var crcLow = crc.toInt() and 0xFF

            var crcByteArr = ubyteArrayOf(crcHigh.toUByte(), crcLow.toUByte())
            
            packet += crcByteArr

            return packet 

        }

        /**
         * A reply passes only when its header matches HEADERR, byte 2 is the USER_CDC command, and
         * the CRC recomputed over all but the last two bytes equals those two bytes read
         * big-endian.
         */
        fun cdc2ValidateMessage(msg: UByteArray): Boolean {
            if(validateHeaderAndLength(msg)) {
                if(msg[2] != VEX_CDC.TYPES.USER_CDC.cmd) return false
                val crc = crcgen.crc16(msg.sliceArray(0..<msg.size-2), 0u)
                
                // Rebuilds the received CRC as high byte times 256 plus low byte, mirroring how
                // cdc2CommandWithData appends it.
                val crc2 = ((msg[msg.size-2].toInt() shl 8) + msg[msg.size-1].toInt()).toUShort()


                if (crc != crc2) {
                    Log.d(TAG, "CRC FAIL for $msg")

                    Log.d(TAG, "CRC 1: ${crc.toString()}")
                    
                    Log.d(TAG, "CRC 2: ${crc2.toString()}")
                    
                    return false
                } else {
                    Log.d(TAG, "CRC GOOD for $msg")
                    return true
                }
                
            }

            return false
        }

        /**
         * Reads the length field at byte 3. When bit 7 is set, the low seven bits are the high
         * byte and byte 4 is the low byte; otherwise byte 3 alone is the length. For example, 0x81
         * 0x2C gives 300, and 0x40 gives 64.
         */
        fun cdc2MessageGetLength(msg: UByteArray): Int {

            var len : Int

            var msb = msg[3].toInt() and  0xFF
            var lsb = msg[3]


            if (msb and 0x80 == 0x80) {
                msb = msg.get(3).toInt() and 0x7f
                lsb = msg.get(4)
            }
            else {
                msb = 0
                lsb = msg.get(3)
            }

            
            len = msb shl 8
            len += lsb.toInt() and 0xFF

            return len
        }

        /**
         * Adds 4 to the decoded length, and one more when the length is above 127 and so takes two
         * bytes. A length of 300 gives 305, and 124 gives 128.
         */
        fun cdc2MessageGetPacketLength(msg: UByteArray): Int {
            var len = 0;
            len = cdc2MessageGetLength(msg);

            // The extra byte accounts for the second length byte that lengths above 127 use.
            if (len > 127) len++
            len += 4
            return len

        }

      /**
       * Both short-form queries take their expected reply length from the command type, not from
       * the packet.
       */
      public fun query1(): Message {
            val commandType = VEX_CDC.TYPES.QUERY1
            val command = cdcCommand(commandType.cmd)
            return createMessage(
                command,
                commandType.replyLength
            )
        }

        public fun systemVersion(): Message {
            val commandType = VEX_CDC.TYPES.SYSTEM_VERSION
            val command = cdcCommand(commandType.cmd)
            return createMessage(
                command,
                commandType.replyLength
            )
        }

        /**
         * Checks only the first two bytes against HEADERR, the reply header, not against HEADERS.
         * A message shorter than those two bytes is rejected before any indexing.
         */
        public fun validateHeaderAndLength(msg: UByteArray): Boolean {
            if (msg.size < 2) {
                return false
            } else {

            if(msg[0] != VEX_CDC.HEADERR[0] || msg[1] != VEX_CDC.HEADERR[1]) return false

            return true;
            }
        }

        /**
         * Maps a command byte to its stored reply length and returns 0 for anything unrecognised.
         * USER_CDC returns whatever value VEX_Cdc2FileDataRead last wrote into it.
         */
        public fun getReplyLengthFromCommand(cmd: UByte): Int {
            if(cmd == VEX_CDC.TYPES.ACK.cmd ) return VEX_CDC.TYPES.ACK.replyLength
            if(cmd == VEX_CDC.TYPES.QUERY1.cmd ) return VEX_CDC.TYPES.QUERY1.replyLength
            if(cmd == VEX_CDC.TYPES.SYSTEM_VERSION.cmd ) return VEX_CDC.TYPES.SYSTEM_VERSION.replyLength
            if(cmd == VEX_CDC.TYPES.USER_CDC.cmd ) return VEX_CDC.TYPES.USER_CDC.replyLength

            return 0
        }

       /**
        * Payload is exactly two bytes, action then data, so the packet always uses the one-byte
        * length form.
        */
       fun VEX_Cdc2FileControl(action: UByte, data: UByte): Message {
            val command = VEX_CDC.TYPES.USER_CDC.cmd
            val extCmd = VEX_CDC.ECMDS.FILE_CTRL.cmd
            var data_Arr = ubyteArrayOf(action, data)
            
            val send = cdc2CommandWithData(command, extCmd, data_Arr)
            
            return createMessage(
                send,
                VEX_CDC.ECMDS.FILE_CTRL.replyLength
            )
        }

      public fun VEX_Cdc2FileExit(action: UByte): Message {
            val commandType = VEX_CDC.TYPES.USER_CDC
            val extCmd = VEX_CDC.ECMDS.FILE_EXIT.cmd
            var data = UByteArray(0)
            data += action
            val send = cdc2CommandWithData(commandType.cmd, extCmd, data)
            return createMessage(
                send,
                VEX_CDC.ECMDS.FILE_EXIT.replyLength
            )
        }

        /**
         * Payload is the address converted by UInt32_2ByteArr followed by the raw data, and its
         * total size decides between the one- and two-byte length forms.
         */
        public fun VEX_Cdc2FileDataWrite(address: UInt, data: UByteArray): Message {
            val commandType = VEX_CDC.TYPES.USER_CDC
            val extCmd = VEX_CDC.ECMDS.FILE_WRITE.cmd
            var res = UByteArray(0)
            res += CDCUtils.UInt32_2ByteArr(address, true)
            res += data
            val send = cdc2CommandWithData(commandType.cmd, extCmd, res)
            return createMessage(
                send,
                VEX_CDC.ECMDS.FILE_WRITE.replyLength
            )
        }

        /**
         * Payload is the converted address followed by the requested byte count.
         */
        public fun VEX_Cdc2FileDataRead(address: UInt, bytes: UShort): Message {
            val commandType = VEX_CDC.TYPES.USER_CDC
            val extCmd = VEX_CDC.ECMDS.FILE_READ.cmd
            var res = UByteArray(0)
            res += CDCUtils.UInt32_2ByteArr(address, true)
            res += CDCUtils.UInt16_2ByteArr(bytes, true)
            val send = cdc2CommandWithData(commandType.cmd, extCmd, res)

            // expected reply: requested bytes plus framing
            commandType.replyLength = (bytes + 2u + 6u + 2u + 1u).toInt()
            if(bytes > 123u) commandType.replyLength += 1

            return createMessage(
                send,
                commandType.replyLength 
            )
        }

        /**
         * Payload is vid, options, then the name bytes padded with zeros.
         */
        fun VEX_Cdc2FileLinkFile(vid: UByte, options: UByte, name: String): Message {
            val commandType = VEX_CDC.TYPES.USER_CDC
            val extCmd = VEX_CDC.ECMDS.FILE_LINK.cmd
            var data = UByteArray(0)
            var nameData = ubyteArrayOf()

            data += ubyteArrayOf(vid, options)

            Log.d(TAG, name)
            Log.d(TAG, name.toByteArray().toString())
            nameData = name.toByteArray().toUByteArray()

            data += nameData

            // The range 0..(23 - n) appends 24 - n zeros, so a name of n bytes up to 24 fills
            // exactly 24 bytes: "abc" gets 21 zeros. Longer names are neither truncated nor
            // padded.
            for(i in 0..(23-nameData.size)) {
               data += 0.toUByte()
            }
            

            val send = cdc2CommandWithData(commandType.cmd, extCmd, data)
            
            return createMessage(
                send,
                VEX_CDC.ECMDS.FILE_LINK.replyLength
            )
        }

       /**
        * Payload is just vid and options, two bytes.
        */
       public fun VEX_Cdc2FileDir(vid: UByte, options: UByte): Message {
            val commandType = VEX_CDC.TYPES.USER_CDC
            val extCmd = VEX_CDC.ECMDS.FILE_DIR.cmd
            var data = UByteArray(0)

            data += ubyteArrayOf(vid, options)
            

            val send = cdc2CommandWithData(commandType.cmd, extCmd, data)
            
            return createMessage(
                send,
                VEX_CDC.ECMDS.FILE_DIR.replyLength
            )
        }

        /**
         * Payload is the entry index followed by a zero byte. The reply is decoded by
         * decodeFileEntryReply, which accepts the FILE_DIR_ENTRY extended command.
         */
        public fun VEX_Cdc2FileDirEntry(index: UByte): Message {
            val commandType = VEX_CDC.TYPES.USER_CDC
            val extCmd = VEX_CDC.ECMDS.FILE_DIR_ENTRY.cmd
            var data = UByteArray(0)

            data += ubyteArrayOf(index, 0u)
            

            val send = cdc2CommandWithData(commandType.cmd, extCmd, data)
            
            return createMessage(
                send,
                VEX_CDC.ECMDS.FILE_DIR_ENTRY.replyLength
            )
        }


        /**
         * Same layout as VEX_Cdc2FileLinkFile: vid, options and a name padded to 24 bytes. Only
         * the extended command and reply length differ.
         */
        fun VEX_Cdc2FileLoadAndRun(vid: UByte, options: UByte, name: String): Message {
            val commandType = VEX_CDC.TYPES.USER_CDC
            val extCmd = VEX_CDC.ECMDS.FILE_LOAD.cmd
            var data = UByteArray(0)
            var nameData = ubyteArrayOf()

            data += ubyteArrayOf(vid, options)

            Log.d(TAG, name)
            Log.d(TAG, name.toByteArray().toString())
            nameData = name.toByteArray().toUByteArray()

            data += nameData

            for(i in 0..(23-nameData.size)) {
               data += 0.toUByte()
            }

            Log.d(TAG, data.toString())

            val send = cdc2CommandWithData(commandType.cmd, extCmd, data)

            
            return createMessage(
                send,
                VEX_CDC.ECMDS.FILE_LOAD.replyLength
            )
        }

        /**
         * Payload is vid, options and a name zero-padded to 24 bytes. decodeFileEntryReply also
         * accepts the FILE_GET_INFO extended command in its reply.
         */
        fun VEX_Cdc2FileMetadataGet(vid: UByte, options: UByte, name: String): Message {
            val commandType = VEX_CDC.TYPES.USER_CDC
            val extCmd = VEX_CDC.ECMDS.FILE_GET_INFO.cmd
            var data = UByteArray(0)
            var nameArr = name.toByteArray().toUByteArray()
            data += ubyteArrayOf(vid, options)
            data += nameArr
            for(i in 0..(23-nameArr.size)) {
               data += 0.toUByte()
            }
            val send = cdc2CommandWithData(commandType.cmd, extCmd, data)
            
            return createMessage(
                send,
                VEX_CDC.ECMDS.FILE_GET_INFO.replyLength
            )
        }

        /**
         * Layout is vid, options, address as 4 bytes, type as 1 byte, version as 4 bytes, then a
         * name padded to 24 bytes. That is 35 bytes for a name of 24 bytes or fewer.
         */
        fun VEX_Cdc2FileMetadataSet(vid: UByte, options: UByte, addr: Int, type: UByte, version: Int, name: String): Message {
            val commandType = VEX_CDC.TYPES.USER_CDC
            val extCmd = VEX_CDC.ECMDS.FILE_SET_INFO.cmd
            var data = UByteArray(0)
            data += ubyteArrayOf(vid, options)
            // ByteBuffer writes big-endian by default; CDC2 fields are little-endian.
            var bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
            bb.putInt(addr)
            data += bb.array().toUByteArray()
            data += type
            bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
            bb.putInt(version)
            data += bb.array().toUByteArray()
            var nameArr = name.toByteArray().toUByteArray()
            data += nameArr
            for(i in 0..(23-nameArr.size)) {
               data += 0.toUByte()
            }

            val send = cdc2CommandWithData(commandType.cmd, extCmd, data)
            
            return createMessage(
                send,
                VEX_CDC.ECMDS.FILE_SET_INFO.replyLength
            )
        }

        /**
         * Same vid, options and 24-byte padded name layout as the other name-based file commands.
         */
        fun VEX_Cdc2FileErase(vid: UByte, options: UByte, name: String): Message{
            val commandType = VEX_CDC.TYPES.USER_CDC
            val extCmd = VEX_CDC.ECMDS.FILE_ERASE.cmd
            var data = UByteArray(0)
            var nameArr = name.toByteArray().toUByteArray()
            data += ubyteArrayOf(vid, options)
            data += nameArr
            for(i in 0..(23-nameArr.size)) {
               data += 0.toUByte()
            }
            val send = cdc2CommandWithData(commandType.cmd, extCmd, data)
            
            return createMessage(
                send,
                VEX_CDC.ECMDS.FILE_ERASE.replyLength
            )
        }


        /**
         * Same vid, options and 24-byte padded name layout; only FILE_USER_STAT and its reply
         * length differ.
         */
        fun VEX_Cdc2FileUserStatus(vid: UByte, options: UByte, name: String): Message{
            val commandType = VEX_CDC.TYPES.USER_CDC
            val extCmd = VEX_CDC.ECMDS.FILE_USER_STAT.cmd
            var data = UByteArray(0)
            var nameArr = name.toByteArray().toUByteArray()
            data += ubyteArrayOf(vid, options)
            data += nameArr
            for(i in 0..(23-nameArr.size)) {
               data += 0.toUByte()
            }

            val send = cdc2CommandWithData(commandType.cmd, extCmd, data)
            
            return createMessage(
                send,
                VEX_CDC.ECMDS.FILE_USER_STAT.replyLength
            )
        }

      /**
       * Takes no payload, so it uses cdc2Command and the packet carries a zero length byte.
       */
      public fun VEX_Cdc2FlagsStatus(): Message {
            val commandType = VEX_CDC.TYPES.USER_CDC
            val extCmd = VEX_CDC.ECMDS.SYS_STATUS.cmd

            val send = cdc2Command(commandType.cmd, extCmd)
            
            return createMessage(
                send, 
                VEX_CDC.ECMDS.SYS_STATUS.replyLength
            )
        }

       /**
        * Key and value are each written as their String.toByteArray bytes followed by a zero
        * terminator. For example, key "ab" and value "c" give a 5-byte payload.
        */
       public fun VEX_Cdc2KeyValueSave(key: VEXDataKeys, value: String): Message {
            val commandType = VEX_CDC.TYPES.USER_CDC
            val extCmd = VEX_CDC.ECMDS.KEYVALUE_SAVE.cmd
            var data = UByteArray(0)

            data += key.entry.toByteArray().toUByteArray()
            data += 0.toUByte()

            data += value.toByteArray().toUByteArray()
            data += 0.toUByte()
            
            val send = cdc2CommandWithData(commandType.cmd, extCmd, data)
            return createMessage(
                send,
                VEX_CDC.ECMDS.KEYVALUE_SAVE.replyLength
            )
        }

        /**
         * Unlike the save command, the key is sent without a trailing zero byte.
         */
        public fun VEX_Cdc2KeyValueRequest(key: VEXDataKeys): Message {
            val commandType = VEX_CDC.TYPES.USER_CDC
            val extCmd = VEX_CDC.ECMDS.KEYVALUE_LOAD.cmd
            var data = UByteArray(0)

            data += key.entry.toByteArray().toUByteArray()
            
            val send = cdc2CommandWithData(commandType.cmd, extCmd, data)
            return createMessage(
                send,
                VEX_CDC.ECMDS.KEYVALUE_LOAD.replyLength
            )
        }


        /**
         * A non-empty payload is framed with its length. An empty one goes through cdc2Command,
         * which produces the same bytes as framing an empty array.
         */
        fun VEX_Cdc2FactoryPing(data: UByteArray): Message {
            val commandType = VEX_CDC.TYPES.USER_CDC
            val extCmd = VEX_CDC.ECMDS.FACTORY_PING.cmd

            var send: UByteArray

            if (!data.isEmpty()) {
                if(data.size > 0) send = cdc2CommandWithData(commandType.cmd, extCmd, data)
                else send = cdc2Command(commandType.cmd, extCmd)
            } else {
                send = cdc2Command(commandType.cmd, extCmd)
            }
            
            return createMessage(
                send,
                VEX_CDC.ECMDS.FACTORY_PING.replyLength
            )
        }

        /**
         * Sends an empty payload; the len argument is not placed in the packet.
         */
        fun VEX_Cdc2FactoryPong(len: UShort): Message {
            val commandType = VEX_CDC.TYPES.USER_CDC
            val extCmd = VEX_CDC.ECMDS.FACTORY_PONG.cmd
            var data = UByteArray(0)

            val send = cdc2CommandWithData(commandType.cmd, extCmd, data)
            
            return createMessage(
                send,
                VEX_CDC.ECMDS.FACTORY_PONG.replyLength
            )
        }


        /**
         * Payload is operation, target, vid and options, then the size of src, the address and the
         * CRC-32 of src, each as 4 bytes. These are followed by a 4-byte extension, a 4-byte
         * timestamp, a 4-byte version and a 24-byte name field, 52 bytes in all. An empty src
         * sends 0 for both size and CRC.
         */
        fun VEX_Cdc2FileInitialize(operation: UByte, target: UByte, vid: UByte, options: UByte, src: UByteArray, addr: UInt, name: String, ext: String, exttype: UByte = 0u, file_version: UInt): Message {
            val commandType = VEX_CDC.TYPES.USER_CDC
            val extCmd = VEX_CDC.ECMDS.FILE_INIT.cmd
            val array = ubyteArrayOf(0u, 0u, 0u, 0u)
            var date = Date()

            var data = UByteArray(0)

            var nameArr = name.toByteArray().toUByteArray()

            data += ubyteArrayOf(operation, target, vid, options)  + when {
                src.isNotEmpty() -> CDCUtils.UInt32_2ByteArr(src.size.toUInt(), true)
                else -> CDCUtils.UInt32_2ByteArr(0u, true)
            } + CDCUtils.UInt32_2ByteArr(addr, true) + CDCUtils.UInt32_2ByteArr(if (src.isNotEmpty()) crcgen.crc32(src, 0u) else 0u, true)


            var fileExt = ext
            // A "gz" extension is sent as "bin".
            if (ext == "gz") {
                fileExt = "bin"
            }

            // Fills the four extension bytes from the text and pads the unused ones with exttype.
            // "bin" with the default exttype becomes b, i, n, 0.
            for (i in 0..3) {
                if (fileExt.length > i) {
                    array[i] = fileExt.toByteArray().toUByteArray()[i];
                } else {
                    array[i] = exttype
                }
            }

            // Current time in whole seconds since the Unix epoch, shifted by subtracting
            // VEX_CDC.J2000_EPOCH before it is packed as 4 bytes.
            var sec = (date.time / 1000) 
            var sec1 = sec - VEX_CDC.J2000_EPOCH //convert from unix epoch time to VEX epoch

            
            data += array.copyOf() + CDCUtils.UInt32_2ByteArr(sec1.toUInt(), true) + CDCUtils.UInt32_2ByteArr(file_version, true)

            // Copies at most 23 name bytes, cutting longer names and zero-filling shorter ones.
            // The extra zero appended afterwards always leaves the 24-byte field terminated.
            for(i in 0..22) {
                if (nameArr.size > i) {
                    data += nameArr[i]
                } else {
                    data += 0.toUByte()
                }
            }


            data += 0.toUByte()

            Log.d(TAG, data.toString())

            val send = cdc2CommandWithData(commandType.cmd, extCmd, data)
            
            return createMessage(
                send,
                VEX_CDC.ECMDS.FILE_INIT.replyLength
            )

        }


        /**
         * Starts from an entry whose ackValue is 0xFF and returns it unchanged when the reply
         * fails validation or carries the wrong extended command. Callers can test ackValue to
         * tell a decoded entry from a rejected reply.
         */
        fun decodeFileEntryReply(msg: UByteArray): vexcdc_fileDirectoryEntry {
            var entry = vexcdc_fileDirectoryEntry(0xFFu, 0u, 0u, 0u, 0u, null, 0u, 0u, null)

            if(!cdc2ValidateMessage(msg)) return entry

            if(msg[4] != VEX_CDC.ECMDS.FILE_DIR_ENTRY.cmd && msg[4] != VEX_CDC.ECMDS.FILE_GET_INFO.cmd) return entry
            entry.ackValue = msg[5]
            entry.index = msg[6]

            // Fields are read only for an ACK reply of at least 57 bytes. Otherwise the entry
            // carries just the ack and index bytes.
            if(entry.ackValue != VEX_CDC.CDC2_ACK_TYPES.CDC2_ACK.toUByte()) return entry
            if(msg.size < 57) return entry

            // Layout after the index: size at 7-10, load address at 11-14, CRC at 15-18, type text
            // at 19-22, timestamp at 23-26, version at 27-30, each decoded by
            // CDCUtils.byteToUInt32 except the type.
            entry.size = CDCUtils.byteToUInt32(msg.sliceArray(7..10))
            entry.loadAddress = CDCUtils.byteToUInt32(msg.sliceArray(11..14))
            entry.fileCRC = CDCUtils.byteToUInt32(msg.sliceArray(15..18))
            entry.fileType = msg.sliceArray(19..22).toByteArray().toString(Charsets.UTF_8)
            entry.timeStamp = CDCUtils.byteToUInt32(msg.sliceArray(23..26))
            entry.version = CDCUtils.byteToUInt32(msg.sliceArray(27..30))

            var x: Int = 31
            entry.name = ""

            // The name runs from byte 31 up to the first zero byte. Each byte is decoded as UTF-8
            // on its own and appended.
            while(msg[x] != 0.toUByte()) {
                entry.name += msg.sliceArray(x..x).toByteArray().toString(Charsets.UTF_8)
                x++
            }

            return entry
        }

    }
}
