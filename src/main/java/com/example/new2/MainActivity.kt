/*
 * Hosts one WebView that loads a fixed start page, screens its network traffic and page scripts,
 * and supports fullscreen video. Each request passes through shouldInterceptRequest, where isAd's
 * substring checks turn matches into empty responses, and main-frame GETs may instead get a
 * response built by HideActivity. At page start, first visible commit and finish, the client
 * re-runs the HideActivity calls and injectAdBlocker's script. The chrome client and the
 * back-press callback share customView, customViewCallback and originalOrientation, so back leaves
 * fullscreen first, then walks WebView history, then falls through to default handling.
 */
package com.example.new2

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.ByteArrayInputStream

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var loading: View
    /**
     * Non-null exactly while a fullscreen view is shown; both chrome callbacks and the back
     * handler use it as the fullscreen flag.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Captured when fullscreen starts and written back when it ends, so the activity returns to
     * whatever orientation it had before.
     */
    private var originalOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    // ── Ad blocking ─────────────────────────────────────────────────────────────────
    private val adDomains = hashSetOf(
        // 구글 광고
        "googleads.g.doubleclick.net","googlesyndication.com","google-analytics.com",
        "adservice.google.com","pagead2.googlesyndication.com",
        // 일반 광고
        "adnxs.com","outbrain.com","taboola.com","amazon-adsystem.com",
        "ads.pubmatic.com","smartadserver.com","openx.net","propellerads.com",
        "popads.net","popcash.net","daisycon.com","adform.net",
        "onclickads.net","onclick.net","directrev.com",
        // 추가 광고/팝업 도메인
        "cvt-s1.adangle.online", "static.cloudflareinsights.com", "l.sharethis.com",
        "bd.russismvarsha.com", "count-server.sharethis.com", "t1.gstatic.com",
        "ssl.p.jwpltx.com", "prd.jwpltx.com", "qm.brickedraupo.com",
        "imasdk.googleapis.com", "content.jwplatform.com", "jwpltx.com",
        "doubleclick.net", "hooliganmedia.com", "5gvci.com", "h5.aoneroom.com", 
        "dsu-h5-mb.shallspark.com", "highperformanceformat.com",
        // 추가 광고 도메인
        "criteo.com", "criteo.net", "rubiconproject.com", "indexww.com",
        "moatads.com", "scorecardresearch.com", "quantserve.com",
        "exelator.com", "bluekai.com", "demdex.net",
        "adsrvr.org", "agkn.com", "serving-sys.com", 
        "doubleverify.com", "spotxchange.com",
        "sharethrough.com", "teads.tv", "revcontent.com",
        // 추가 광고 네트워크
        "mgid.com", "advertising.com", "adtech.com", "adzerk.net",
        "casalemedia.com", "adsafeprotected.com", "contextweb.com",
        "bidswitch.net", "tidaltv.com", "integralads.com",
        "pubads.g.doubleclick.net", "googleadservices.com",
        "googletagservices.com", "googletagmanager.com",
        "s0.2mdn.net", "gcdn.2mdn.net", "2mdn.net",
        "adserverpub.com", "adserver.com", "vidazoo.com", "vidazoo.net",
        "ads.videohub.tv", "tracking.videohub.tv",
        "admanmedia.com", "admanmedia.net",
        "api.hisavana.com"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        loading = findViewById(R.id.loading)
        webView = findViewById(R.id.webView)
        // Pads the root view by the system bar insets so edge-to-edge content stays clear of the
        // bars; the insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        // Asks for an inset dispatch right away so the padding is applied on first layout rather
        // than waiting for the next inset change.
        ViewCompat.requestApplyInsets(findViewById(R.id.main))

        val s = webView.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.loadWithOverviewMode = true
        s.useWideViewPort = true
        s.setSupportZoom(true)
        s.builtInZoomControls = true
        s.displayZoomControls = false
        s.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        s.javaScriptCanOpenWindowsAutomatically = false
        // With multiple windows supported, window.open and target=_blank requests reach
        // onCreateWindow, which returns false, so no second window is ever created and the page
        // stays in this WebView.
        s.setSupportMultipleWindows(true)

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The loader is shown at each page start and hidden again by the first of commit,
                // finish or error.
                loading.visibility = View.VISIBLE
                // Inject the hide and ad-blocking scripts as early as possible on page start
                view?.let { HideActivity.injectHideJsNow(it) }
                view?.let { HideActivity.overrideAdFunctions(it) }
                injectAdBlocker()
                view?.let { HideActivity.injectHideScript(it, url) }
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                loading.visibility = View.GONE
                // Re-inject on page finished in case something got removed or reloaded
                view?.let { HideActivity.overrideAdFunctions(it) }
                injectAdBlocker()
                view?.let { HideActivity.injectHideScript(it, url) }
            }

            // Fires once the new page's content is first drawn, which is usually before
            // onPageFinished, so the loader goes away earlier.
            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                // Hide the loader as soon as content becomes visible
                loading.visibility = View.GONE
                view?.let { HideActivity.injectHideJsNow(it) }
                view?.let { HideActivity.overrideAdFunctions(it) }
                injectAdBlocker()
                view?.let { HideActivity.injectHideScript(it, url) }
            }
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                loading.visibility = View.GONE
            }
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A null request gives the string "null" here, which matches no domain or pattern,
                // so navigation proceeds normally.
                val u = request?.url.toString()
                // Returning true cancels the navigation, so tapping a link to an ad host leaves
                // the current page in place.
                if (isAd(u)) return true
                return false
            }
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                val u = request?.url.toString()
                if (isAd(u)) {
                    // An empty text/plain body makes the blocked resource load as nothing instead
                    // of failing; for example a script from pagead2.googlesyndication.com comes
                    // back zero bytes long.
                    return WebResourceResponse("text/plain","utf-8", ByteArrayInputStream("".toByteArray()))
                }

                // For main document GET requests, let HideActivity supply a response with the hide CSS
                if (request != null && request.isForMainFrame && request.method == "GET") {
                    // A null result falls through to the normal network load below.
                    val hideResp = HideActivity.createHideCssResponse(u)
                    if (hideResp != null) return hideResp
                }

                return super.shouldInterceptRequest(view, request)
            }
        }

        val chromeClient = object : WebChromeClient() {
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                return false
            }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                // A second show request while one is already shown is refused by telling its
                // callback it was hidden at once.
                if (customView != null) {
                    callback?.onCustomViewHidden()
                    return
                }
                customView = view
                customViewCallback = callback
                // The WebView is hidden so only the fullscreen container covers the screen.
                webView.visibility = View.GONE
                val container = findViewById<FrameLayout>(R.id.fullscreenContainer)
                container.addView(view, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))
                container.visibility = View.VISIBLE
                hideSystemUI()

                // The previous orientation is saved before unlocking it, so landscape viewing is
                // possible during playback.
                originalOrientation = requestedOrientation
                // 화면 회전 허용으로 변경 (가로 보기 지원)
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }

            override fun onHideCustomView() {
                // Returns early when nothing is shown, so a hide from both the page and the back
                // button cannot remove the view twice.
                if (customView == null) return
                val container = findViewById<FrameLayout>(R.id.fullscreenContainer)
                container.removeView(customView)
                container.visibility = View.GONE
                customView = null
                webView.visibility = View.VISIBLE
                showSystemUI()
                
                requestedOrientation = originalOrientation

                // The callback is told only after the WebView and system bars are restored, and
                // cleared so a later hide cannot notify it again.
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null
            }
        }
        webView.webChromeClient = chromeClient

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (customView != null) {
                    // Calls the same hide path the page uses, so exiting fullscreen by back also
                    // restores orientation and system bars.
                    chromeClient.onHideCustomView()
                } else if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // Disabling this callback before re-dispatching keeps it from catching the
                    // same press again, letting the dispatcher fall through to the next handler or
                    // the default behaviour.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        webView.loadUrl("https://media-hub.example/")

        // Runs on every onCreate, so each creation of this activity also opens the update screen
        // on top of it.
        checkForUpdate()
    }

    /**
     * Starts AppUpdateActivity unconditionally; any actual version check belongs to that activity.
     */
    private fun checkForUpdate() {
        val intent = Intent(this, AppUpdateActivity::class.java)
        startActivity(intent)
    }

    private fun hideSystemUI() {
        // Combines the window fullscreen flag with the legacy visibility flags; immersive sticky
        // lets a swipe show the bars briefly before they hide again.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        supportActionBar?.hide()
        
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    /**
     * Undoes hideSystemUI by clearing the fullscreen flag, showing the action bar if there is one
     * and resetting visibility flags to visible.
     */
    private fun showSystemUI() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        supportActionBar?.show()
        
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    /**
     * The script replaces window.open and three named globals with no-ops, hides elements matching
     * the selector list or containing ad words in class or id (case-insensitive), repeats that
     * every 200 ms to catch late inserts, and rewrites _blank links to _self. That link rewrite
     * covers only links already in the page when the script runs.
     */
    private fun injectAdBlocker() {
        val js = """
(function() {
    window.open = function() { return null; };
    window.triggerBannerAd = function(){};
    window.adBreakCall = function(){};
    window.savanaAdsFill = function(){};

    var selectors = [
        '.adsbygoogle', 'ins.adsbygoogle',
        '.ad-unit', '.ad-container', '.ad-wrapper', '.ad-box', '.ad-slot', '.ad-wrap', '.ad-banner',
        '#ad-slot', '#div-gpt-ad',
        'iframe[id^="google_ads_frame"]',
        '.footer-ads', '.header-ads', '.sidebar-ads',
        '.banner-ad', '#banner-ad',
        '.top-ad', '#top-ad', '.bottom-ad', '#bottom-ad', '.side-ad', '.sticky-ad', '.floating-ad',
        '.sponsored', '#sponsored', '.sponsored-content', '.sponsored-post',
        '.promoted', '.promoted-content', '.promo-ad',
        '.advertisement', '#advertisement',
        '.google-ad', '.google-advertisement',
        '.widget-ad', '.panel-ad', '.inline-ad',
        'amp-ad', 'amp-embed',
        '[data-ad]', '[data-ad-slot]', '[data-ad-unit]', '[data-ad-format]',
        '[id*="pop-"], [class*="pop-"], .popunder, .popup', 
        'div[style*="z-index: 99999"]', 'div[style*="z-index: 2147483647"]',
        '.jw-ad-label', '.jw-ad-container', '.jw-display-ads',
        '.video-ads', '.ima-ad-container', '.vpaid-ad',
        '.video-ad', '.video-ad-container', '.ad-video', '.ad-overlay',
        '.pre-roll-ad', '.mid-roll-ad', '.post-roll-ad',
        '.ad-container-video', '.ad-video-wrapper',
        '.ad-300', '.ad-728', '.ad-160', '.ad-250',
        '#ad-top', '#ad-bottom', '#ad-left', '#ad-right', '#ad-header', '#ad-footer',
        '[class*="ad-300"]', '[class*="ad-728"]', '[class*="ad-160"]'
    ];
    
    function hideAds() {
        selectors.forEach(function(selector) {
            var elements = document.querySelectorAll(selector);
            for (var i = 0; i < elements.length; i++) {
                elements[i].style.display = 'none';
                elements[i].style.pointerEvents = 'none';
            }
        });
        document.querySelectorAll('[class*="advertisement" i], [id*="advertisement" i]').forEach(function(el) {
            el.style.display = 'none';
        });
        document.querySelectorAll('[class*="sponsored" i], [id*="sponsored" i]').forEach(function(el) {
            el.style.display = 'none';
        });
        document.querySelectorAll('[class*="ad-slot" i], [id*="ad-slot" i]').forEach(function(el) {
            el.style.display = 'none';
        });
        document.querySelectorAll('[class*="ad-container" i]').forEach(function(el) {
            el.style.display = 'none';
        });
    }

    hideAds();
    setInterval(hideAds, 200);

    var links = document.getElementsByTagName('a');
    for (var i = 0; i < links.length; i++) {
        if (links[i].target === '_blank') {
            links[i].target = '_self';
        }
    }
})();
        """.trimIndent()
        // The result callback is null, so any value or error from the script is ignored.
        webView.evaluateJavascript(js, null)
    }

    private fun isAd(url: String): Boolean {
        val u = url.lowercase()
        for (domain in adDomains) if (u.contains(domain)) return true
        val pathPatterns = arrayOf(
            "/ads/", "/advert/", "ads.js", "analytics.js", "popunder", "popup", "onclick", 
            "telemetry", "vast", "vpaid", "m3u8-ad", "ad_type", "ad_config",
            "video-ad", "video_ad", "video-ads", "adserver", "ad_server",
            "pre-roll", "preroll", "mid-roll", "midroll", "post-roll", "postroll",
            "adbreak", "adunit", "ad_unit", "ad-manager", "admanager",
            "ad-provider", "adprovider", "ad-serve", "adserve", "hisavana", 
            "triggerbannerad", "adbreakcall", "savanaadsfill"
        )
        for (p in pathPatterns) if (u.contains(p)) return true
        return false
    }
}
