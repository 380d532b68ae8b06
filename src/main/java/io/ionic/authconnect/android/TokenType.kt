/*
 * Only these three names are accepted; any other, such as bearer, is rejected as an invalid token
 * type.
 */
package io.ionic.authconnect.android

/**
 * The tokens an AuthResult holds; the plugin matches a token type by its upper-cased name.
 */
enum class TokenType {
    ACCESS,
    REFRESH,
    ID
}
