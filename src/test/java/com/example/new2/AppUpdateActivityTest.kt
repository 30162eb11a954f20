/*
 * Drives AppUpdateActivity under Robolectric against a local HTTP server that answers as the
 * update feed, and checks each outcome of the update check. Each test hands the activity its feed
 * URL through the new2.feedUrl system property, builds it, and runs the main looper until the
 * check has settled. Download tests work through Robolectric's DownloadManager shadow: they read
 * the recorded request, set its status or byte counts, and deliver the completion broadcast by
 * hand. Install and permission steps are read from the activities the activity shadow records as
 * started.
 */
package com.example.new2

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppUpdateActivityTest {
    /**
     * The APK URL the feed announces; tests only compare it with the download request and never
     * fetch it.
     */
    private val apk = "http://127.0.0.1:9/new2-1.1.apk"

    /**
     * serve answers the same body at every path, so "/app.json" only shapes the URL; each call
     * starts its own server.
     */
    private fun feed(json: String) = serve("application/json", json.toByteArray()) + "/app.json"

    /**
     * The property must be set before the activity is built. idleUntil then pumps the main looper
     * until the screen is closing or shows its content, giving up after 10 s.
     */
    private fun start(feedUrl: String): AppUpdateActivity {
        System.setProperty("new2.feedUrl", feedUrl)
        val activity = Robolectric.buildActivity(AppUpdateActivity::class.java).setup().get()
        idleUntil { activity.isFinishing || activity.findViewById<View>(R.id.contentLayout).visibility == View.VISIBLE }
        return activity
    }

    /**
     * A feed with versionCode 2 counts as newer, while the test below shows that versionCode 1
     * closes the screen.
     */
    private fun newer(force: Boolean = false) =
        start(feed("""{"versionCode":2,"versionName":"1.1","apkUrl":"$apk","forceUpdate":$force}"""))

    private fun AppUpdateActivity.view(id: Int) = findViewById<TextView>(id)

    private fun downloadManager() =
        RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /** Clicks Update, lets the system report [status] for the download and delivers ACTION_DOWNLOAD_COMPLETE. */
    private fun AppUpdateActivity.completeDownload(status: Int) {
        view(R.id.btnUpdate).performClick()
        // Shadow request ids run 0, 1, 2… in enqueue order, so the latest has id count − 1. For
        // example, the second Update click in the permission test gives count 2 and id 1.
        val id = shadowOf(downloadManager()).requestCount - 1L
        // This is the status the shadow reports when the activity queries this download after the
        // broadcast.
        shadowOf(shadowOf(downloadManager()).getRequest(id)).status = status
        sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // The broadcast reaches the activity's receiver only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A handed-off install is a VIEW intent with the APK MIME type, after which the screen must be
     * finishing.
     */
    private fun Activity.assertInstallStarted() {
        val install = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(isFinishing)
    }

    @Test
    fun newerVersionShowsTheUpdateScreenAndSkipCloses() {
        val activity = newer()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingLayout).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.contentLayout).visibility)
        // The label is built from versionName "1.1", not from versionCode.
        assertEquals("Version 1.1", activity.view(R.id.tvVersionInfo).text)
        assertEquals(View.VISIBLE, activity.view(R.id.btnUpdate).visibility)
        assertEquals(View.VISIBLE, activity.view(R.id.btnSkip).visibility)

        activity.view(R.id.btnSkip).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun forcedUpdateHidesSkipAndBackOnlyAsksToUpdate() {
        val activity = newer(force = true)
        assertEquals(View.GONE, activity.view(R.id.btnSkip).visibility)

        // The press goes through the dispatcher so the activity's own callback runs. With a forced
        // update, it shows a toast instead of finishing.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals("Please update the app to continue", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noNewerVersionBadAnswerOrNoAnswerClosesTheScreen() {
        // Binds a free port and closes it at once, so the URL points at a port nothing listens on.
        val refused = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/app.json" }
        // Three cases: the same version, a body that is not JSON, and a refused connection. Each
        // must end with the screen finishing.
        for (url in listOf(
            feed("""{"versionCode":1,"versionName":"1.0","apkUrl":"$apk"}"""),
            feed("<html>not json</html>"),
            refused,
        )) {
            // The URL is the assertion message, naming the case that failed.
            assertTrue(url, start(url).isFinishing)
        }
    }

    @Test
    fun updateDownloadsTheApkAndShowsProgress() {
        val activity = newer()
        activity.view(R.id.btnUpdate).performClick()

        // Each test gets a fresh application, so the only request here has id 0.
        val request = shadowOf(shadowOf(downloadManager()).getRequest(0))
        assertEquals(apk, request.uri.toString())
        assertTrue(request.destination.path!!.endsWith("/Download/app-update.apk"))
        assertFalse(activity.view(R.id.btnUpdate).isEnabled)
        assertEquals("Downloading...", activity.view(R.id.btnUpdate).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertEquals("Downloading update...", activity.view(R.id.tvUpdateMessage).text)

        // The shadow reports 50 of 200 bytes. Advancing the looper clock by 500 ms lets the
        // delayed progress update run, giving 50 × 100 / 200 = 25%.
        request.totalSize = 200
        request.bytesSoFar = 50
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("Downloading... 25%", activity.view(R.id.btnUpdate).text)
    }

    @Test
    fun finishedDownloadIsInstalledAskingForTheInstallPermissionFirstUntilGiven() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Without this permission, a finished download must first send the user to the
        // unknown-sources settings for this package.
        pm.setCanRequestPackageInstalls(false)
        val activity = newer()
        activity.completeDownload(DownloadManager.STATUS_SUCCESSFUL)

        var ask = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.action)
        assertEquals("package:com.example.new2", ask.intent.dataString)
        assertFalse(activity.isFinishing)
        // Coming back without the permission lets the user try again.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        // A cancelled settings screen puts the button back in its idle state, so Update can be
        // pressed again.
        assertTrue(activity.view(R.id.btnUpdate).isEnabled)
        assertEquals("Update Now", activity.view(R.id.btnUpdate).text)
        activity.completeDownload(DownloadManager.STATUS_SUCCESSFUL)
        ask = shadowOf(activity).nextStartedActivityForResult
        // The permission is granted before RESULT_OK is delivered, in the order Settings would
        // produce them.
        pm.setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null)
        activity.assertInstallStarted()

        // Once allowed, a finished download is installed at once.
        newer().apply { completeDownload(DownloadManager.STATUS_SUCCESSFUL) }.assertInstallStarted()
    }

    @Test
    fun failedDownloadSaysWhyAndResetsTheScreen() {
        val activity = newer()
        activity.completeDownload(DownloadManager.STATUS_FAILED)

        // Only the prefix is fixed; the reason text after it is not checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed: "))
        assertTrue(activity.view(R.id.btnUpdate).isEnabled)
        assertEquals("Update Now", activity.view(R.id.btnUpdate).text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertFalse(activity.isFinishing)
    }
}
