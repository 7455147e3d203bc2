/*
 * Robolectric tests drive MainActivity through its welcome screen, config-driven page load, link
 * routing and back handling. start() builds and shows the activity, fires the WebView's page-load
 * callbacks, advances the main looper three seconds, then polls for a loaded URL, printing which
 * of three views is shown at each step. MainActivityTest sets the config.url system property to a
 * temp JSON file before any activity starts. Link tests call the WebViewClient directly and check
 * the next intent the application started.
 */
package com.velvilia

import android.content.Intent
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.webkit.WebView
import java.io.File
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

// The start: Robolectric hosts the app; start() does the launcher's and the WebView engine's part.
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun launch() { start() }
}

fun start(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val web = shadowOf(activity.findViewById<WebView>(R.id.webView))
    val looper = shadowOf(Looper.getMainLooper())
    web.performSuccessfulPageLoadClientCallbacks()
    val views = mapOf("welcome" to R.id.welcomeLayout, "loading" to R.id.loadingLayout, "web view" to R.id.webView)
    // Prints the labels of the views currently shown, so each step's output lists which of
    // welcome, loading and web view are visible.
    fun show(step: String) = println("$step: " + views.filterValues { activity.findViewById<View>(it).isShown }.keys)
    show("launched")
    looper.idleFor(Duration.ofSeconds(3))
    show("after 3 s")
    // Polls at most 100 times at 100 ms, about 10 s, sleeping so a background config fetch can
    // finish and idling the looper to run what it posted. Once a URL is recorded, the remaining
    // passes do nothing.
    for (i in 1..100) if (web.lastLoadedUrl == null) { Thread.sleep(100); looper.idle() }
    show("config fetched")
    println("loaded: " + web.lastLoadedUrl)
    return activity
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own file; deleteOnExit removes it
     * when the JVM ends.
     */
    private val config = File.createTempFile("config", ".json").apply { deleteOnExit(); writeText("""{"url": "https://configured.example/"}""") }
    // after "#", ?t= is a fragment
    init { System.setProperty("config.url", config.toURI().toString() + "#") }
    /**
     * Lazy, so tests that build their own controller never launch this one.
     */
    private val activity by lazy { start() }
    private val webView by lazy { activity.findViewById<WebView>(R.id.webView) }
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    private fun MainActivity.shown(id: Int) = findViewById<View>(id).isShown
    private fun open(url: String) = webView.webViewClient.shouldOverrideUrlLoading(webView, url)
    /**
     * Asserts that the client claimed the URL and that the next started intent views sent, which
     * defaults to url, in package app. A null app means no package is set.
     */
    private fun opens(url: String, app: String? = null, sent: String = url) = assertTrue(open(url)).also {
        this.app.nextStartedActivity.run { assertEquals(Intent.ACTION_VIEW, action); assertEquals(sent, dataString); assertEquals(app, `package`) }
    }

    @Test fun welcomeFadesInThenLoadingShows() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val content = controller.get().findViewById<View>(R.id.welcomeContent)
        // Before visible(), the content sits 50 down and transparent; afterwards it is at rest and
        // opaque.
        assertEquals(50f, content.translationY); assertEquals(0f, content.alpha)
        val activity = controller.visible().get()
        assertEquals(0f, content.translationY); assertEquals(1f, content.alpha); assertTrue(activity.shown(R.id.welcomeLayout))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(activity.shown(R.id.welcomeLayout)); assertTrue(activity.shown(R.id.loadingLayout))
    }

    @Test fun configNamesThePageElseFallbackLoads() {
        assertEquals("https://configured.example/", shadowOf(webView).lastLoadedUrl)
        assertFalse(activity.shown(R.id.loadingLayout)); assertTrue(activity.shown(R.id.webView))
        // With no url key, the next start() loads the fallback page.
        config.writeText("{}")
        assertEquals("https://www.fallback-site.example/", shadowOf(start().findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test fun messengerLinksOpenTheirAppsElsePlainView() {
        // The "/send/" path loses its trailing slash while the encoded %26 is kept.
        opens("https://api.whatsapp.com/send/?phone=1&text=a%26b", "com.whatsapp", "https://api.whatsapp.com/send?phone=1&text=a%26b")
        val links = mapOf("https://wa.me/1" to "com.whatsapp", "https://t.me/a" to "org.telegram.messenger")
        links.forEach { (url, app) -> opens(url, app) }
        // With checking on, starting an intent that nothing resolves fails.
        app.checkActivities(true)
        // Only the plain view intent gets a handler, so each link must be sent with no package.
        links.keys.forEach { shadowOf(activity.packageManager).addResolveInfoForIntent(Intent.parseUri(it, 0), ResolveInfo()); opens(it) }
    }

    @Test fun appLinksOpenOutsideOtherLinksStay() {
        for (url in listOf("whatsapp://a", "telegram://a", "tel:1", "mailto:a")) opens(url)
        opens("intent://a#Intent;scheme=b;end", null, "b://a")
        // False leaves the page for the WebView to load itself.
        assertFalse(open("https://a.example/"))
    }

    @Test fun backGoesBackInHistoryElseCloses() {
        val web = shadowOf(webView)
        web.setCanGoBack(true)
        // With history, back calls goBack once and the activity stays; without history, it
        // finishes.
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations); assertFalse(activity.isFinishing)
        web.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
