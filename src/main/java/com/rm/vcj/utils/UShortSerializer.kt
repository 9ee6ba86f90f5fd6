/*
 * Gson adapter that writes a UShort or Short as an unsigned number from 0 to 65535 and reads it
 * back as a UShort; other types throw RuntimeException.
 */
package com.rm.vcj.utils

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

object UShortSerializer : TypeAdapter<Any>() {

    override fun write(writer: JsonWriter, value: Any) {
        val data = when (value) {
            is UShort -> value.toShort()
            is Short -> value
            else -> throw RuntimeException("cannot recognize ${value::class.qualifiedName}")
        }
        // Short -1 widens to 0xFFFFFFFF, and the mask leaves 65535.
        writer.value((data.toUInt() and 0xFFFFu).toInt())
    }

    override fun read(reader: JsonReader): Any? {
        // Reading 65535 narrows to Short -1, which is UShort 65535.
        val value = reader.nextInt().toShort()
        return value.toUShort()
    }
}
