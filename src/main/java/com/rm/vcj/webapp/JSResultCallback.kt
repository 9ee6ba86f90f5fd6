package com.rm.vcj.webapp

import kotlin.coroutines.Continuation

/**
 * Resumes a waiting [Continuation] with [result] and returns true once it has been resumed
 */
internal class JSResultCallback(private val result: Any?) : (Continuation<Any?>) -> Boolean {
    /**
     * Resumes p1 with result; the return value is always true.
     */
    override fun invoke(p1: Continuation<Any?>): Boolean {
        p1.resumeWith(Result.success(result))
        return true
    }
}
