/*
 * Gson adapter that stores a ULong or Long as a decimal string and parses it back as a ULong;
 * other types throw.
 */
package com.rm.vcj.utils

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

object ULongSerializer : TypeAdapter<Any>() {

    override fun write(writer: JsonWriter, value: Any) {
        val data = when (value) {
            is ULong -> value.toString()
            is Long -> value.toULong().toString()
            else -> throw RuntimeException("cannot recognize ${value::class.qualifiedName}")
        }
        writer.value(data)
    }

    override fun read(reader: JsonReader): Any? {
        val value = reader.nextString()
        // toULong throws NumberFormatException on negative or non-numeric text.
        return value.toULong()
    }
}
