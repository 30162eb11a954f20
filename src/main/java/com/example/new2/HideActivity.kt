package com.example.new2

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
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
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

class HideActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var loading: View
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private var originalOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    companion object {

        // Padding view diganti dengan inset system bar
        private fun applyInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            v.setPadding(
                sysBars.left,
                sysBars.top,
                sysBars.right,
                sysBars.bottom
            )

            return insets
        }

        // Ambil ulang halaman HTML dan sisipkan <style> penyembunyi sebelum </head> atau <body
        fun createHideCssResponse(url: String): WebResourceResponse? {
            val isBlogspot = url.lowercase().let {
                it.contains("blogspot.com") || it.contains("blogger.com")
            }

            if (isBlogspot) return null
            if (!url.startsWith("http")) return null

            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 15000
                connection.instanceFollowRedirects = true
                connection.setRequestProperty("User-Agent", USER_AGENT)

                val cookie = CookieManager.getInstance().getCookie(url)
                if (cookie != null) {
                    connection.setRequestProperty("Cookie", cookie)
                }

                connection.connect()
                connection.headerFields.filterKeys { it.equals("Set-Cookie", ignoreCase = true) }.values.flatten()
                    .forEach { CookieManager.getInstance().setCookie(connection.url.toString(), it) }

                val contentType = connection.contentType ?: ""
                val mimeType = contentType.substringBefore(";").trim()

                if (!mimeType.contains("text/html") || connection.responseCode / 100 == 3) {
                    connection.disconnect()
                    return null
                }

                val charsetRegex = Regex("charset=([\\w-]+)", RegexOption.IGNORE_CASE)
                val charsetName = charsetRegex.find(contentType)?.groupValues?.get(1) ?: "UTF-8"

                val html = try {
                    connection.getInputStream().bufferedReader(Charset.forName(charsetName)).use { it.readText() }
                } finally {
                    connection.disconnect()
                }

                var modifiedHtml = html

                val hideCss = buildString {
                    append("<style id=\"__hide_style\">\n")
                    append(".logo, .site-logo, .header-logo, #logo, .site-title,\n")
                    append(".site-name, .custom-logo, .navbar-brand, .brand,\n")
                    append(".logo-text, .site-identity, .header-brand,\n")
                    append("header a[href=\"/\"], .header a[href=\"/\"],\n")
                    append("footer, #footer, .footer, .site-footer, #colophon,\n")
                    append(".bottom-bar, .copyright, .footer-area, .footer-widgets,\n")
                    append(".site-info, .credits, .powered-by,\n")
                    append("#cookiedata, .ann-home, .img-close,\n")
                    append("[class*=\"flx-sta-sta\"],\n")
                    append("[class*=\"bottom-[\"][class*=\"z-[\"],\n")
                    append("[class*=\"download-app\"], [class*=\"app-download\"],\n")
                    append("[id*=\"download-app\"], [id*=\"app-download\"],\n")
                    append("[data-v-e7c4e643], .download-tab,\n")
                    append("[data-v-65f72314], .mid-download-box,\n")
                    append(".adsbygoogle, .ad-unit, .ad-container, .ad-wrapper,\n")
                    append(".ad-banner, .banner-ad, .sponsored, .advertisement,\n")
                    append(".google-ad, .video-ads, .ima-ad-container,\n")
                    append(".video-ad, .video-ad-container, .ad-video, .ad-overlay,\n")
                    append(".pre-roll-ad, .mid-roll-ad, .post-roll-ad,\n")
                    append(".popup, .popunder\n")
                    append("{ display: none !important; visibility: hidden !important; }\n")
                    append("header a[href=\"/\"] img, .header a[href=\"/\"] img\n")
                    append("{ display: none !important; }")
                    append("\n</style>\n")
                }

                if (modifiedHtml.contains("</head>", ignoreCase = true)) {
                    modifiedHtml = modifiedHtml.replaceFirst("</head>", "$hideCss</head>", ignoreCase = true)
                } else if (modifiedHtml.contains("<body", ignoreCase = true)) {
                    modifiedHtml = modifiedHtml.replaceFirst("<body", "$hideCss<body", ignoreCase = true)
                } else {
                    modifiedHtml = hideCss + modifiedHtml
                }

                val inputStream = ByteArrayInputStream(modifiedHtml.toByteArray(Charset.forName(charsetName)))

                return WebResourceResponse("text/html", charsetName, inputStream)

            } catch (e: Exception) {
                return null
            }
        }

        fun overrideAdFunctions(webView: WebView) {
            webView.loadUrl(
                "javascript:" +
                        "window.triggerBannerAd=function(){};" +
                        "window.adBreakCall=function(){};" +
                        "window.savanaAdsFill=function(){};" +
                        "void(0)"
            )
        }

        fun injectHideJsNow(webView: WebView) {
            val js = "(function(){" +
                    "var s=document.createElement('style');" +
                    "s.id='__hs';" +
                    "s.textContent='" +
                    ".logo,.site-logo,.header-logo,#logo,.site-title,.site-name,.custom-logo,.navbar-brand,.brand," +
                    "header a[href=\"/\"],footer,#footer,.footer,.site-footer,#colophon," +
                    ".bottom-bar,.copyright,.footer-area,.footer-widgets,.site-info,.credits,.powered-by," +
                    "#cookiedata,.ann-home,.img-close," +
                    "[class*=\"flx-sta-sta\"]," +
                    "[class*=\"download-app\"],[class*=\"app-download\"]," +
                    "[data-v-e7c4e643],.download-tab," +
                    "[data-v-65f72314],.mid-download-box," +
                    ".adsbygoogle,.ad-unit,.ad-container,.ad-wrapper," +
                    ".ad-banner,.banner-ad,.sponsored,.advertisement," +
                    ".google-ad,.video-ads,.ima-ad-container," +
                    ".video-ad,.ad-video," +
                    ".pre-roll-ad,.mid-roll-ad,.post-roll-ad," +
                    ".popup,.popunder" +
                    "{display:none!important;visibility:hidden!important}" +
                    "header a[href=\"/\"] img{display:none!important}" +
                    "';" +
                    "document.head.appendChild(s)})()"
            webView.loadUrl("javascript:$js")
        }

        fun injectHideScript(webView: WebView, url: String?) {
            if (url == null) return
            val isBlogspot = url.lowercase().let {
                it.contains("blogspot.com") || it.contains("blogger.com")
            }
            if (isBlogspot) return

            val js = """
(function() {
    window.triggerBannerAd = function(){};
    window.adBreakCall = function(){};
    window.savanaAdsFill = function(){};
    function hideHeaderLogo() {
        [
            '.logo a img', '.logo img',
            '.site-logo img', '.site-logo a img',
            '.header-logo img', '.header-logo a img',
            '#logo img', '#logo a img',
            '.brand img', '.brand a img',
            '.navbar-brand img',
            '.site-branding img', '.custom-logo img', '.custom-logo',
            'header img[alt*="logo"]', 'header img[alt*="logo"]',
            '.top-bar img[alt*="logo"]',
            'img.logo', 'a.logo img',
            'header img[src*="logo"]', 'header img[src*="logo"]',
            'img[alt*="Logo"]', 'a img.custom-logo',
            '.header-area img', '.site-title img',
            'h1 img', '.topbar img', 'header h1 a img'
        ].forEach(function(s) {
            document.querySelectorAll(s).forEach(function(el) {
                el.style.setProperty('display', 'none', 'important');
            });
        });
        var textLogo = document.querySelectorAll(
            '.logo, .site-logo, .header-logo, #logo, .site-title, ' +
            '.site-name, .custom-logo, .logo-text, .site-identity, ' +
            '.header-brand, .navbar-brand, .brand'
        );
        textLogo.forEach(function(el) {
            if (el.querySelector('nav, .nav, .menu, ul.nav, .navigation, .navbar-nav')) return;
            if (el.querySelectorAll('a').length > 3) return;
            el.style.setProperty('display', 'none', 'important');
        });
        document.querySelectorAll(
            'header a[href="/"], .header a[href="/"], ' +
            '.top-bar a[href="/"], header a[href="./"], ' +
            '.header-wrap a[href="/"]'
        ).forEach(function(a) {
            if (a.closest('nav, .nav, .menu, ul, .navigation')) return;
            if (a.querySelector('img')) {
                a.querySelector('img').style.setProperty('display', 'none', 'important');
            } else {
                a.style.setProperty('display', 'none', 'important');
            }
        });
    }
    function hideFooter() {
        [
            'footer', '#footer', '.footer', '.site-footer',
            '#colophon', '.bottom-bar', '.copyright',
            '.footer-area', '.footer-widgets',
            '.site-info', '.credits', '.powered-by',
            '#bottom', '.bottom', '.footer-wrapper',
            '.footer-container', '.footer-content',
            '.footer-nav', '.footer-bottom',
            '#cookiedata', '.ann-home', '.img-close',
            '[class*="flx-sta-sta"]',
            '[class*="download-app"]', '[class*="app-download"]',
            '[data-v-e7c4e643]', '.download-tab',
            '[data-v-65f72314]', '.mid-download-box',
            '.adsbygoogle', '.ad-unit', '.ad-container', '.ad-wrapper',
            '.ad-banner', '.banner-ad', '.sponsored', '.advertisement',
            '.google-ad', '.video-ads', '.ima-ad-container',
            '.video-ad', '.video-ad-container', '.ad-video', '.ad-overlay',
            '.pre-roll-ad', '.mid-roll-ad', '.post-roll-ad',
            '.popup', '.popunder'
        ].forEach(function(s) {
            document.querySelectorAll(s).forEach(function(el) {
                el.style.setProperty('display', 'none', 'important');
            });
        });
        document.querySelectorAll('h2').forEach(function(el) {
            if (el.textContent.trim() === 'MovieBox' || el.textContent.trim() === 'moviebox') {
                el.style.setProperty('display', 'none', 'important');
            }
        });
        document.querySelectorAll('[class*="footer" i], [id*="footer" i]').forEach(function(el) {
            el.style.setProperty('display', 'none', 'important');
        });
    }
    hideHeaderLogo();
    hideFooter();
    setInterval(function() {
        hideHeaderLogo();
        hideFooter();
    }, 200);
})();
""".trimIndent()

            webView.evaluateJavascript(js, null)
        }

        private const val USER_AGENT = "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.230 Mobile Safari/537.36"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hide)

        val root = findViewById<View>(R.id.hideRoot)
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets -> applyInsets(v, insets) }
        ViewCompat.requestApplyInsets(root)


        loading = findViewById(R.id.loading)
        webView = findViewById(R.id.hideWebView)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(true)
        }

        webView.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                loading.visibility = View.VISIBLE
                view?.let { injectHideJsNow(it) }
                view?.let { overrideAdFunctions(it) }
                view?.let { injectHideScript(it, url) }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                loading.visibility = View.GONE
                view?.let { injectHideScript(it, url) }
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                loading.visibility = View.GONE
                view?.let { injectHideJsNow(it) }
                view?.let { overrideAdFunctions(it) }
                view?.let { injectHideScript(it, url) }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                loading.visibility = View.GONE
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return false
            }

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                if (request?.isForMainFrame == true && request.method == "GET") {
                    val url = request.url.toString()
                    val response = createHideCssResponse(url)
                    if (response != null) return response
                }
                return super.shouldInterceptRequest(view, request)
            }
        }

        val chromeClient = object : WebChromeClient() {

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                if (customView != null) {
                    callback?.onCustomViewHidden()
                    return
                }
                customView = view
                customViewCallback = callback

                webView.visibility = View.GONE
                val container = findViewById<FrameLayout>(R.id.fullscreenContainer)
                container.addView(view, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ))
                container.visibility = View.VISIBLE

                hideSystemUI()

                originalOrientation = requestedOrientation
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }

            override fun onHideCustomView() {
                if (customView == null) return

                val container = findViewById<FrameLayout>(R.id.fullscreenContainer)
                container.removeView(customView)
                container.visibility = View.GONE
                customView = null

                webView.visibility = View.VISIBLE

                showSystemUI()

                requestedOrientation = originalOrientation
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null
            }

            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                return false
            }
        }
        webView.webChromeClient = chromeClient

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (customView != null) {
                    chromeClient.onHideCustomView()
                } else if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        val url = intent?.dataString ?: intent?.getStringExtra("url")
        if (url != null && isWebUrl(url)) {
            webView.loadUrl(url)
        }
    }

    private fun isWebUrl(url: String): Boolean {
        val scheme = Uri.parse(url).scheme?.lowercase()
        return scheme == "http" || scheme == "https"
    }

    private fun hideSystemUI() {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        supportActionBar?.hide()
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    private fun showSystemUI() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        supportActionBar?.show()
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }
}
