package com.example.new2

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, with Robolectric as Android: the README's start command runs this class
 * (its name keeps it out of the test run). It starts the launcher intent and prints the screens.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun launch() {
        // Started the way a home-screen launcher would start the app.
        val main = start(launchIntent())
        println("Started ${main.javaClass.name}")
        println("  WebView loaded ${shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl}")
        // Robolectric only records started intents, so the update screen MainActivity asked for is
        // started here by hand.
        val update = start(shadowOf(main).nextStartedActivity)
        println("  and opened ${update.javaClass.name}")
        val content = update.findViewById<View>(R.id.contentLayout)
        // Waits for the feed's answer for up to 10 s, the same as the tests do.
        idleUntil { update.isFinishing || content.visibility == View.VISIBLE }
        if (update.isFinishing) {
            println("${update.javaClass.simpleName} closed: no newer version, or no answer from ${System.getProperty("new2.feedUrl")}")
        } else {
            println("${update.javaClass.simpleName} shows:")
            for (id in intArrayOf(R.id.tvVersionInfo, R.id.tvUpdateMessage, R.id.btnUpdate, R.id.btnSkip)) {
                val v = update.findViewById<TextView>(id)
                // Newlines are flattened so each visible view prints on one line.
                if (v.visibility == View.VISIBLE) println("  | ${v.text.toString().replace("\n", " ")}")
            }
        }
    }
}
