/*
 * Connects JavaScript to the native AuthConnect library through Capacitor, with one annotated
 * method per bridge call. Each method reads its arguments from the PluginCall and turns JSObject
 * arguments into native values through helper functions. It then calls the shared AuthConnect
 * object and resolves the call with a JSObject built from the JSON it returns. Setup must run
 * first: every method except fetchManifest, getPKCEKey, getRandomString and setup checks
 * AuthConnect.isAuthInitialized and throws NotSetup when it is false. Thrown exceptions become
 * rejections carrying the exception's localized message, except in the two availability checks,
 * which resolve with false instead.
 */
package io.ionic.authconnect

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import io.ionic.authconnect.android.AuthConnect
import io.ionic.authconnect.android.TokenType
import io.ionic.authconnect.android.fetchManifest
import io.ionic.authconnect.android.getRandomString

import kotlinx.coroutines.runBlocking

@CapacitorPlugin(name = "AuthConnect")
class AuthConnectPlugin : Plugin() {

    @PluginMethod
    fun fetchManifest(call: PluginCall) {
        // A missing argument throws InvalidArguments inside the try, so the shared catch rejects
        // the call with that argument's description.
        try {
            val discoveryUrl = call.getString("discoveryUrl")
                ?: throw AuthConnectPluginErrors.InvalidArguments("discoveryUrl is missing")

            // Needs no setup and passes the logger held by AuthConnect.
            val result = fetchManifest(
                discoveryUrl,
                logger = AuthConnect.logger
            )
            call.resolve(JSObject.fromJSONObject(result))
        } catch (error: Exception) {
            call.reject(error.localizedMessage)
        }
    }

    @PluginMethod
    fun getPKCEKey(call: PluginCall) {
        try {
            call.resolve(getPKCEKeyAsJSObject())
        } catch (error: Exception) {
            call.reject(error.localizedMessage)
        }
    }

    @PluginMethod
    fun getRandomString(call: PluginCall) {
        try {
            // A missing length is rejected before any string is generated.
            val length = call.getInt("length")
                ?: throw AuthConnectPluginErrors.InvalidArguments("length is missing")

            call.resolve(JSObject().apply {
                put("random", getRandomString(length))
            })
        } catch (error: Exception) {
            call.reject(error.localizedMessage)
        }
    }

    @PluginMethod
    fun getConfig(call: PluginCall) {
        try {
            // Reading the config needs a finished setup, and this guard turns its absence into a
            // rejection with NotSetup's message.
            if (!AuthConnect.isAuthInitialized) {
                throw AuthConnectPluginErrors.NotSetup
            }
            // apply changes the object that AuthConnect.config returns, setting platform on it
            // before it is serialized.
            val config = AuthConnect.config
                .apply { platform = "capacitor" }
            call.resolve(JSObject.fromJSONObject(config.toJSONObject()))
        } catch (error: Exception) {
            call.reject(error.localizedMessage)
        }
    }

    @PluginMethod
    fun setup(call: PluginCall) {
        try {
            val configJson = call.getObject("config")
            // Platform is set to "capacitor" before init, so the config handed to AuthConnect
            // already carries it.
            val config = createConfigFromJSObject(configJson)
                .apply { platform = "capacitor" }
            AuthConnect.init(config = config)
            call.resolve()
        } catch (error: Exception) {
            call.reject(error.localizedMessage)
        }
    }

    @PluginMethod
    fun login(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized) {
                throw AuthConnectPluginErrors.NotSetup
            }

            // The provider and the token provider are built by the same helper, each from its own
            // key in the call.
            val provider = createProviderFromJSObject(call.getObject("provider"))
            val tokenProvider = createProviderFromJSObject(call.getObject("tokenProvider"))

            // runBlocking holds the calling thread until the suspending login returns. The call is
            // resolved inside the block, and anything thrown there reaches the catch below and
            // becomes a rejection.
            runBlocking {
                AuthConnect
                    .login(
                        context,
                        provider,
                        tokenProvider
                    )
                    .toJSONObject()
                    .also { result ->
                        call.resolve(JSObject.fromJSONObject(result))
                    }
            }
        } catch (error: Exception) {
            call.reject(error.localizedMessage)
        }
    }

    @PluginMethod
    fun logout(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized) {
                throw AuthConnectPluginErrors.NotSetup
            }

            // The session to end comes from the "auth" object the caller passes in. The call
            // resolves with no data once logout returns.
            val result = getAuthResultFromJSObject(call.getObject("auth"))

            AuthConnect.logout(context, result)
            call.resolve()
        } catch (error: Exception) {
            call.reject(error.localizedMessage)
        }
    }

    @PluginMethod
    fun getToken(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized) {
                throw AuthConnectPluginErrors.NotSetup
            }

            val token = call.getString("tokenType")
                ?: throw AuthConnectPluginErrors.InvalidArguments("Token type is missing")

            // The caller's name is upper-cased and then compared exactly against each constant's
            // name. For example, "access" and "Access" both match only a constant named ACCESS. A
            // name that matches nothing is rejected with "Invalid token type".
            val tokenType = TokenType
                .values()
                .firstOrNull { it.name == token.uppercase() }
                ?: throw AuthConnectPluginErrors.InvalidArguments("Invalid token type")

            val result = getAuthResultFromJSObject(call.getObject("auth"))
            val tokenResult = AuthConnect.getToken(tokenType, result)

            call.resolve(JSObject().apply {
                put("token", tokenResult)
            })
        } catch (error: Exception) {
            call.reject(error.localizedMessage)
        }
    }

    @PluginMethod
    fun decodeToken(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized) {
                throw AuthConnectPluginErrors.NotSetup
            }

            val token = call.getString("tokenType")
                ?: throw AuthConnectPluginErrors.InvalidArguments("Token type is missing")

            // The token type is looked up the same way as in getToken, so both methods accept and
            // reject the same names.
            val tokenType = TokenType
                .values()
                .firstOrNull { it.name == token.uppercase() }
                ?: throw AuthConnectPluginErrors.InvalidArguments("Invalid token type")

            val result = getAuthResultFromJSObject(call.getObject("auth"))
            val decoded = AuthConnect.decodeToken(tokenType, result)

            // The decoded token is already JSON and is passed to JavaScript as it is.
            call.resolve(JSObject.fromJSONObject(decoded))
        } catch (error: Exception) {
            call.reject(error.localizedMessage)
        }
    }

    @PluginMethod
    fun getAccessTokenExpiration(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized) {
                throw AuthConnectPluginErrors.NotSetup
            }

            val result = getAuthResultFromJSObject(call.getObject("auth"))
            val expiration = AuthConnect.getAccessTokenExpiration(result)

            call.resolve(JSObject().apply {
                // The expiration is passed back exactly as AuthConnect.getAccessTokenExpiration
                // returns it, with no conversion.
                put("expiration", expiration)
            })
        } catch (error: Exception) {
            call.reject(error.localizedMessage)
        }
    }

    @PluginMethod
    fun isAccessTokenExpired(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized) {
                throw AuthConnectPluginErrors.NotSetup
            }

            val result = getAuthResultFromJSObject(call.getObject("auth"))
            val expired = AuthConnect.isAccessTokenExpired(result)

            call.resolve(JSObject().apply {
                put("expired", expired)
            })
        } catch (error: Exception) {
            call.reject(error.localizedMessage)
        }
    }

    @PluginMethod
    fun isRefreshTokenAvailable(call: PluginCall) {
        // The object is created before the try so that both paths resolve the same object. This
        // method never rejects, even when setup has not run.
        val jsObject = JSObject()
        try {
            if (!AuthConnect.isAuthInitialized) {
                throw AuthConnectPluginErrors.NotSetup
            }

            val result = getAuthResultFromJSObject(call.getObject("auth"))
            val available = AuthConnect.isRefreshTokenAvailable(result)

            jsObject.apply {
                put("available", available)
            }
        } catch (error: Exception) {
            // Any failure, including NotSetup or a bad "auth" object, is reported as available
            // false rather than as an error.
            jsObject.apply {
                put("available", false)
            }
        }

        call.resolve(jsObject)
    }

    @PluginMethod
    fun isAccessTokenAvailable(call: PluginCall) {
        // Follows the same pattern as isRefreshTokenAvailable and always resolves, with false on
        // any failure.
        val jsObject = JSObject()
        try {
            if (!AuthConnect.isAuthInitialized) {
                throw AuthConnectPluginErrors.NotSetup
            }

            val result = getAuthResultFromJSObject(call.getObject("auth"))
            val available = AuthConnect.isAccessTokenAvailable(result)

            jsObject.apply {
                put("available", available)
            }
        } catch (error: Exception) {
            jsObject.apply {
                put("available", false)
            }
        }

        call.resolve(jsObject)
    }

    @PluginMethod
    fun refreshSession(call: PluginCall) {

        try {
            if (!AuthConnect.isAuthInitialized) {
                throw AuthConnectPluginErrors.NotSetup
            }

            val result = getAuthResultFromJSObject(call.getObject("auth"))

            // This blocks the calling thread until the suspending refresh finishes, then resolves
            // with the refreshed session's JSON.
            runBlocking {
                AuthConnect
                    .refreshSession(result)
                    .toJSONObject()
                    .also { refreshed ->
                        call.resolve(JSObject.fromJSONObject(refreshed))
                    }
            }
        } catch (error: Exception) {
            call.reject(error.localizedMessage)
        }
    }

    @PluginMethod
    fun expire(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized) {
                throw AuthConnectPluginErrors.NotSetup
            }

            val result = getAuthResultFromJSObject(call.getObject("auth"))
            val expiredSession = AuthConnect.expireSession(result)

            // The call resolves with the session that expireSession returns, not with the input
            // session.
            call.resolve(JSObject.fromJSONObject(expiredSession.toJSONObject()))
        } catch (error: Exception) {
            call.reject(error.localizedMessage)
        }
    }
}
