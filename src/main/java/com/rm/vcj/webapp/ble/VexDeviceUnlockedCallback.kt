/*
 * Passes Unit to the JSResult's callback once the device-unlocked script returns, without reading
 * the returned string.
 */
package com.rm.vcj.webapp.ble

import android.webkit.ValueCallback
import com.rm.vcj.webapp.JSResult

class VexDeviceUnlockedCallback<T>(private val result: JSResult<Unit>): ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        result.callback(Unit)
    }
}
