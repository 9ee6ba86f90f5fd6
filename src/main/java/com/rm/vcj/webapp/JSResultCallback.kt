package com.rm.vcj.webapp

import kotlin.coroutines.Continuation

/**
 * Resumes a waiting [Continuation] with [result] and returns true once it has been resumed
 */
internal class JSResultCallback(private val result: Any?) : (Continuation<Any?>) -> Boolean {
    /**
     * Resumes continuation with result; the return value is always true.
     */
    override fun invoke(continuation: Continuation<Any?>): Boolean {
        continuation.resumeWith(Result.success(result))
        return true
    }
}
