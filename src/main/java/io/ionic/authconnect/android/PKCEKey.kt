package io.ionic.authconnect.android

/**
 * PKCE Key data object used to ensure we have all the PKCE required values
 */
data class PKCEKey(
    val verifier: String = getRandomString(32),
    val challenge: String = generateCodeChallenge(verifier)
)
