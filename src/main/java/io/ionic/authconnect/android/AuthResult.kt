/*
 * Holds one token response. initWithToken fills the fields and stamps receivedAt, and AuthConnect
 * adds expiresIn to that to judge expiry. Call it before toJSONObject or any token getter, because
 * unset lateinit fields throw. parseToken decodes the payload segment of a dotted token.
 */
package io.ionic.authconnect.android

import com.google.gson.Gson

import org.json.JSONObject

/**
 * Class representing results of auth flow
 * @property provider Provider
 * @property config AuthConnectConfig
 * @property accessToken String
 * @property receivedAt Int
 * @property expiresIn Int
 * @property refreshToken String
 * @property idToken String
 * @property scope String
 * @property rawResult String
 * @constructor
 */
data class AuthResult(var provider: Provider, var config: AuthConnectConfig) {
    lateinit var accessToken: String
    var receivedAt: Int = 0
    var expiresIn: Int = 0
    /**
     * This is private and is only read by toJSONObject.
     */
    private lateinit var tokenType: String
    lateinit var refreshToken: String
    lateinit var idToken: String
    var scope: String? = null
    var rawResult: String = ""

    fun initWithToken(token: JSONObject) {
        // Epoch seconds as an Int: 1700000000123 ms gives 1700000000.
        receivedAt = (System.currentTimeMillis() / 1000).toInt()

        // Missing keys become empty strings or 0. An answer without refresh_token leaves it empty,
        // and refreshSession then puts the old token back.
        accessToken = token.optString("access_token", "")
        expiresIn = token.optInt("expires_in", 0)
        tokenType = token.optString("token_type", "")
        refreshToken = token.optString("refresh_token", "")
        idToken = token.optString("id_token", "")
        // With no fallback argument, optString gives an empty string, so scope is non-null after
        // this.
        scope = token.optString("scope")
    }

    fun toJSONObject(): JSONObject {
        return JSONObject().also {
            it.put("provider", JSONObject(Gson().toJson(this.provider)))
            it.put("config", JSONObject(Gson().toJson(this.config)))
            it.put("accessToken",this.accessToken)
            it.put("receivedAt", this.receivedAt)
            it.put("expiresIn",this.expiresIn)
            it.put("tokenType",this.tokenType)
            it.put("refreshToken",this.refreshToken)
            it.put("idToken",this.idToken)
            it.put("scope",this.scope)
            it.put("rawResult",this.rawResult)
        }
    }

    fun parseToken(token: String): JSONObject {
        val segments = token.split(".")
        // A single segment, as an opaque token has, is rejected; the signature is neither required
        // nor checked.
        if(segments.size < 2){
            throw AuthConnectErrors.TokenError("Invalid token... missing header or payload")
        }
        return JSONObject(decodeFromBase64URL(segments[1])) //select the payload for decoding
    }

    fun isRefreshTokenInitialized() = ::refreshToken.isInitialized
}
