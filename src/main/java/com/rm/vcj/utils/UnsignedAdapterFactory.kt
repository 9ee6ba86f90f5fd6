/*
 * Routes Gson's handling of chosen classes through UnsignedAdapterTypeAdapter. That adapter is
 * built from the factory itself, Gson's JsonElement adapter and the adapter Gson would have used
 * next. customSerializers registers the factory for the brain's version and status types with
 * lowerCase set to true.
 */
package com.rm.vcj.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.ixtenex.vexRobotLink.vexSystemStatus
import com.ixtenex.vexRobotLink.vexSystemVersion
import kotlin.reflect.KClass
import kotlin.reflect.KClassifier

/**
 * Hands each listed class to UnsignedAdapterTypeAdapter; other types get null, so Gson looks
 * further.
 */
@Suppress("unchecked_cast")
@ExperimentalUnsignedTypes
internal class UnsignedAdapterFactory(val lowerCase: Boolean, vararg classes: KClass<*>) : TypeAdapterFactory {
    /**
     * KClass values compare by exact class, so a subclass of a listed class does not match and
     * falls through to Gson.
     */
    val classifiers: Set<KClassifier> = classes.toSet()

    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        // rawType drops generic arguments, so any parameterized form of a listed class still
        // matches.
        val targetClass = type.rawType.kotlin as KClass<Any>
        if (targetClass !in classifiers) return null
        // getDelegateAdapter skips this factory, so the wrapped adapter can fall back to Gson's
        // own handling without coming back here in a loop.
        return UnsignedAdapterTypeAdapter(
            targetClass,
            this,
            gson,
            gson.getAdapter(JsonElement::class.java),
            gson.getDelegateAdapter(this, type) as TypeAdapter<Any>
        ) as TypeAdapter<T>
    }
}

/**
 * The brain's version and status cross to the page with lowerCamel names and unsigned numbers.
 */
@ExperimentalUnsignedTypes
internal fun customSerializers(builder: GsonBuilder) {
    builder.registerTypeAdapterFactory(UnsignedAdapterFactory(true, vexSystemVersion::class, vexSystemStatus::class))
}
