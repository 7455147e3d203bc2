/*
 * Shows an animated welcome screen, then after three seconds switches to a loading screen and
 * fetches a JSON config on a background thread. The config's "url" field chooses the page the
 * WebView opens, and any failure opens a fixed fallback site instead. A custom WebView client
 * hands messaging, phone and mail links to outside apps, and hides the loading screen once the
 * first page finishes. Back presses step through the WebView's history before leaving the
 * activity.
 */
package com.velvilia

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var loadingLayout: View
    private lateinit var welcomeLayout: View
    private lateinit var welcomeContent: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        welcomeLayout = findViewById(R.id.welcomeLayout)
        loadingLayout = findViewById(R.id.loadingLayout)
        webView = findViewById(R.id.webView)
        welcomeContent = findViewById(R.id.welcomeContent)

        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true

        // Cache and history are cleared on every creation, so pages are fetched fresh and the back
        // stack starts empty.
        webView.clearCache(true)
        webView.clearHistory()

        welcomeContent.alpha = 0f
        welcomeContent.translationY = 50f
        // Fades the welcome content in while sliding it up 50 pixels over one second.
        welcomeContent.animate().alpha(1f).translationY(0f).setDuration(1000).start()

        // After 3000 ms on the main thread the screens swap, and the fetch is skipped if the
        // activity was destroyed in the meantime.
        Handler(Looper.getMainLooper()).postDelayed({
            welcomeLayout.visibility = View.GONE
            loadingLayout.visibility = View.VISIBLE
            if (!isDestroyed) loadGitHubConfig()
        }, 3000)

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                url?.let { u ->
                    if (u.contains("wa.me/") || u.contains("api.whatsapp.com/send")) {
                        try {
                            val uri = Uri.parse(u)
                            val phone = uri.getQueryParameter("phone")
                            val text = uri.getQueryParameter("text")
                            val intent = Intent(Intent.ACTION_VIEW)
                            // Rebuilds the link from phone and text alone, so phone=123 with text
                            // "hi there" becomes a send link ending phone=123&text=hi%20there.
                            // Without a phone the original URL is kept.
                            if (phone != null) intent.data = Uri.parse("https://api.whatsapp.com/send?phone=$phone${if (text != null) "&text=${Uri.encode(text)}" else ""}")
                            else intent.data = Uri.parse(u)
                            // Restricting the intent to this package fails when the app is
                            // missing, and the catch then opens the same URL with any handler.
                            intent.setPackage("com.whatsapp")
                            startActivity(intent)
                            return true
                        } catch (e: Exception) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)))
                            return true
                        }
                    }
                    if (u.contains("t.me/") || u.contains("telegram.me/")) {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(u))
                            intent.setPackage("org.telegram.messenger")
                            startActivity(intent)
                            return true
                        } catch (e: Exception) {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)))
                            return true
                        }
                    }
                    // A parse or launch failure is only logged here, and the method then returns
                    // false so the WebView tries the URL itself.
                    if (u.startsWith("whatsapp://") || u.startsWith("telegram://") || u.startsWith("intent://") || u.startsWith("tel:") || u.startsWith("mailto:")) {
                        try {
                            startActivity(Intent.parseUri(u, Intent.URI_INTENT_SCHEME))
                            return true
                        } catch (e: Exception) { e.printStackTrace() }
                    }
                }
                // Returning false lets the WebView load the URL normally.
                return false
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // This runs after every page load, but only the first one finds the loading screen
                // visible, so later loads leave the views alone.
                if (loadingLayout.visibility == View.VISIBLE) {
                    loadingLayout.visibility = View.GONE
                    webView.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun loadGitHubConfig() {
        // Network reads must stay off the main thread, so the fetch runs on a worker thread and
        // WebView calls go back through runOnUiThread.
        thread {
            try {
                // The timestamp query makes each request URL unique, so a cached copy of the
                // config isn't reused.
                val configUrl = System.getProperty("config.url", "https://raw.githubusercontent.com/example-owner/example-config/refs/heads/main/config.json") + "?t=" + System.currentTimeMillis()
                val jsonString = URL(configUrl).readText()
                val json = JSONObject(jsonString)
                // getString throws if "url" is missing, and like a network or parse error this
                // leads to the fallback page.
                val activeUrl = json.getString("url")
                runOnUiThread { webView.loadUrl(activeUrl) }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread { webView.loadUrl("https://www.fallback-site.example/") }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first walks the WebView history, and only when none is left does the activity
        // handle it.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
