/*
 * Tests the WebView behaviour shared by MainActivity and HideActivity, running most checks against
 * both. A Browser pairs an activity with its WebView and takes the WebViewClient and
 * WebChromeClient that the activity installed from Robolectric's WebView shadow, so tests call the
 * client callbacks directly. Requests are hand-built WebResourceRequest objects, and pages come
 * from local servers made by serve, so shouldInterceptRequest really fetches them over HTTP.
 * Assertions read the returned response, the loader's visibility, the shadow's last loaded URL and
 * script, and window flags.
 */
package com.example.new2

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowsingTest {
    private inner class Browser(val activity: AppCompatActivity, val web: WebView) {
        val client = shadowOf(web).webViewClient
        /**
         * The non-null assertion fails at construction if an activity has set no chrome client.
         */
        val chrome = shadowOf(web).webChromeClient!!
        val loading: View = activity.findViewById(R.id.loading)
        /**
         * The defaults model a top-level GET navigation, the only kind the tests expect to be
         * rewritten.
         */
        fun intercept(url: String, mainFrame: Boolean = true, method: String = "GET"): WebResourceResponse? =
            client.shouldInterceptRequest(web, request(url, mainFrame, method))
    }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .let { Browser(it, it.findViewById(R.id.webView)) }

    private fun hide(intent: Intent = Intent()) = Robolectric.buildActivity(HideActivity::class.java, intent).setup().get()
        .let { Browser(it, it.findViewById(R.id.hideWebView)) }

    /**
     * Only the URL, frame and method vary. The request is never a redirect, has no gesture and
     * sends no headers.
     */
    private fun request(url: String, mainFrame: Boolean, method: String = "GET") = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun html(body: String, type: String = "text/html; charset=UTF-8") = serve(type, body.toByteArray()) + "/page"

    /**
     * Decodes with the charset the response names, so a Latin-1 page reads back intact only if the
     * response reports that encoding.
     */
    private fun WebResourceResponse.text() = String(data.readBytes(), charset(encoding))

    /**
     * Matches the injected style element and any whitespace after it. Its contents are not
     * checked, only that they hold no tag.
     */
    private val style = Regex("""<style id="__hide_style">[^<]*</style>\s*""")

    @Test
    fun adRequestsGetAnEmptyAnswerAndAdNavigationIsCancelled() {
        val b = main()
        // One URL is on an ad-serving host, and the other is marked only by an /ads/ path segment.
        for (ad in listOf("https://pagead2.googlesyndication.com/pagead/show.js", "https://cdn.example/static/ads/banner.png")) {
            // An ad subresource gets an empty text/plain answer rather than null, so the WebView
            // loads nothing for it.
            val r = b.intercept(ad, mainFrame = false)!!
            assertEquals("text/plain", r.mimeType)
            assertEquals(0, r.data.readBytes().size)
            // Returning true cancels a main-frame navigation to the ad.
            assertTrue(b.client.shouldOverrideUrlLoading(b.web, request(ad, true)))
        }
        val page = html("<p>film</p>")
        // A null answer lets the WebView fetch an ordinary subresource itself.
        assertNull(b.intercept(page, mainFrame = false))
        assertFalse(b.client.shouldOverrideUrlLoading(b.web, request(page, true)))
    }

    @Test
    fun mainFramePagesComeBackWithTheHidingStyleInTheirOwnCharset() {
        for (b in listOf(main(), hide())) {
            fun hidden(page: String) = b.intercept(html(page))!!.text()
            // The style goes before </head> when there is a head, right after <html> when there is
            // none, and in front of bare text.
            assertTrue(hidden("<head><title>t</title></head><body>x</body>").matches(Regex("<head><title>t</title>$style</head><body>x</body>")))
            assertTrue(hidden("<html><body>x</body></html>").matches(Regex("<html>$style<body>x</body></html>")))
            assertTrue(hidden("just text").matches(Regex("${style}just text")))

            // "é" is one byte in Latin-1. The response splits the Content-Type into MIME type and
            // encoding and keeps that charset.
            val latin = b.intercept(serve("text/html; charset=ISO-8859-1", "<p>café</p>".toByteArray(Charsets.ISO_8859_1)))!!
            assertEquals("text/html", latin.mimeType)
            assertEquals("ISO-8859-1", latin.encoding)
            assertTrue(latin.text().endsWith("<p>café</p>"))
        }
    }

    @Test
    fun pageFetchCarriesTheWebViewsCookieAndUserAgentAndKeepsTheCookiesItIsGiven() {
        var headers: Map<String, List<String>> = emptyMap()
        // onRequest captures the request headers, and the server answers with a Set-Cookie.
        val url = serve("text/html", "<p>x</p>".toByteArray(), mapOf("Set-Cookie" to "login=ok")) { headers = it } + "/page"
        // The cookie stored for this URL must be forwarded on the fetch.
        CookieManager.getInstance().setCookie(url, "sid=42")
        main().intercept(url)
        assertEquals(listOf("sid=42"), headers["Cookie"])
        // The Set-Cookie from the answer must be written back into CookieManager.
        assertTrue(CookieManager.getInstance().getCookie(url).contains("login=ok"))
        assertTrue(headers["User-Agent"]!!.single().startsWith("Mozilla/5.0 (Linux; Android 14"))
    }

    @Test
    fun nonHtmlBlogspotSubframesPostsRedirectsAndFailuresAreLeftToTheWebView() {
        // Binds a free port and releases it, leaving a URL that refuses connections.
        val refused = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/page" }
        for (b in listOf(main(), hide())) {
            assertNull(b.intercept(serve("application/json", "{}".toByteArray())))
            // Only the path holds blogspot.com here, yet the request is still left to the WebView.
            assertNull(b.intercept(html("<p>x</p>").replace("/page", "/blogspot.com/page")))
            assertNull(b.intercept(html("<p>x</p>"), mainFrame = false))
            assertNull(b.intercept(html("<p>x</p>"), method = "POST"))
            // A 301 answer is not rewritten; the WebView gets to follow it.
            assertNull(b.intercept(serve("text/html", "<p>Moved</p>".toByteArray(), mapOf("Location" to "https://127.0.0.1:1/"), 301)))
            assertNull(b.intercept(refused))
        }
    }

    @Test
    fun pageEventsShowAndHideTheLoaderAndInjectTheScripts() {
        for (b in listOf(main(), hide())) {
            // The loader is hidden first, so the next assertion proves that onPageStarted shows
            // it. Later resets do the same for each callback.
            b.loading.visibility = View.GONE
            b.client.onPageStarted(b.web, "https://media-hub.example/", null)
            assertEquals(View.VISIBLE, b.loading.visibility)
            // Page start runs scripts both through a javascript: load and through
            // evaluateJavascript.
            assertTrue(shadowOf(b.web).lastLoadedUrl.startsWith("javascript:"))
            assertTrue(shadowOf(b.web).lastEvaluatedJavascript.contains("hideFooter()"))

            b.client.onPageCommitVisible(b.web, "https://media-hub.example/")
            assertEquals(View.GONE, b.loading.visibility)
            b.loading.visibility = View.VISIBLE
            b.client.onPageFinished(b.web, "https://media-hub.example/")
            assertEquals(View.GONE, b.loading.visibility)
            b.loading.visibility = View.VISIBLE
            // A failed load also hides the loader, so it never spins over an error page.
            b.client.onReceivedError(b.web, request("https://media-hub.example/", true), object : WebResourceError() {
                override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
                override fun getDescription() = "offline"
            })
            assertEquals(View.GONE, b.loading.visibility)
        }
        // Blogspot pages get no hiding script; MainActivity's ad-blocking script runs before it.
        val b = main()
        b.client.onPageFinished(b.web, "https://x.blogspot.com/")
        // With the hiding script skipped, the ad-blocking script is the last one evaluated.
        assertTrue(shadowOf(b.web).lastEvaluatedJavascript.contains("adsbygoogle"))
    }

    @Test
    fun hideActivityOpensTheWebLinkItIsHanded() {
        val link = "https://media-hub.example/movie/1"
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // The manifest's intent filter routes a VIEW of this web link to HideActivity.
        assertEquals(HideActivity::class.java.name,
            RuntimeEnvironment.getApplication().packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        assertEquals(link, shadowOf(hide(view).web).lastLoadedUrl)
        // Without data, the "url" extra names the page.
        assertEquals("http://media-hub.example/", shadowOf(hide(Intent().putExtra("url", "http://media-hub.example/")).web).lastLoadedUrl)
        // A file: link loads nothing at all.
        assertNull(shadowOf(hide(Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/x.html"))).web).lastLoadedUrl)
    }

    @Test
    fun customViewGoesFullscreenOnceAndLeavingRestoresThePage() {
        for (b in listOf(main(), hide())) {
            val container = b.activity.findViewById<FrameLayout>(R.id.fullscreenContainer)
            val video = View(b.activity)
            var hidden = 0
            var refused = 0
            // A known orientation is set before fullscreen, so the test can check it is restored
            // exactly.
            b.activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

            // The lambda is the CustomViewCallback; hidden counts how often the activity dismisses
            // this view.
            b.chrome.onShowCustomView(video) { hidden++ }
            assertEquals(video, container.getChildAt(0))
            assertEquals(View.VISIBLE, container.visibility)
            assertEquals(View.GONE, b.web.visibility)
            // Fullscreen is shown by the window flag as well as by hiding the WebView.
            assertTrue(b.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)

            // A second view while one is showing is refused at once through its own callback, and
            // the container keeps one child.
            b.chrome.onShowCustomView(View(b.activity)) { refused++ }
            assertEquals(1, refused)
            assertEquals(1, container.childCount)

            // Leaving removes the view, shows the page again and calls the first view's callback
            // exactly once.
            b.chrome.onHideCustomView()
            assertEquals(0, container.childCount)
            assertEquals(View.GONE, container.visibility)
            assertEquals(View.VISIBLE, b.web.visibility)
            assertEquals(1, hidden)
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, b.activity.requestedOrientation)
            assertTrue(b.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN == 0)
        }
    }

    @Test
    fun backLeavesFullscreenElseGoesBackInTheWebViewElseLeaves() {
        for (b in listOf(main(), hide())) {
            // History is present, so the second press has somewhere to go back to.
            shadowOf(b.web).setCanGoBack(true)
            b.chrome.onShowCustomView(View(b.activity)) {}
            // The first press only leaves fullscreen; goBack is not called yet.
            b.activity.onBackPressedDispatcher.onBackPressed()
            assertEquals(0, shadowOf(b.web).goBackInvocations)
            assertEquals(View.VISIBLE, b.web.visibility)

            b.activity.onBackPressedDispatcher.onBackPressed()
            assertEquals(1, shadowOf(b.web).goBackInvocations)
            assertFalse(b.activity.isFinishing)

            shadowOf(b.web).setCanGoBack(false)
            // With no history left, the press closes the activity.
            b.activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(b.activity.isFinishing)
        }
    }
}
