/*
 * @Volatile lets another thread that polls value see what callback stored.
 */
package com.rm.vcj.webapp

/**
 * What a call into the page returned. It is empty until the WebView reports that the script ran.
 */
class JSResult<T> {
    @Volatile
    var value: Any? = null
        private set

    fun callback(value: Any?) {
        this.value = value
    }
}
