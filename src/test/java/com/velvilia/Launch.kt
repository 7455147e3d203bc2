package com.velvilia

import android.os.Looper
import android.view.View
import android.webkit.WebView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start: Robolectric hosts the app; this does the launcher's and the WebView engine's part.
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(activity.findViewById<WebView>(R.id.webView))
        web.performSuccessfulPageLoadClientCallbacks()
        val views = mapOf("welcome" to R.id.welcomeLayout, "loading" to R.id.loadingLayout, "web view" to R.id.webView)
        fun show(step: String) = println("$step: " + views.filterValues { activity.findViewById<View>(it).visibility == View.VISIBLE }.keys)
        show("launched")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        show("after 3 s")
        for (i in 1..100) if (web.lastLoadedUrl == null) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        show("config fetched")
        println("loaded: " + web.lastLoadedUrl)
    }
}
