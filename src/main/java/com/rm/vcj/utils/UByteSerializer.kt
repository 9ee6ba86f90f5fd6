/*
 * Gson adapter that writes a UByte or Byte as an unsigned number from 0 to 255 and reads it back
 * as a UByte.
 */
package com.rm.vcj.utils

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

object UByteSerializer : TypeAdapter<Any>() {

    override fun write(writer: JsonWriter, value: Any) {
        val data = when (value) {
            is UByte -> value.toByte()
            is Byte -> value
            else -> throw RuntimeException("cannot recognize ${value::class.qualifiedName}")
        }
        // Byte -1 widens to 0xFFFFFFFF, and the mask leaves 255.
        writer.value((data.toUInt() and 0xFFu).toShort())
    }

    override fun read(reader: JsonReader): Any? {
        // Reading 255 gives Byte -1, which is UByte 255.
        val value = reader.nextInt().toByte()
        return value.toUByte()
    }
}
