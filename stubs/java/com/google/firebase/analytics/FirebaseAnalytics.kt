/*
 * Stand-in for Firebase Analytics, an online service that no registry here serves. It keeps the
 * events it is given, in order, and sends nothing anywhere.
 */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    val events: MutableList<Pair<String, Bundle?>> = java.util.Collections.synchronizedList(mutableListOf())

    /**
     * Unlike Firebase, event names go unchecked here, so reserved or overlong names are kept
     * rather than dropped.
     */
    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
