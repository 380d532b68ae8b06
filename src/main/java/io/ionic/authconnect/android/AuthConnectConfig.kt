/*
 * Holds the setup configuration; toJSONObject writes the log level by its enum name, which is the
 * form Gson reads back into LogLevel.
 */
package io.ionic.authconnect.android

import org.json.JSONObject

/**
 * Configuration given at setup
 * @property platform String
 * @property logLevel LogLevel
 */
data class AuthConnectConfig(
    var platform: String = "capacitor",
    var logLevel: LogLevel = LogLevel.NONE
) {
    fun toJSONObject(): JSONObject {
        return JSONObject().put("platform", platform).put("logLevel", logLevel.name)
    }
}
