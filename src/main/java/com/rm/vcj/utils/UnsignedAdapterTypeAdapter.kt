/*
 * Serializes an object of the target class by walking its Kotlin member properties and writing
 * each one under its own JSON name. Unsigned property types go straight to their serializers, and
 * other types go to a Gson adapter. Reading goes the other way: the JSON object is parsed as a
 * tree, each key's first letter is uppercased, and the delegate adapter builds the instance from
 * that tree.
 */
package com.rm.vcj.utils

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import kotlin.UByte
import kotlin.UInt
import kotlin.ULong
import kotlin.UShort
import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaType

/** Converts between UpperCase & LowerCase properties in data classes */
@Suppress("unchecked_cast")
@ExperimentalUnsignedTypes
internal class UnsignedAdapterTypeAdapter<T : Any>(
    private val targetClass: KClass<T>,
    private val factory: UnsignedAdapterFactory,
    private val gson: Gson,
    private val elementAdapter: TypeAdapter<JsonElement>,
    private val delegate: TypeAdapter<T>
) : TypeAdapter<T>() {

    override fun write(writer: JsonWriter, value: T): Unit = writer.run {
        beginObject()

        targetClass.memberProperties.forEach {
            // With lowerCase set, property "FooBar" is written as "fooBar"; otherwise the property
            // name is used unchanged.
            name(if (factory.lowerCase) it.name[0].toString().toLowerCase() + it.name.substring(1) else it.name)

            // The getter is called by reflection on the instance being written, so a null property
            // value is written as JSON null.
            val item = it.getter.call(value)
            if (item == null)
                nullValue()
            else when (it.returnType.classifier) {
                UByte::class -> UByteSerializer.write(this, item)
                UShort::class -> UShortSerializer.write(this, item)
                UInt::class -> UIntSerializer.write(this, item)
                ULong::class -> ULongSerializer.write(this, item)
                else -> {
                    val type = TypeToken.get(it.returnType.javaType)
                    val adapter =
                        if (it.returnType.classifier in factory.classifiers) {
                            gson.getAdapter(type)
                        } else {
                            gson.getDelegateAdapter(factory, type)
                        }
                    (adapter as TypeAdapter<Any?>).write(this, item)
                }
            }
        }

        endObject()
    }

    /**
     * Reading always uppercases the first letter of each key, whatever factory.lowerCase is. For
     * example, "userId" becomes "UserId" before the delegate sees it.
     */
    override fun read(reader: JsonReader): T =
        elementAdapter.read(reader).asJsonObject.let { jsonObject ->
            val item = JsonObject()
            jsonObject.keySet().forEach {
                item.add(
                    "${it[0].toString().toUpperCase()}${it.substring(1)}",
                    jsonObject[it]
                )
            }
            delegate.fromJsonTree(item)
        }

}
