/*
 * Tests WebsiteUpdateMonitor against fake copies of the three watched pages: a first fetch only
 * records a baseline, a later change notifies and sets a badge and the shared alert, and failed
 * fetches change nothing. Page bodies are kept in pages, keyed by request path, so a test changes
 * the site by replacing an entry between checks. Each check runs on the IO dispatcher and its
 * callback is awaited by pumping the main looper, where the callback is expected to arrive. The
 * before and after methods set and remove the proxy and trust store properties, so no test
 * inherits another's network setup.
 */
package com.example.util

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainActivity
import com.example.findWebView
import java.io.File
import java.net.ServerSocket
import java.security.KeyStore
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The site's pages are served by a local MockWebServer that the JVM's https proxy setting points
 * at; it tunnels CONNECT and answers with a certificate for the site's host that a trust store
 * setting makes trusted. The monitor's addresses stay as they are.
 */
@RunWith(AndroidJUnit4::class)
class WebsiteUpdateMonitorTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val server = MockWebServer()
    /**
     * A concurrent map, because server threads read the pages while the test thread replaces them.
     */
    private val pages = ConcurrentHashMap<String, MockResponse>()

    /**
     * One data-title div per title: page("Clerk", "Driver") gives <html><body><div
     * data-title='Clerk'></div><div data-title='Driver'></div></body></html>.
     */
    private fun page(vararg titles: String) =
        MockResponse().setBody(titles.joinToString("", "<html><body>", "</body></html>") { "<div data-title='$it'></div>" })

    /**
     * response is called once per path, so each page gets its own MockResponse.
     */
    private fun serveAll(response: () -> MockResponse) =
        listOf("/jobs", "/schemes", "/product.php").forEach { pages[it] = response() }

    @Before
    fun startSite() {
        // The certificate names the site's host, so a TLS check against that host succeeds once
        // the certificate is trusted.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("www.civicportal.example").build()
        // The trust store goes to a temp file because javax.net.ssl.trustStore takes a file path.
        val trustStore = File.createTempFile("site", ".p12").apply { deleteOnExit() }
        // load(null, null) creates an empty store, which must happen before an entry can be added.
        KeyStore.getInstance("PKCS12", "SUN").apply {
            load(null, null)
            setCertificateEntry("site", certificate.certificate)
            trustStore.outputStream().use { store(it, "secret".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "secret")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // With tunnelProxy true the server starts each connection in plain HTTP and switches to
        // TLS after the CONNECT answer, as an https proxy does.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        val tunnel = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        server.dispatcher = object : Dispatcher() {
            // The server asks peek() how a new connection's CONNECT ends: in TLS to the "site".
            override fun peek() = tunnel

            // Any path without an entry in pages gets a 404.
            override fun dispatch(request: RecordedRequest) =
                if (request.method == "CONNECT") tunnel else pages[request.path] ?: MockResponse().setResponseCode(404)
        }
        server.start()
        // The proxy properties are set after start because the port is known only then.
        System.setProperty("https.proxyHost", server.hostName)
        System.setProperty("https.proxyPort", server.port.toString())
        WebsiteUpdateMonitor.clearAlert()
    }

    @After
    fun stopSite() {
        // Clearing every property keeps later tests off the stopped proxy and the temp trust
        // store.
        server.shutdown()
        listOf("https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
            "javax.net.ssl.trustStoreType").forEach { System.clearProperty(it) }
    }

    /** Runs checkForUpdatesAsync and returns its result and whether it came on the main thread. */
    private fun check(monitor: WebsiteUpdateMonitor): Pair<Boolean, Boolean> {
        // The callback writes result on the main looper while the test thread polls it; if nothing
        // comes within 30 s, result!! fails the test with a NullPointerException.
        var result: Pair<Boolean, Boolean>? = null
        monitor.checkForUpdatesAsync(CoroutineScope(Dispatchers.IO)) {
            result = it to (Looper.myLooper() == Looper.getMainLooper())
        }
        awaitTrue { result != null }
        return result!!
    }

    /** Runs the main looper until condition holds, for at most 30 s. */
    private fun awaitTrue(condition: () -> Boolean) {
        // Each round advances the main looper by 20 ms and sleeps 20 ms of real time, so both
        // posted main-thread work and the IO coroutine can progress.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /**
     * Order is jobs, schemes, store, matching the lists the tests compare against.
     */
    private fun badges() = listOf(
        WebsiteUpdateMonitor.hasJobsUpdate.value,
        WebsiteUpdateMonitor.hasSchemesUpdate.value,
        WebsiteUpdateMonitor.hasStoreUpdate.value
    )

    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun firstFetchIsBaselineAndLaterChangeNotifies() {
        serveAll { page("Clerk") }
        // MainActivity's periodic check takes the first look at the pages 5 s after the start.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val prefs = context.getSharedPreferences("eos_update_monitor_prefs", Context.MODE_PRIVATE)
        // Waiting for the store hash and then checking the jobs and schemes hashes shows that the
        // first look stored all three baselines.
        awaitTrue { prefs.contains("known_hash_store") }
        assertTrue(prefs.contains("known_hash_jobs") && prefs.contains("known_hash_schemes"))

        val monitor = WebsiteUpdateMonitor(context)
        // false to true: nothing changed since the baseline, and the callback ran on the main
        // thread.
        assertEquals(false to true, check(monitor))
        assertTrue(notifications.allNotifications.isEmpty())
        assertNull(WebsiteUpdateMonitor.currentAlert.value)
        assertEquals(listOf(false, false, false), badges())

        // Adding one title changes only the jobs page, so only jobs notifies and only its badge
        // turns on.
        pages["/jobs"] = page("Clerk", "Driver")
        assertEquals(true to true, check(monitor))
        val posted = notifications.allNotifications.single()
        assertEquals(WebsiteUpdateMonitor.CHANNEL_ID, posted.channelId)
        assertEquals("New Job Alert! 💼", posted.title())
        assertEquals("jobs", WebsiteUpdateMonitor.currentAlert.value?.section)
        assertEquals(listOf(true, false, false), badges())

        // After clearBadge and a fresh monitor the jobs badge is still expected to read true.
        WebsiteUpdateMonitor.clearBadge("jobs")
        WebsiteUpdateMonitor(context)
        assertEquals(listOf(true, false, false), badges())
    }

    @Test
    fun errorStatusAndUnreachableServerChangeNothing() {
        serveAll { page("Clerk") }
        val monitor = WebsiteUpdateMonitor(context)
        // This first check only stores the baseline.
        check(monitor)

        // A 500 response whose body differs is not counted as a change.
        serveAll { page("Clerk", "Driver").setResponseCode(500) }
        assertFalse(check(monitor).first)
        // ServerSocket(0) takes a free port and closes it at once, so the proxy points where
        // nothing listens and the fetch fails to connect.
        System.setProperty("https.proxyPort", ServerSocket(0).use { it.localPort }.toString())
        assertFalse(check(monitor).first)
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(listOf(false, false, false), badges())

        // With the proxy restored and all three pages changed, one check notifies once per
        // section, giving 3; the baseline from the first check survived both failures.
        System.setProperty("https.proxyPort", server.port.toString())
        serveAll { page("Clerk", "Driver") }
        assertTrue(check(monitor).first)
        assertEquals(3, notifications.allNotifications.size)
    }

    @Test
    fun extractStableContentUsesTitlesCountAndHeadlinesElseCleanedMarkup() {
        val monitor = WebsiteUpdateMonitor(context)
        val listing = "<div data-title=' Tax Form '></div><p>Active Listings: <strong> 12 </strong></p>" +
            "<h3>Latest News</h3><h2>Civic Portal Home</h2><script>var t = 1</script>"
        // Titles are trimmed and lowercased, the listing count 12 and the h3 headline follow, all
        // joined by ##; the h2 and the script leave no trace.
        assertEquals("tax form##12##latest news", monitor.extractStableContent(listing))
        val plain = "<p>Hello</p><script>var t = Date.now()</script><!-- built 10:32 --><style>p { }</style>"
        // Without titles, count or headline the markup itself is kept, minus scripts, comments and
        // styles, so a changing timestamp does not change the content.
        assertEquals("<p>Hello</p>", monitor.extractStableContent(plain))
    }

    @Test
    fun triggerTestNotificationPostsSectionAlertBannerAndBadge() {
        val monitor = WebsiteUpdateMonitor(context)
        // The name is matched loosely: Schemes maps to schemes and offers to store.
        for ((name, section, title) in listOf(
            Triple("jobs", "jobs", "New Job Alert! 💼"),
            Triple("Schemes", "schemes", "New Government Scheme! 🏛️"),
            Triple("offers", "store", "Store Update Available! 🛍️")
        )) {
            monitor.triggerTestNotification(name)
            assertEquals(section, WebsiteUpdateMonitor.currentAlert.value?.section)
            assertEquals(title, WebsiteUpdateMonitor.currentAlert.value?.title)
        }
        assertEquals(
            setOf("New Job Alert! 💼", "New Government Scheme! 🏛️", "Store Update Available! 🛍️"),
            notifications.allNotifications.map { it.title() }.toSet()
        )
        // Each test notification turns on its own section's badge, so all three end up true.
        assertEquals(listOf(true, true, true), badges())
    }

    @Test
    fun notificationTapLoadsTargetUrlInRunningAndColdStartedApp() {
        WebsiteUpdateMonitor(context).triggerTestNotification("schemes")
        // savedIntent is the Intent wrapped in the notification's PendingIntent.
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        val target = "https://www.civicportal.example/schemes"

        fun loadedUrl(activity: MainActivity): String? {
            // Idling 500 ms lets the activity's posted work start loading before the shadow is
            // read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            return shadowOf(findWebView(activity.window.decorView)!!).lastLoadedUrl
        }
        // Intent(tap) makes a copy, so the cold start and the later newIntent each get their own
        // intent.
        val cold = Robolectric.buildActivity(MainActivity::class.java, Intent(tap)).setup()
        assertEquals(target, loadedUrl(cold.get()))

        // A plain start loads the portal, showing that the tap, not the start, loads the target.
        val running = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(context.getString(com.example.R.string.portal_url), loadedUrl(running.get()))
        // newIntent delivers the tap to the activity that is already running, which must load the
        // target as the cold start did.
        running.newIntent(Intent(tap))
        assertEquals(target, loadedUrl(running.get()))
    }
}
