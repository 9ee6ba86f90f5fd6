/*
 * Logging helper active only in debug builds. Each public method passes its level to print. print
 * writes one line under the tag "VEXcode" and prefixes it with the caller's file, line and method.
 */
package com.rm.vcj.utils

import android.util.Log
import com.rm.vcj.BuildConfig

object Logger {

    private fun print(priority: Int, message: String) {
        if (BuildConfig.BUILD_TYPE != "debug") {
            return
        }

        // Skip the stack-trace frames and this file's own frames to find the caller
        val stackTrace = Thread.currentThread().stackTrace
            .filterIndexed { index, element -> index > 1 && element.fileName != "Logger.kt" }

        val tagElement = stackTrace.firstOrNull()
        val tag = "${tagElement?.fileName?.removeSuffix(".kt")}:${tagElement?.lineNumber}".padEnd(30) +
            " › " +
            tagElement?.methodName?.padEnd(30) + " › $message"

        Log.println(priority, "VEXcode", tag)
    }

    fun assert(msg: String) {
        print(Log.ASSERT, msg)
    }

    fun debug(msg: String) {
        print(Log.DEBUG, msg)
    }

    fun error(msg: String) {
        print(Log.ERROR, msg)
    }

    fun info(msg: String) {
        print(Log.INFO, msg)
    }

    fun verbose(msg: String) {
        print(Log.VERBOSE, msg)
    }

    fun warn(msg: String) {
        print(Log.WARN, msg)
    }
}
