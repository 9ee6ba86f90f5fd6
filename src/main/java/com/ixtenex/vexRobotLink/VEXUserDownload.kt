/*
 * Drives one file download to the robot as a sequence of CDC2 request messages and reply decodes,
 * keeping all progress in the single shared downloadData record. downloadData_Init builds that
 * record and returns the file-initialize message, and the caller feeds the robot's reply to
 * download_FileInitResponse, which may lower the chunk size. After that, download_sendBlock and
 * download_FileWriteResponse alternate, each acked write advancing the offset and address, until
 * download_sendBlock returns null. Then come the optional link message and the exit message. Each
 * response method returns the raw ack byte, and on a non-ack it stores an error text and sets
 * downloadError.
 */
package com.ixtenex.vexRobotLink

import android.util.Log

class VEXUserDownload {
    /**
     * Each reply holder is filled by the matching decode method below, and its ack stays 0xff when
     * the message fails validation or carries a different command.
     */
    class fileExitReply(
        var ack: UByte
    )
    class fileLinkReply(
        var ack: UByte
    )
    class fileWriteReply(
        var ack: UByte
    )
    /**
     * packetSize, fileSize and crc32 are filled in only when ack is an acknowledge; otherwise they
     * stay 0.
     */
    class fileHeaderReply(
        var ack: UByte,
        var packetSize: UShort,
        var fileSize: UInt,
        var crc32: UInt
    )

    /**
     * Null arguments are replaced by defaults in init: downloadTarget 0, the three flags false,
     * vid 1 and exttype 0.
     */
    class downloadInfo(
        fileName: String,
        fileExtention: String,
        downloadTarget: UByte?,
        fileDataBuff: UByteArray,
        downloadState: UByte,
        nextAddress: UInt,
        fileChunkSize: Int,
        fileOffset: Int,
        downloadLastBlock: Boolean?,
        downloadComplete: Boolean?,
        downloadError: Boolean?,
        vid: UByte?,
        exttype: UByte?,
        file_version: UInt?
    ){
        var fileName: String
        var fileExt: String
        var vid: UByte = 1u
        var exttype: UByte? = 0u
        /**
         * download_sendLinkFileMessage reads linkfile and linkfilevid with !!, so both must be set
         * before it is called.
         */
        var linkfile: String? = ""
        var linkfilevid: UByte? = 0u
        var fileVersion: UInt?
        var nextAddress: UInt
        /**
         * Maximum bytes per data write, taken from the caller and possibly lowered by the
         * initialize reply.
         */
        var fileChunkSize: Int
        /**
         * Index into fileDataBuf of the next byte to send; it moves only when a write is acked, by
         * lastChunkSize, the padded size of the last block built.
         */
        var fileOffset: Int
        var downloadTarget: UByte?
        var fileDataBuf: UByteArray
        var downloadState: UByte
        var downloadLastBlock: Boolean?
        var downloadComplete: Boolean?
        var downloadError: Boolean?
        var downloadErrorMsg: String?
        var lastChunkSize: UInt
        init{
            this.fileName = fileName
            this.fileExt = fileExtention
            if (downloadTarget == null)
                this.downloadTarget = 0u
            else
                this.downloadTarget = downloadTarget
            this.fileDataBuf = fileDataBuff
            this.downloadState = downloadState
            this.nextAddress = nextAddress
            this.fileChunkSize = fileChunkSize
            // The offset always starts at 0 whatever fileOffset is passed.
            this.fileOffset = 0;
            this.fileVersion = file_version
            if (downloadLastBlock == null)
                this.downloadLastBlock = false
            else
                this.downloadLastBlock = downloadLastBlock
            if (downloadComplete == null)
                this.downloadComplete = false
            else
                this.downloadComplete = downloadComplete
            if (downloadError == null)
                this.downloadError = false
            else
                this.downloadError = downloadError
            if (vid == null)
                this.vid = 1u
            else
                this.vid = vid
            if (exttype == null)
                this.exttype = 0u
            else
                this.exttype = exttype
            downloadErrorMsg = ""
            lastChunkSize = 0u;
        }
    }

    companion object{
        const val TAG = "VEXUserDownload"
    }

    var downloadTarget: UInt =0u;
    var downloadAddress: UInt =0u;
    var downloadAutorun: UInt =0u;
    /**
     * Holds whatever ack code decodeFileNack last translated.
     */
    var lastStatus: UByte =0u;
    var downloadData: downloadInfo? = null;

    /**
     * Gives "None" only before any download is set up; after setup it is an empty string until a
     * nack stores a message.
     */
    val downloadErrorString: String
        get(){
            return downloadData?.downloadErrorMsg ?: "None"
        }

    /**
     * Replaces any earlier download state and returns the initialize message to send first;
     * chunkSize is only the requested size until the reply is handled.
     */
    fun downloadData_Init(fileName: String, fileExtention: String, fileVID: UByte = 1u, fileVersion: UInt = 1u,
                          fileData: UByteArray, chunkSize: Int, linkFileVID: UByte= 0u, linkFileName: String?=null,
                          fileStartAddress: UInt = VEX_CDC.USER_FLASH_USR_CODE_START.toUInt(), extType: UByte?= null, downloadTarget: UByte? = 1u): Message {
        downloadData = downloadInfo( fileName, fileExtention,
            downloadTarget =downloadTarget,
            fileDataBuff = fileData,
            downloadState = 0u,
            nextAddress = fileStartAddress,
            fileChunkSize = chunkSize,
            fileOffset=0,
            downloadLastBlock = null, downloadComplete = null, downloadError = null,
            vid = fileVID, exttype = extType, file_version = fileVersion   )
        // The link fields are not constructor parameters, so they are set after construction.
        downloadData?.linkfile = linkFileName
        downloadData?.linkfilevid = linkFileVID
        // downloadData was just assigned, so the !! cannot fail here.
        return download_FileTransferHeader(downloadData!!)

    }


    private fun download_FileTransferHeader(info: downloadInfo): Message {
        val message: Message

        // target 0 is DDR, 1 is QSPI; files over 2 MB do not go to QSPI
        if (info.downloadTarget == null)
            info.downloadTarget = 1u
        // A buffer larger than USER_FLASH_MAX_FILE_SIZE that is aimed at target 1 is redirected to
        // target 0, and any other target is left as it is.
        if (((info.fileDataBuf.size) > VEX_CDC.USER_FLASH_MAX_FILE_SIZE) && info.downloadTarget == 1.toUByte())
            info.downloadTarget = 0u

        Log.d(
            TAG,
            "download to " + CDCUtils.hex8(info.nextAddress) + "  with " + info.fileDataBuf.size + "  bytes"
        )

        // Any target other than 0 or 1 is logged as SYS.
        when(info.downloadTarget)
        {
            0.toUByte() -> Log.d(TAG,"download target is DDR")
            1.toUByte() -> Log.d(TAG,"download target is QSPI")
            else ->
                Log.d(TAG,"download target is SYS")
        }

        // The whole buffer, start address and name go into the initialize message; exttype and
        // fileVersion are read with !!, so neither may be null.
        message = CDCMessageUtils.VEX_Cdc2FileInitialize(
            operation = VEX_CDC.FILE_FUNC_SAVE.toUByte(),
            target = info.downloadTarget!!,
            vid = info.vid,
            options = VEX_CDC.OPTIONS.FILE_OVERWRITE.toUByte(),
            src = info.fileDataBuf,
            addr = info.nextAddress,
            name = info.fileName,
            ext = info.fileExt,
            exttype = info.exttype!!,
            file_version = info.fileVersion!!
        )
        return message
    }

    /**
     * A reply packetSize is adopted only when it is between 1 and the requested size, so a request
     * of 4096 with a reply of 1024 gives 1024, while a reply of 0 or 8192 keeps 4096; the offset
     * is reset to 0 either way.
     */
    fun download_FileInitResponse(reply: UByteArray): UByte{
        var reply = decodeFileInitReply(reply)
        if (reply.ack != VEX_CDC.CDC2_ACK_TYPES.CDC2_ACK.toUByte()) {
            downloadData?.downloadErrorMsg = decodeFileNack(reply.ack)
            downloadData?.downloadError = true
        }
        else {
            if ((reply.packetSize > 0u) && (reply.packetSize <= (downloadData!!.fileChunkSize).toUInt()))
                downloadData?.fileChunkSize = 0xffff and reply.packetSize.toInt()
            else
                downloadData?.fileChunkSize = downloadData?.fileChunkSize!!

            downloadData?.fileOffset = 0
            Log.d(TAG, "download chunk size is ${downloadData?.fileChunkSize}")
        }
        return reply.ack
    }

    /**
     * On ack, the offset and address both move by lastChunkSize, so nextAddress minus the start
     * address always equals fileOffset; on a nack nothing moves, and the next download_sendBlock
     * rebuilds the same block.
     */
    fun download_FileWriteResponse(reply: UByteArray): UByte{
        var reply = decodeFileWriteReply(reply)
        if (reply.ack != VEX_CDC.CDC2_ACK_TYPES.CDC2_ACK.toUByte()) {
            downloadData?.downloadErrorMsg = decodeFileNack(reply.ack)
            downloadData?.downloadError = true
        }
        else {
            downloadData!!.fileOffset = downloadData!!.fileOffset + downloadData!!.lastChunkSize.toInt()
            downloadData!!.nextAddress = downloadData!!.nextAddress + downloadData!!.lastChunkSize
        }
        return reply.ack
    }
    /**
     * The exit reply sets the error fields on a nack and changes no other state.
     */
    fun download_FileCompleteResponse(reply: UByteArray): UByte{
        var reply = decodeFileExitReply(reply)
        if (reply.ack != VEX_CDC.CDC2_ACK_TYPES.CDC2_ACK.toUByte()) {
            downloadData?.downloadErrorMsg = decodeFileNack(reply.ack)
            downloadData?.downloadError = true
        }
        return reply.ack
    }

    /**
     * Handled like the exit reply: a nack sets the error fields and nothing else changes.
     */
    fun download_LinkFileResponse(reply: UByteArray): UByte{
        var reply = decodeFileLinkReply(reply)
        if (reply.ack != VEX_CDC.CDC2_ACK_TYPES.CDC2_ACK.toUByte()) {
            downloadData?.downloadErrorMsg = decodeFileNack(reply.ack)
            downloadData?.downloadError = true
        }
        return reply.ack
    }

    /**
     * Returns null once fileOffset reaches the buffer size, which is the caller's signal that all
     * data has been acked; calling it again without a write reply rebuilds the same block and
     * overwrites lastChunkSize.
     */
    fun download_sendBlock(): Message? {
        var buf: UByteArray

        if (downloadData!!.fileOffset >= downloadData!!.fileDataBuf.size) return null
        // Only a remainder strictly larger than the chunk is cut to chunk size, so a remainder
        // equal to the chunk goes to the final-block branch.
        if ((downloadData!!.fileDataBuf.size - downloadData!!.fileOffset) > downloadData!!.fileChunkSize) {
            buf = downloadData!!.fileDataBuf.sliceArray(
                downloadData!!.fileOffset until
                    (downloadData!!.fileOffset + downloadData!!.fileChunkSize)
            )
        } else {
            buf = downloadData!!.fileDataBuf.sliceArray(downloadData!!.fileOffset until (downloadData!!.fileDataBuf.size))
            // the last block is padded to a multiple of 4 bytes
            while ((buf.size) % 4 != 0)
                buf = buf.plus(0.toUByte())
        }
        // Recording the padded size means a 10-byte tail sent as 12 bytes advances the offset to
        // 12, which is past the size of 10 and ends the loop.
        downloadData!!.lastChunkSize = buf.size.toUInt()
        Log.d(TAG, "Write addr ${CDCUtils.hex8(downloadData!!.nextAddress)} Size  + ${buf.size} ")
        return CDCMessageUtils.VEX_Cdc2FileDataWrite(downloadData!!.nextAddress, buf)
    }

    fun download_sendLinkFileMessage(): Message {
        // The second argument is fixed at 0, and both link fields must be non-null.
        return CDCMessageUtils.VEX_Cdc2FileLinkFile(downloadData!!.linkfilevid!!, 0u, downloadData!!.linkfile!!)

    }

    fun download_sendDownloadComplete(showRunScreen: Boolean): Message {
        // Passes 3 when the run screen is requested and 0 otherwise.
        val doAutorun:UByte = if (showRunScreen) 3u else 0u
        return CDCMessageUtils.VEX_Cdc2FileExit(doAutorun)
    }

    fun download_progress(): UByte{
        // Progress is offset over size times 100, truncated, so 2048 of 8192 bytes gives 25; after
        // a padded last block it can exceed 100 (12 of 10 gives 120), and an empty buffer gives 0
        // because NaN converts to 0.
        return ((downloadData!!.fileOffset*1.0) / (downloadData!!.fileDataBuf.size) * 100).toUInt().toUByte()
    }

    /**
     * Decoding starts from ack 0xff, which decodeFileNack reports as "nak received"; the command
     * byte is at index 4 and the ack at index 5.
     */
    fun decodeFileInitReply(msg: UByteArray): fileHeaderReply {
        val reply = fileHeaderReply(ack = 0xffu, packetSize = 0u, fileSize = 0u, crc32 = 0u)
        if (CDCMessageUtils.cdc2ValidateMessage(msg))
            if (msg[4] == VEX_CDC.ECMDS.FILE_INIT.cmd) {
                reply.ack = msg[5]
                if (reply.ack != VEX_CDC.CDC2_ACK_TYPES.CDC2_ACK.toUByte()) return reply // a nack ends at its ack byte
                // Packet size comes from bytes 6 to 7, file size from 8 to 11 and CRC from 12 to
                // 15; they are read only after an ack, because a nack reply ends at its ack byte.
                reply.packetSize = CDCUtils.byteToUInt16(msg.sliceArray(6..7))
                reply.fileSize = CDCUtils.byteToUInt32(msg.sliceArray(8..11))
                reply.crc32 = CDCUtils.byteToUInt32(msg.sliceArray(12..15))
                Log.d(
                    TAG, "packetsize ${reply.packetSize} ")
            }

        return reply
    }

    /**
     * The write, exit and link decoders follow the same pattern and read only the ack byte.
     */
    fun decodeFileWriteReply(msg: UByteArray): fileWriteReply {
        val reply = fileWriteReply(ack = 0xffu)
        if (CDCMessageUtils.cdc2ValidateMessage(msg))
            if (msg[4] == VEX_CDC.ECMDS.FILE_WRITE.cmd) {
                reply.ack = msg[5]
            }
        return reply
    }

    fun decodeFileExitReply(msg: UByteArray): fileExitReply {
        val reply = fileExitReply(ack = 0xffu)
        if (CDCMessageUtils.cdc2ValidateMessage(msg))
            if (msg[4] == VEX_CDC.ECMDS.FILE_EXIT.cmd) {
                reply.ack = msg[5]
            }
        return reply
    }

    fun decodeFileLinkReply(msg: UByteArray): fileLinkReply {
        val reply = fileLinkReply(ack = 0xffu)
        if (CDCMessageUtils.cdc2ValidateMessage(msg))
            if (msg[4] == VEX_CDC.ECMDS.FILE_LINK.cmd) {
                reply.ack = msg[5]
            }
        return reply
    }

    /**
     * Translates an ack code to text for downloadErrorMsg and records it in lastStatus; any code
     * not listed gives a generic message rather than failing.
     */
    fun decodeFileNack(ack: UByte): String {
        lastStatus = ack
        val message = when(ack){
            0x76.toUByte() -> "ack received"
            0xff.toUByte() -> "nak received"
            0xce.toUByte() -> "bad packet crc"
            0xd0.toUByte() -> "payload length error"
            0xd1.toUByte() -> "requested transfer size too large"
            0xd2.toUByte() -> "program crc error"
            0xd3.toUByte() -> "program file not found error"
            0xd4.toUByte() -> "file transfer is not initialized"
            0xd5.toUByte() -> "initialization invalid for this funtion"
            0xd6.toUByte() -> "data alignment error (not multiple of 4 bytes)"
            0xd7.toUByte() -> "invalid packet address"
            0xd8.toUByte() -> "download incomplete"
            0xd9.toUByte() -> "directory entry at index does not exist"
            0xda.toUByte() -> "max user files on file system"
            0xdb.toUByte() -> "program exists and overwrite flag not set"
            0xdc.toUByte() -> "file could not be writtem, file system may be full"
            else -> "unknown nak received"
        }
        Log.d(TAG, message)
        return message
    }
}
