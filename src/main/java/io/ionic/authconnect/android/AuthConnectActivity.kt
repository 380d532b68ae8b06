/*
 * Works in two resumes: the first opens the url in a browser, and the next completes
 * AuthConnect.redirect with the latest intent's uri and finishes.
 */
package io.ionic.authconnect.android

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * Opens the authorization url in the browser and takes the redirect back to the app. Coming back
 * without a redirect hands AuthConnect a null uri, which login reads as the user canceling.
 */
class AuthConnectActivity : Activity() {
    private var browserOpened = false

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, getIntent would still return the launching intent rather than the
        // redirect, so the redirect's uri would be lost.
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        val url = intent.getStringExtra(EXTRA_URL)
        if (url != null && !browserOpened) {
            browserOpened = true
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            return
        }
        AuthConnect.redirect?.complete(intent.data)
        finish()
    }

    companion object {
        const val EXTRA_URL = "io.ionic.authconnect.URL"
    }
}
