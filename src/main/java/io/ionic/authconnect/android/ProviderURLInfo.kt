/*
 * Holds an endpoint URL with optional query parameters, headers, payload and token code name, and
 * turns the URL and its parameters into an Android Uri.
 */
package io.ionic.authconnect.android

import android.net.Uri

/**
 * URL info object used to consolidate parameters when creating URL endpoints
 */
data class ProviderURLInfo(
    val url: String,
    val params: Map<String, String>? = mutableMapOf(),
    val headers: Map<String, String>? = mutableMapOf(),
    var payload: Map<String, Any>? = mutableMapOf(),
    val tokenCodeName: String? = "code"
) {
    /**
     * Throws ConfigError when parsing yields no Uri.
     */
    @Throws(AuthConnectErrors.ConfigError::class)
    fun buildUri(): Uri {
        // A null or empty params map parses the URL unchanged; only a non-empty map goes through
        // buildURLParams first.
        val uri = when (this.params) {
            null -> Uri.parse(this.url)
            else -> {
                if (this.params.isEmpty()) Uri.parse(this.url)
                else Uri.parse(buildURLParams(this.url, this.params))
            }
        }
        if (uri == null) {
            throw AuthConnectErrors.ConfigError("Could not build valid Url")
        }
        return uri
    }
}
