/*
 * Errors thrown by the plugin, whose message becomes the rejection text sent to JavaScript.
 */
package io.ionic.authconnect

sealed class AuthConnectPluginErrors(message: String) : Exception(message) {
    object NotSetup: AuthConnectPluginErrors("Auth Connect Not Setup")
    data class InvalidArguments(val description: String) : AuthConnectPluginErrors(description)
}
