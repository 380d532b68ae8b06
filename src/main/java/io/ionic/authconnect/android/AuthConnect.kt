package io.ionic.authconnect.android

import android.content.Context
import android.content.Intent
import android.net.Uri

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.CompletableDeferred

import org.json.JSONObject

/**
 * Gets the Manifest from the manifest url and returns a JSONObject
 * @param discoveryURL String url to the manifest discovery file
 * @return JSONObject
 */
internal fun fetchManifest(discoveryURL: String, logger: Logger?) : JSONObject {
    if (discoveryURL.isEmpty()) {
        throw AuthConnectErrors.ManifestError("Discovery Url is empty")
    }

    return try {
        //Timeout after 3 Seconds
        val connection = URL(discoveryURL).openConnection().apply {
            // 3000 ms for connecting and again for reading, so a stalled server fails within
            // seconds.
            connectTimeout = 3000
            readTimeout = 3000
        }

        connection.getInputStream().use { inputStream ->
            val stringContent = inputStream.reader().readText()

            logger?.debug("Fetched Manifest", JSONObject(stringContent))
            JSONObject(stringContent)
        }
    } catch (e: Exception) {
        // Every failure, including malformed URLs, timeouts and non-JSON bodies, becomes a
        // ManifestError; the original cause survives only as message text.
        throw AuthConnectErrors.ManifestError("Could Not Fetch Manifest from Discovery Url: ${e.message}")
    }
}

/**
 * Build and append url query params
 * @param url String
 * @param params Map<String, String>
 * @return String
 */
internal fun buildURLParams(url: String, params: Map<String, String>): String {
    return Uri.parse(url).buildUpon().apply {
        // Keys and values are encoded, and any query already in url is kept ahead of these.
        params.forEach { mapItem ->
            appendQueryParameter(mapItem.key, mapItem.value)
        }
    }.toString()
}

/**
 * Holds the configuration from setup and runs the auth flows
 */
object AuthConnect {
    lateinit var config: AuthConnectConfig
    val isAuthInitialized get() = ::config.isInitialized
    var logger: Logger? = null

    /**
     * Completed by AuthConnectActivity with the redirect, or null when the user came back without
     * one.
     */
    internal var redirect: CompletableDeferred<Uri?>? = null

    fun init(config: AuthConnectConfig) {
        this.config = config
        logger = Logger(config.logLevel)
    }

    /**
     * Opens the provider's authorization url in the browser, waits for the redirect and exchanges
     * its code at the token provider's url.
     */
    suspend fun login(context: Context, provider: Provider, tokenProvider: Provider): AuthResult {
        val redirect = CompletableDeferred<Uri?>().also { this.redirect = it }
        context.startActivity(
            Intent(context, AuthConnectActivity::class.java)
                .putExtra(AuthConnectActivity.EXTRA_URL, provider.config.buildUri().toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        val uri = redirect.await() ?: throw AuthConnectErrors.UserCanceledAuth
        logger?.debug("Redirect", uri)
        uri.getQueryParameter("error")?.let { error ->
            throw AuthConnectErrors.AuthError(uri.getQueryParameter("error_description") ?: error)
        }
        val code = uri.getQueryParameter("code")
            ?: throw AuthConnectErrors.AuthError("no code in the redirect")

        val tokenConfig = tokenProvider.config
        tokenConfig.payload = tokenConfig.payload.orEmpty() + ((tokenConfig.tokenCodeName ?: "code") to code)
        return requestToken(provider, tokenConfig.buildUri().toString(), tokenConfig.payload, tokenConfig.headers)
    }

    /**
     * Trades the auth's refresh token for new tokens at the manifest's token_endpoint; the old
     * refresh token stays when the answer has none.
     */
    suspend fun refreshSession(auth: AuthResult): AuthResult {
        if (!isRefreshTokenAvailable(auth)) {
            throw AuthConnectErrors.TokenError("no refresh token")
        }
        val payload = mapOf(
            "grant_type" to "refresh_token",
            "refresh_token" to auth.refreshToken,
            "client_id" to auth.provider.options.clientId
        )
        return requestToken(auth.provider, auth.provider.manifest["token_endpoint"].toString(), payload, null)
            .apply { if (refreshToken.isEmpty()) refreshToken = auth.refreshToken }
    }

    /**
     * Opens the manifest's end_session_endpoint in the browser
     */
    fun logout(context: Context, auth: AuthResult) {
        val url = buildURLParams(
            auth.provider.manifest["end_session_endpoint"].toString(),
            mapOf("id_token_hint" to auth.idToken, "post_logout_redirect_uri" to auth.provider.options.logoutUrl)
        )
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * POSTs the payload form-encoded and reads the answer into a new AuthResult
     */
    private fun requestToken(
        provider: Provider,
        url: String,
        payload: Map<String, Any>?,
        headers: Map<String, String>?
    ): AuthResult {
        val body = payload.orEmpty().entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value.toString(), "UTF-8")
        }
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            headers?.forEach { (name, value) -> setRequestProperty(name, value) }
        }
        connection.outputStream.use { it.write(body.toByteArray()) }
        val failed = connection.responseCode >= 400
        val answer = (if (failed) connection.errorStream else connection.inputStream).reader().use { it.readText() }
        logger?.debug("Token answer", answer)
        if (failed) {
            throw AuthConnectErrors.TokenError(answer)
        }
        return AuthResult(provider, config).apply {
            initWithToken(JSONObject(answer))
            rawResult = answer
        }
    }

    fun getToken(tokenType: TokenType, auth: AuthResult): String {
        return when (tokenType) {
            TokenType.ACCESS -> auth.accessToken
            TokenType.REFRESH -> auth.refreshToken
            TokenType.ID -> auth.idToken
        }
    }

    fun decodeToken(tokenType: TokenType, auth: AuthResult) = auth.parseToken(getToken(tokenType, auth))

    /**
     * Epoch seconds at which the access token expires
     */
    fun getAccessTokenExpiration(auth: AuthResult) = auth.receivedAt + auth.expiresIn

    fun isAccessTokenExpired(auth: AuthResult) =
        getAccessTokenExpiration(auth) <= System.currentTimeMillis() / 1000

    fun isAccessTokenAvailable(auth: AuthResult) = auth.accessToken.isNotEmpty()

    fun isRefreshTokenAvailable(auth: AuthResult) =
        auth.isRefreshTokenInitialized() && auth.refreshToken.isNotEmpty()

    /**
     * The same auth with expiresIn 0, so that its access token reads as expired
     */
    fun expireSession(auth: AuthResult) = auth.apply { expiresIn = 0 }
}
