/*
 * run reads the calls file, skips blank and # lines, and splits each line at its first space into
 * a method name and JSON data, which is {} when the line has no space. call fills that data from
 * earlier results, runs the method on a worker thread and keeps pumping Browser. Only resolved
 * outcomes are stored, under the method name, so a rejection leaves the previous result in place.
 */
package io.ionic.authconnect

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.Browser
import stubs.SignInServer

/**
 * Plays the host: starts the sign-in server stand-in, runs the calls of the file named by -Dcalls
 * one by one through AuthConnectPlugin's @PluginMethods and prints each outcome. In a call's data,
 * "$name" or "$name.key" stands for what the last call `name` resolved with, or one key of it.
 */
@RunWith(RobolectricTestRunner::class)
class AuthConnectExample {
    private val app = RuntimeEnvironment.getApplication()
    private val plugin = AuthConnectPlugin().apply { context = app }
    private val results = mutableMapOf<String, JSONObject>()

    /**
     * Runs one call on a worker thread, as the host does, while the browser serves what it opens;
     * a call still unsettled after 30 seconds is left so.
     */
    fun call(method: String, data: JSONObject): PluginCall {
        val call = PluginCall(JSObject.fromJSONObject(fill(data) as JSONObject))
        val pluginMethod = AuthConnectPlugin::class.java.methods
            .first { it.name == method && it.isAnnotationPresent(PluginMethod::class.java) }
        val worker = thread { pluginMethod.invoke(plugin, call) }
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            val done = !worker.isAlive
            // Browser is served even after the worker ends, so the loop stops only when both are
            // idle or 30 seconds pass.
            if (!Browser.serve(app) && done) break
            // Waits at most 10 ms, so Browser gets a turn about every 10 ms while the worker
            // blocks.
            worker.join(10)
        }
        call.resolved?.let { results[method] = it }
        return call
    }

    private fun fill(value: Any?): Any? = when {
        value is JSONObject -> JSONObject().apply { value.keys().forEach { put(it, fill(value.get(it))) } }
        // For example "$login.accessToken" gives key accessToken of the last resolved login;
        // getValue throws when that method never resolved, and limit 2 leaves any later dots in
        // the key.
        value is String && value.startsWith("$") -> value.drop(1).split(".", limit = 2)
            .let { name -> results.getValue(name[0]).let { if (name.size > 1) it.get(name[1]) else it } }
        else -> value
    }

    @Test
    fun run() {
        val server = SignInServer(System.getProperty("signin.port", "8089").toInt())
        File(System.getProperty("calls")).readLines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEach { line ->
                val method = line.substringBefore(" ")
                val call = call(method, JSONObject(line.substringAfter(" ", "{}")))
                println(call.resolved?.let { "$method resolved $it" } ?: "$method rejected ${call.rejected}")
            }
        server.stop()
    }
}
