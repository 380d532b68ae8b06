// Stand-in for the host bridge (com.getcapacitor) that loads this plug-in: only the members that
// AuthConnectPlugin calls, and what a host needs to read a call's outcome.
package com.getcapacitor

import android.content.Context
import org.json.JSONObject

open class JSObject(json: String = "{}") : JSONObject(json) {
    companion object {
        @JvmStatic
        fun fromJSONObject(obj: JSONObject) = JSObject(obj.toString())
    }
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod

open class Plugin {
    lateinit var context: Context
}

/** One call from the web app: its data, and once settled, what it resolved with or its rejection. */
class PluginCall(val data: JSObject) {
    @Volatile
    var resolved: JSObject? = null
        private set
    @Volatile
    var rejected: String? = null
        private set

    fun getString(name: String): String? = data.opt(name) as? String
    fun getInt(name: String): Int? = data.opt(name) as? Int
    fun getObject(name: String): JSObject? = data.optJSONObject(name)?.let { JSObject.fromJSONObject(it) }

    fun resolve(result: JSObject = JSObject()) {
        resolved = result
    }

    /**
     * Only records the message, where Capacitor's PluginCall sends the rejection to the web app; a
     * null message becomes the text "null".
     */
    fun reject(message: String?) {
        rejected = message.toString()
    }
}
