/*
 * Gson adapter that turns a Bundle into a flat JSON object and back. write copies each non-null
 * entry into a JSON object as a primitive, and read rebuilds a Bundle from such an object. Both go
 * through the shared JsonElement adapter. Values that are not String, Number or Boolean come back
 * as strings.
 */
package com.rm.vcj.utils

import android.os.Bundle
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

object BundleSerializer : TypeAdapter<Bundle>() {

    /**
     * Created on first use and then reused by write and read.
     */
    val elementAdapter: TypeAdapter<JsonElement> by lazy { Gson().getAdapter(JsonElement::class.java) }

    override fun write(writer: JsonWriter, bundle: Bundle) {
        val jsonObject = JsonObject()

        bundle.keySet().forEach { key ->
            val value = bundle.get(key) ?: return@forEach
            if (value is String) {
                jsonObject.addProperty(key, value)
            } else if (value is Number) {
                jsonObject.addProperty(key, value)
            } else if (value is Boolean) {
                jsonObject.addProperty(key, value)
            } else {
                // Any other type, such as a nested Bundle or an array, is stored as its toString
                // text.
                jsonObject.addProperty(key, value.toString())
            }
        }
        elementAdapter.write(writer, jsonObject)
    }

    override fun read(reader: JsonReader): Bundle {
        val bundle = Bundle()

        val jsonObject = elementAdapter.read(reader).asJsonObject
        jsonObject.entrySet().forEach { entry ->
            val key = entry.key
            val valueObject = entry.value
            val primitiveValue = valueObject.asJsonPrimitive

            when {
                primitiveValue.isString -> {
                    bundle.putString(key, primitiveValue.asString)
                }

                primitiveValue.isNumber -> {
                    val number = primitiveValue.asNumber
                    // The choice follows the JSON text: "2.5" and "3.0" become doubles, while "3"
                    // becomes an int.
                    when (number.toString().contains('.') || number is Double) {
                        true -> bundle.putDouble(key, number.toDouble())
                        else -> bundle.putInt(key, number.toInt())
                    }
                }

                primitiveValue.isBoolean -> {
                    bundle.putBoolean(key, primitiveValue.asBoolean)
                }

                else -> {
                    // Keeps the entry as text when the primitive is not a string, number or
                    // boolean.
                    bundle.putString(key, primitiveValue.asString)
                }
            }
        }
        return bundle
    }
}
