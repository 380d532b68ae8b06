/*
 * Logs to the Android debug log under the tag AuthConnect, only at level DEBUG; with null data,
 * only a trailing space follows the message.
 */
package io.ionic.authconnect.android

import android.util.Log

/**
 * Writes to the Android log when the configured level asks for it.
 */
class Logger(private val logLevel: LogLevel) {
    fun debug(message: String, data: Any? = null) {
        if (logLevel == LogLevel.DEBUG) {
            Log.d("AuthConnect", "$message ${data ?: ""}")
        }
    }
}
