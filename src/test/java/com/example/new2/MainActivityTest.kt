/*
 * Checks that the launch intent resolves to MainActivity, that its WebView first loads the hub
 * address, and that starting it also starts AppUpdateActivity, as read from the activity shadow's
 * started-activity record.
 */
package com.example.new2

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherIntentStartsMainActivityThatLoadsTheHubAndOpensTheUpdateCheck() {
        val activity = start(launchIntent())
        assertEquals(MainActivity::class.java, activity.javaClass)

        assertEquals("https://media-hub.example/", shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals(AppUpdateActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
