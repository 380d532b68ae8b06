/*
 * Sealed exception hierarchy for the SDK: each data subtype keeps its raw details and puts a
 * category prefix in front of them in its message.
 */
package io.ionic.authconnect.android

/**
 * Possible errors thrown by AuthConnect SDK
 */
sealed class AuthConnectErrors(message: String): Exception(message) {
    data class ConfigError(val details: String) : AuthConnectErrors("configuration error: $details")
    data class CryptoError(val details: String) : AuthConnectErrors("cryptographic system error: $details")
    data class ManifestError(val details: String) : AuthConnectErrors("manifest error: $details")
    /**
     * A singleton with fixed text, which login throws when the redirect deferred completes with
     * null.
     */
    object UserCanceledAuth : AuthConnectErrors("user canceled auth")
    data class TokenError(val details: String) : AuthConnectErrors("token error: $details")
    data class AuthError(val details: String) : AuthConnectErrors("authentication error: $details")
    data class UnknownError(val details: String) : AuthConnectErrors("unknown error: $details")
}
