// Stand-in for the browser, and for the system that hands intents to activities, under Robolectric:
// an http(s) page is fetched without following redirects; a redirect goes to the activity that the
// manifest declares for it; any other answer counts as the user closing the browser.
package stubs

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object Browser {
    private var activity: ActivityController<out Activity>? = null

    /** Runs the main looper and serves the next intent that was started; false when there was none. */
    fun serve(app: Application): Boolean {
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(app).nextStartedActivity ?: return false
        val component = intent.component
        when {
            component != null -> start(intent, component.className)
            intent.data?.scheme in setOf("http", "https") -> open(app, intent.data.toString())
            else -> handToApp(app, intent)
        }
        activity?.takeIf { it.get().isFinishing }?.let { it.destroy(); activity = null }
        return true
    }

    private fun start(intent: Intent, className: String) {
        activity = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity::class.java), intent).setup()
    }

    private fun open(app: Application, url: String) {
        activity?.pause()
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        // Only the Location header of a 3xx answer is used and the body is never read, so a page
        // that sends you on by script or form counts as closed.
        val location = connection.getHeaderField("Location")?.takeIf { connection.responseCode / 100 == 3 }
        connection.disconnect()
        if (location != null) handToApp(app, Intent(Intent.ACTION_VIEW, Uri.parse(location))) else activity?.resume()
    }

    private fun handToApp(app: Application, intent: Intent) {
        val name = app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
        val current = activity
        when {
            name == null -> current?.resume()
            current?.get()?.javaClass?.name == name -> current.newIntent(intent).resume()
            else -> start(intent, name)
        }
    }
}
