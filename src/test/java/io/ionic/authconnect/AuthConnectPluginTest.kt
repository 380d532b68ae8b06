/*
 * Tests the plugin through AuthConnectExample.call against a SignInServer on a port the system
 * picks. Each test runs after a setup call with platform web and log level DEBUG. resolved asserts
 * there was no rejection and returns the result, and rejected returns the message. auth builds a
 * stored session by hand, and login drives the whole browser flow.
 */
package io.ionic.authconnect

import com.getcapacitor.PluginCall
import io.ionic.authconnect.android.AuthConnect
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SignInServer

/** Each call goes through AuthConnectPlugin's @PluginMethods as the host makes it. */
@RunWith(RobolectricTestRunner::class)
class AuthConnectPluginTest {
    /**
     * JUnit builds a new test object per test, so host and its plugin are new each time;
     * AuthConnect's config, though, is a static field that outlives them and that setup
     * overwrites.
     */
    private val host = AuthConnectExample()
    private val server = SignInServer(0)
    private val now = System.currentTimeMillis() / 1000

    @Before
    fun setup() {
        // Platform web is sent here, yet getConfig then reports capacitor.
        resolved("setup", """{"config": {"platform": "web", "logLevel": "DEBUG"}}""")
    }

    @After
    fun stop() = server.stop()

    private fun call(method: String, data: Any) = host.call(method, JSONObject(data.toString()))

    private fun resolved(method: String, data: Any = "{}") =
        call(method, data).also { assertEquals(null, it.rejected) }.resolved!!

    private fun rejected(method: String, data: Any = "{}") = call(method, data).rejected

    private fun base64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /**
     * Only the access token's middle part is a readable payload (sub alice), so decodeToken works
     * on it, while idToken not-a-jwt makes decoding of type id reject. An empty refreshToken
     * counts as none: availability is false, and refreshSession rejects with no refresh token.
     */
    private fun auth(receivedAt: Long, refreshToken: String = "") = JSONObject()
        .put("provider", JSONObject("""{"options": {"clientId": "demo"}, "config": {"url": "${server.url}"}, "manifest": {}}"""))
        .put("config", JSONObject("""{"platform": "capacitor", "logLevel": "NONE"}"""))
        .put("accessToken", "e30." + base64("""{"sub":"alice"}""".toByteArray()) + ".")
        .put("receivedAt", receivedAt)
        .put("expiresIn", 60)
        .put("tokenType", "Bearer")
        .put("refreshToken", refreshToken)
        .put("idToken", "not-a-jwt")

    /**
     * authorize is spliced into the authorize params as JSON text. The verifier goes in the token
     * payload, where the server hashes it and compares the result with the code_challenge that was
     * sent.
     */
    private fun login(authorize: String, verifier: String) = call("login", """{
        "provider": {"options": {"clientId": "demo", "logoutUrl": "io.ionic.authconnect://logout"},
            "config": {"url": "${server.url}/authorize", "params": {"client_id": "demo", $authorize}},
            "manifest": {"token_endpoint": "${server.url}/token", "end_session_endpoint": "${server.url}/logout"}},
        "tokenProvider": {"config": {"url": "${server.url}/token",
            "payload": {"grant_type": "authorization_code", "code_verifier": "$verifier"}}}}""")

    /**
     * A null verifier uses the key's own, which passes; any other value misses the challenge, and
     * the exchange fails with invalid_grant.
     */
    private fun loginWithPKCE(verifier: String? = null): PluginCall {
        val key = resolved("getPKCEKey")
        return login("""
            "redirect_uri": "io.ionic.authconnect://login", "response_type": "code",
            "code_challenge": "${key.getString("challenge")}", "code_challenge_method": "S256"
        """, verifier ?: key.getString("verifier"))
    }

    @Test
    fun beforeSetupMethodsRejectAndAvailabilityIsFalse() {
        // Clears AuthConnect's static config by reflection, so the plugin behaves as if setup
        // never ran.
        AuthConnect::class.java.getDeclaredField("config").apply { isAccessible = true }.set(null, null)
        val auth = JSONObject().put("auth", auth(now))
        assertEquals("Auth Connect Not Setup", rejected("getConfig"))
        assertEquals("Auth Connect Not Setup", rejected("login", "{}"))
        assertEquals("Auth Connect Not Setup", rejected("getToken", JSONObject(auth.toString()).put("tokenType", "id")))
        assertEquals(false, resolved("isAccessTokenAvailable", auth).getBoolean("available"))
    }

    @Test
    fun setupStoresTheConfigWithPlatformCapacitor() {
        val config = resolved("getConfig")
        assertEquals("capacitor", config.getString("platform"))
        assertEquals("DEBUG", config.getString("logLevel"))
    }

    @Test
    fun getRandomStringGivesLengthBytesAndNeedsALength() {
        val random = resolved("getRandomString", """{"length": 32}""").getString("random")
        // The string is base64url of length random bytes, so it decodes back to 32 bytes while
        // being longer itself, about 4 characters for every 3 bytes.
        assertEquals(32, Base64.getUrlDecoder().decode(random).size)
        assertEquals("length is missing", rejected("getRandomString"))
    }

    @Test
    fun getPKCEKeyChallengeIsTheVerifiersHash() {
        val key = resolved("getPKCEKey")
        // S256 rule: the challenge is base64url of the SHA-256 of the verifier's bytes; two calls
        // must also give different verifiers.
        val hash = MessageDigest.getInstance("SHA-256").digest(key.getString("verifier").toByteArray())
        assertEquals(base64(hash), key.getString("challenge"))
        assertNotEquals(key.getString("verifier"), resolved("getPKCEKey").getString("verifier"))
    }

    @Test
    fun fetchManifestReadsTheDiscoveryDocument() {
        val manifest = resolved("fetchManifest", """{"discoveryUrl": "${server.url}/.well-known/openid-configuration"}""")
        assertEquals("${server.url}/token", manifest.getString("token_endpoint"))
        assertEquals("discoveryUrl is missing", rejected("fetchManifest"))
        // An empty discoveryUrl gets its own message, and an unreachable port 1 gives the fetch
        // error, which is checked by its prefix only.
        assertEquals("manifest error: Discovery Url is empty", rejected("fetchManifest", """{"discoveryUrl": ""}"""))
        assertTrue(rejected("fetchManifest", """{"discoveryUrl": "http://localhost:1/"}""")!!
            .startsWith("manifest error: Could Not Fetch Manifest"))
    }

    @Test
    fun loginExchangesTheRedirectCodeForTokens() {
        val auth = loginWithPKCE().resolved!!
        val claims = resolved("decodeToken", JSONObject().put("tokenType", "id").put("auth", auth))
        // The server puts the client id, demo, in aud, so this shows the id token came from the
        // token response.
        assertEquals("demo", claims.getString("aud"))
        assertEquals(auth.getString("rawResult").let { JSONObject(it).getString("refresh_token") }, auth.getString("refreshToken"))
    }

    @Test
    fun loginRejectsCanceledFailedAndMismatchedRequests() {
        // Without redirect_uri the server answers 400 with no Location, Browser resumes the
        // activity, and its null uri is read as a cancel.
        assertEquals("user canceled auth", login(""""response_type": "code"""", "").rejected)
        assertEquals("authentication error: response_type token is not supported",
            login(""""redirect_uri": "io.ionic.authconnect://login", "response_type": "token"""", "").rejected)
        // The server's JSON error body ends up in the message.
        assertEquals("""token error: {"error":"invalid_grant"}""", loginWithPKCE("wrong").rejected)
    }

    @Test
    fun refreshSessionGivesNewTokensUntilLogoutEndsTheSession() {
        val auth = JSONObject().put("auth", loginWithPKCE().resolved!!)
        // Each token the server issues has a random jti, so the refreshed access token always
        // differs.
        val refreshed = resolved("refreshSession", auth)
        assertNotEquals(auth.getJSONObject("auth").getString("accessToken"), refreshed.getString("accessToken"))
        // After logout the server treats the session as ended, so the refresh token from the
        // refreshed session also gets invalid_grant.
        resolved("logout", JSONObject().put("auth", refreshed))
        assertEquals("""token error: {"error":"invalid_grant"}""", rejected("refreshSession", JSONObject().put("auth", refreshed)))
        assertEquals("token error: no refresh token", rejected("refreshSession", JSONObject().put("auth", auth(now))))
    }

    @Test
    fun getTokenAndDecodeTokenTakeAnyCaseAndRejectBadInput() {
        val auth = auth(now, "refresh")
        // org.json removes a key that is put with a null value, so data(null) sends no tokenType
        // at all.
        fun data(type: String?) = JSONObject().put("tokenType", type).put("auth", auth)
        assertEquals("refresh", resolved("getToken", data("Refresh")).getString("token"))
        assertEquals("not-a-jwt", resolved("getToken", data("ID")).getString("token"))
        assertEquals("alice", resolved("decodeToken", data("access")).getString("sub"))
        assertEquals("Token type is missing", rejected("getToken", data(null)))
        assertEquals("Invalid token type", rejected("decodeToken", data("bearer")))
        // The id token, not-a-jwt, has no dot-separated parts to decode.
        assertEquals("token error: Invalid token... missing header or payload", rejected("decodeToken", data("id")))
    }

    @Test
    fun expirationFollowsReceivedAtAndExpire() {
        fun data(receivedAt: Long) = JSONObject().put("auth", auth(receivedAt))
        assertEquals(now + 60, resolved("getAccessTokenExpiration", data(now)).getLong("expiration"))
        assertEquals(false, resolved("isAccessTokenExpired", data(now)).getBoolean("expired"))
        // A receivedAt 60 seconds back with expiresIn 60 gives an expiration of now, which has
        // been reached by the time the call runs.
        assertEquals(true, resolved("isAccessTokenExpired", data(now - 60)).getBoolean("expired"))
        val expired = resolved("expire", data(now))
        assertEquals(now, expired.getLong("receivedAt"))
        assertEquals(true, resolved("isAccessTokenExpired", JSONObject().put("auth", expired)).getBoolean("expired"))
    }

    @Test
    fun availabilityNeedsANonEmptyTokenAndNeverRejects() {
        fun available(method: String, auth: Any) = resolved(method, JSONObject().put("auth", auth)).getBoolean("available")
        assertEquals(true, available("isAccessTokenAvailable", auth(now)))
        assertEquals(false, available("isAccessTokenAvailable", auth(now).put("accessToken", "")))
        assertEquals(true, available("isRefreshTokenAvailable", auth(now, "refresh")))
        assertEquals(false, available("isRefreshTokenAvailable", auth(now)))
        assertEquals(false, available("isRefreshTokenAvailable", "broken"))
    }
}
