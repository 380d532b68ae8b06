package io.ionic.authconnect.android

/**
 * Provider Options used to configure the information for the discovery call
 */
data class ProviderOptions(
    val clientId: String,
    val audience: String,
    val scope: String,
    val discoveryUrl: String,
    val redirectUri: String,
    val logoutUrl: String,
)
