/*
 * Gson adapter that writes a UInt or Int as an unsigned JSON number and reads it back as a UInt;
 * other types throw.
 */
package com.rm.vcj.utils

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

object UIntSerializer : TypeAdapter<Any>() {

    override fun write(writer: JsonWriter, value: Any) {
        val data = when (value) {
            is UInt -> value.toInt()
            is Int -> value
            else -> throw RuntimeException("cannot recognize ${value::class.qualifiedName}")
        }

        // Int -1 is written as 4294967295.
        writer.value(data.toUInt().toLong() and 0xFFFFFFFFL)
    }

    override fun read(reader: JsonReader): Any? {
        // Read as a Long so that 4294967295 fits; narrowing then gives Int -1, which is UInt
        // 4294967295.
        val value = reader.nextLong().toInt()
        return value.toUInt()
    }
}
