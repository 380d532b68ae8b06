package io.ionic.authconnect.android

import android.util.Base64

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

/**
 * Returns a [ByteArray] of random data generated from a Secure Random Generator
 * @param length Int
 * @return ByteArray
 */
fun getRandom(length: Int): ByteArray {
    val secRan = SecureRandom()
    val bytes = ByteArray(length)
    secRan.nextBytes(bytes)
    return bytes
}

/**
 * Returns URL-safe base64 encoded random data, regenerated while it contains "--"
 * @param length Int
 * @return String
 */
fun getRandomString(length: Int): String {
    // length counts bytes; unpadded output has about 4/3 as many characters, e.g. 32 bytes give
    // 43.
    val randomString = encodeAsBase64(getRandom(length))

    // Each retry draws fresh random bytes until no "--" appears.
    return if (randomString.contains("--")) {
        getRandomString(length)
    } else {
        randomString
    }
}

fun getASCIIBytes(value: String): ByteArray {
    return value.toByteArray(StandardCharsets.US_ASCII)
}

fun hashSHA256(input: ByteArray): ByteArray {
    val md: MessageDigest?
    try {
        md = MessageDigest.getInstance("SHA-256")
        md.update(input, 0, input.size)
        return md.digest()
    } catch (e: NoSuchAlgorithmException) {
        throw AuthConnectErrors.CryptoError("Failed to get SHA-256 signature")
    }
}

fun encodeAsBase64(bytes: ByteArray): String {
    // URL-safe alphabet with no padding or line breaks, usable directly in URLs.
    return Base64.encodeToString(bytes, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)
}

fun generateCodeChallenge(verifier: String): String {
    // Base64url of the SHA-256 digest; the 32-byte hash always encodes to 43 characters.
    return encodeAsBase64(hashSHA256(getASCIIBytes(verifier)))
}

fun decodeFromBase64URL(input: String): String {
    val urlDecodedData = Base64.decode(input.toByteArray(), Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)

    // Decoded bytes are read with the platform default charset.
    return String(urlDecodedData)
}
