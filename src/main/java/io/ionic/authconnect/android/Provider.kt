package io.ionic.authconnect.android

/**
 * Hold information to verify certain aspects of the Provider response
 */
data class Provider(
    val options: ProviderOptions,
    val config: ProviderURLInfo,
    val manifest: Map<*, *>,
    var authorizeUrl: String
)
