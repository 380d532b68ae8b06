package io.ionic.authconnect.android

import android.net.Uri

import java.net.URL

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
