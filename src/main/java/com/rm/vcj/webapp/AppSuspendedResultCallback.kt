/*
 * Completes the given JSResult with Unit when the script finishes, and discards whatever value the
 * script returned.
 */
package com.rm.vcj.webapp

import android.webkit.ValueCallback

class AppSuspendedResultCallback<T>(private val result: JSResult<Unit>) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) = result.callback(Unit)
}
