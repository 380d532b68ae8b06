// Stand-in for a sign-in server (an OpenID provider) on loopback, for the example and the tests:
// discovery, authorization (code flow with PKCE), token (authorization_code and refresh_token) and
// end-session endpoints. Tokens are unsigned JWT-shaped strings; everything lives in memory.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class SignInServer(port: Int) {
    private class Grant(val clientId: String, val session: String, val challenge: String?)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Grant>()
    private val endedSessions = ConcurrentHashMap.newKeySet<String>()
    val url = "http://localhost:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            println("sign-in server: ${exchange.requestMethod} ${exchange.requestURI}")
            val form = parse(exchange.requestURI.rawQuery) + parse(exchange.requestBody.reader().readText())
            when (exchange.requestURI.path) {
                "/.well-known/openid-configuration" -> send(exchange, 200, JSONObject()
                    .put("issuer", url)
                    .put("authorization_endpoint", "$url/authorize")
                    .put("token_endpoint", "$url/token")
                    .put("end_session_endpoint", "$url/logout"))
                "/authorize" -> authorize(exchange, form)
                "/token" -> token(exchange, form)
                "/logout" -> logout(exchange, form)
                else -> send(exchange, 404, "not found")
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun authorize(exchange: HttpExchange, form: Map<String, String>) {
        val redirectUri = form["redirect_uri"] ?: return send(exchange, 400, "redirect_uri is missing")
        if (form["response_type"] != "code") {
            return redirect(exchange, redirectUri, "error" to "unsupported_response_type",
                "error_description" to "response_type ${form["response_type"]} is not supported", "state" to form["state"])
        }
        // No user signs in, and neither client_id nor redirect_uri is checked against anything: a
        // code is issued at once for whatever the request names.
        val code = random()
        codes[code] = Grant(form["client_id"].orEmpty(), random(), form["code_challenge"])
        redirect(exchange, redirectUri, "code" to code, "state" to form["state"])
    }

    private fun token(exchange: HttpExchange, form: Map<String, String>) {
        // A code is removed on first use, even when the verifier fails. A refresh token stays
        // valid after use until its session ends, and this endpoint never compares client_id or
        // redirect_uri with the grant's.
        val grant = when (form["grant_type"]) {
            "authorization_code" -> codes.remove(form["code"])
                ?.takeIf { it.challenge == null || it.challenge == s256(form["code_verifier"].orEmpty()) }
            "refresh_token" -> refreshTokens[form["refresh_token"]]?.takeIf { it.session !in endedSessions }
            else -> return send(exchange, 400, JSONObject().put("error", "unsupported_grant_type"))
        } ?: return send(exchange, 400, JSONObject().put("error", "invalid_grant"))

        val now = System.currentTimeMillis() / 1000
        val claims = { JSONObject().put("sub", "user").put("aud", grant.clientId).put("iat", now)
            .put("exp", now + 3600).put("sid", grant.session).put("jti", random()) }
        val refreshToken = random().also { refreshTokens[it] = grant }
        send(exchange, 200, JSONObject()
            .put("access_token", jwt(claims()))
            .put("id_token", jwt(claims()))
            .put("refresh_token", refreshToken)
            .put("expires_in", 3600)
            .put("token_type", "Bearer")
            .put("scope", "openid"))
    }

    private fun logout(exchange: HttpExchange, form: Map<String, String>) {
        // The sid is read from the hint without checking the token, and a hint that cannot be read
        // is ignored. post_logout_redirect_uri is followed without any check.
        form["id_token_hint"]?.let { token ->
            runCatching { JSONObject(String(Base64.getUrlDecoder().decode(token.split(".")[1]))).getString("sid") }
                .onSuccess { endedSessions.add(it) }
        }
        val back = form["post_logout_redirect_uri"] ?: return send(exchange, 200, "signed out")
        redirect(exchange, back)
    }

    private fun redirect(exchange: HttpExchange, uri: String, vararg params: Pair<String, String?>) {
        val query = params.filter { it.second != null }
            .joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
        val location = if (query.isEmpty()) uri else uri + (if ("?" in uri) "&" else "?") + query
        exchange.responseHeaders.add("Location", location)
        exchange.sendResponseHeaders(302, -1)
        exchange.close()
    }

    private fun send(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body is JSONObject) "application/json" else "text/plain")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parse(raw: String?) = raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }

    private fun random() = base64(ByteArray(24).also { SecureRandom().nextBytes(it) })

    private fun base64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun s256(verifier: String) = base64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun jwt(claims: JSONObject) = base64("""{"alg":"none"}""".toByteArray()) + "." + base64(claims.toString().toByteArray()) + "."
}
