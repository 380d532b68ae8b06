/*
 * Moves data between the bridge's JSObject and the library's classes: the readers turn the
 * JSObject into JSON text for Gson to rebuild the class, and the writer returns the verifier and
 * challenge of a new PKCE key.
 */
package io.ionic.authconnect

import com.getcapacitor.JSObject
import com.google.gson.Gson

import io.ionic.authconnect.android.AuthConnectConfig
import io.ionic.authconnect.android.AuthResult
import io.ionic.authconnect.android.PKCEKey
import io.ionic.authconnect.android.Provider

/**
 * Gson fills the data classes by field name, so a key the JSON lacks leaves that field null.
 */
internal fun createConfigFromJSObject(json: JSObject?): AuthConnectConfig =
    Gson().fromJson(json.toString(), AuthConnectConfig::class.java)

internal fun createProviderFromJSObject(json: JSObject?): Provider =
    Gson().fromJson(json.toString(), Provider::class.java)

/**
 * Reads back what AuthResult.toJSONObject wrote, every field included.
 */
internal fun getAuthResultFromJSObject(json: JSObject?): AuthResult =
    Gson().fromJson(json.toString(), AuthResult::class.java)

/**
 * A new PKCEKey is made on each call, so both values come from one key and change from one call to
 * the next.
 */
internal fun getPKCEKeyAsJSObject(): JSObject {
    val key = PKCEKey()
    return JSObject().apply {
        put("verifier", key.verifier)
        put("challenge", key.challenge)
    }
}
