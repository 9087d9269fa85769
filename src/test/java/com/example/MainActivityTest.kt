/*
 * Robolectric UI tests that launch MainActivity, drive its Compose screen through test tags and
 * texts, and read the outcome from the shadow of the embedded WebView. Each test follows one user
 * path, such as bottom-bar navigation, going offline, going back, the menu and its dialogs, file
 * picking, or the update banner. WebsiteUpdateMonitor's alert and badges are read through the
 * class rather than an activity, so the alert is cleared before each test; without that, an alert
 * left by one test would show its banner in the next.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.util.WebsiteUpdateMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The WebView that WebPortalView puts in the activity's view tree. */
internal fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val activity get() = rule.activity

    /**
     * Searches down from the decor view, because the WebView sits inside the Compose hierarchy;
     * the result is null when no WebView is attached.
     */
    private fun webView() = findWebView(activity.window.decorView)

    /**
     * lastLoadedUrl records loadUrl calls, so it shows which address the app asked for; back
     * navigation is checked through view.url instead.
     */
    private fun loadedUrl() = shadowOf(webView()!!).lastLoadedUrl

    private fun url(id: Int) = activity.getString(id)

    /**
     * waitForIdle lets the recomposition and any effects the click starts finish before the caller
     * asserts.
     */
    private fun click(tag: String) {
        rule.onNodeWithTag(tag).performClick()
        rule.waitForIdle()
    }

    // The menu's cards and footer lie in a scrolling column, partly below the small test screen.
    private fun clickInMenu(tag: String) {
        rule.onNodeWithTag(tag).performScrollTo().performClick()
        rule.waitForIdle()
    }

    // The badge sits in the tab's icon, whose semantics the tab replaces.
    private fun newBadge() = rule.onNodeWithText("New", useUnmergedTree = true)

    @Before
    fun clearSharedAlert() {
        WebsiteUpdateMonitor.clearAlert()
    }

    /**
     * The permission check reads the last request the shadow recorded, so it shows that
     * POST_NOTIFICATIONS was asked for at start, not that it was granted.
     */
    @Test
    fun startShowsHeaderBottomBarAndPortal() {
        rule.onNodeWithText("E Online Service Connect").assertIsDisplayed()
        rule.onNodeWithText("Official").assertIsDisplayed()
        rule.onNodeWithText("Online").assertIsDisplayed()
        for (tab in listOf("account", "store", "jobs", "tracking", "contact")) {
            rule.onNodeWithTag("action_${tab}_button").assertIsDisplayed()
        }
        rule.onNodeWithTag("floating_menu_button").assertIsDisplayed()
        assertEquals(url(R.string.portal_url), loadedUrl())
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions
            .contains(Manifest.permission.POST_NOTIFICATIONS))
    }

    @Test
    fun bottomBarLoadsSectionsAndClearsBadges() {
        // clearAlert removes only the alert, so no banner shows, while the jobs badge set by the
        // test notification stays, as the next assertion shows.
        rule.runOnIdle {
            WebsiteUpdateMonitor(activity).triggerTestNotification("jobs")
            WebsiteUpdateMonitor.clearAlert()
        }
        newBadge().assertIsDisplayed()
        click("action_jobs_button")
        assertEquals(url(R.string.jobs_url), loadedUrl())
        newBadge().assertDoesNotExist()
        click("action_store_button")
        assertEquals(url(R.string.store_url), loadedUrl())
        click("action_tracking_button")
        assertEquals(url(R.string.tracking_url), loadedUrl())
        click("action_account_button")
        assertEquals(url(R.string.portal_url), loadedUrl())
    }

    @Test
    fun offlineShowsNoticeAndBlocksNavigation() {
        // The shadow keeps the network callbacks the activity registered; calling onLost on each
        // makes the app believe the connection dropped without changing the shadow's active
        // network.
        val manager = activity.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        val network = manager.activeNetwork!!
        rule.runOnIdle { connectivity.networkCallbacks.forEach { it.onLost(network) } }
        rule.onNodeWithText("You are offline").assertIsDisplayed()
        rule.onNodeWithText("Offline").assertIsDisplayed()
        // While offline, the tab shows a toast and loads nothing, so the last loaded address is
        // still the portal.
        click("action_jobs_button")
        assertEquals("No Internet Connection. Please check Wi-Fi or mobile data.", ShadowToast.getTextOfLatestToast())
        assertEquals(url(R.string.portal_url), loadedUrl())

        // onAvailable for the same network puts the app back online, and the same tab then loads.
        rule.runOnIdle { connectivity.networkCallbacks.forEach { it.onAvailable(network) } }
        rule.onNodeWithText("You are offline").assertDoesNotExist()
        click("action_jobs_button")
        assertEquals(url(R.string.jobs_url), loadedUrl())
    }

    @Test
    fun systemBackAndHeaderArrowGoBackInHistory() {
        val view = webView()!!
        val shadow = shadowOf(view)
        // visit pushes entries into the shadow's history, then calls doUpdateVisitedHistory itself
        // so that WebPortalView reports canGoBack and the header shows its Go Back arrow.
        fun visit(vararg urls: String) = rule.runOnIdle {
            urls.forEach { shadow.pushEntryToHistory(it) }
            shadow.webViewClient.doUpdateVisitedHistory(view, urls.last(), false)
        }
        visit(url(R.string.portal_url), url(R.string.jobs_url))
        rule.onNodeWithContentDescription("Go Back").assertIsDisplayed()
        // With history to go back through, the system back press calls the WebView's goBack
        // instead of finishing the activity.
        rule.runOnIdle { activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals(1, shadow.goBackInvocations)
        assertEquals(url(R.string.portal_url), view.url)
        assertFalse(activity.isFinishing)

        // goBackInvocations counts both routes together, so the header arrow makes the second
        // call.
        visit(url(R.string.store_url))
        rule.onNodeWithContentDescription("Go Back").performClick()
        assertEquals(2, shadow.goBackInvocations)
        assertEquals(url(R.string.portal_url), view.url)
    }

    @Test
    fun mainMenuCardsNavigateAndCloseButtonsClose() {
        click("floating_menu_button")
        rule.onNodeWithTag("main_menu_dialog").assertIsDisplayed()
        clickInMenu("main_menu_schemes")
        assertEquals(url(R.string.schemes_url), loadedUrl())
        rule.onNodeWithTag("main_menu_dialog").assertDoesNotExist()

        // Neither closer loads anything, so the schemes page picked above stays the last loaded
        // url.
        for (closer in listOf("main_menu_close_button", "main_menu_browse_direct")) {
            click("floating_menu_button")
            clickInMenu(closer)
            rule.onNodeWithTag("main_menu_dialog").assertDoesNotExist()
        }
        assertEquals(url(R.string.schemes_url), loadedUrl())
    }

    @Test
    fun contactDialogFromBottomBarAndMenu() {
        click("action_contact_button")
        rule.onNodeWithText("OFFICIAL HELPLINE").assertIsDisplayed()
        rule.onNodeWithText("www.helpdesk.example").assertIsDisplayed()
        click("developer_info_close_button")
        rule.onNodeWithTag("developer_info_dialog").assertDoesNotExist()

        click("floating_menu_button")
        // The Contact card has no url: it closes the menu and opens the same contact dialog as the
        // bottom bar.
        clickInMenu("main_menu_contact")
        rule.onNodeWithTag("main_menu_dialog").assertDoesNotExist()
        rule.onNodeWithText("OFFICIAL HELPLINE").assertIsDisplayed()
    }

    @Test
    fun paymentMethodsDialogOpensFromMenuAndCloses() {
        click("floating_menu_button")
        clickInMenu("main_menu_payment")
        rule.onNodeWithText("Bank Transfer").assertIsDisplayed()
        rule.onNodeWithText("Easypaisa").assertIsDisplayed()
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithTag("payment_methods_dialog").assertDoesNotExist()
    }

    @Test
    fun fileChooserHandsPickedUrisOrNullToThePage() {
        val view = webView()!!
        // A hand-built FileChooserParams whose createIntent returns a plain GET_CONTENT intent,
        // which the activity is expected to start as its picker.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val received = mutableListOf<List<Uri>?>()
        // The callback records each answer; a cancelled pick arrives as null, and ?.toList keeps
        // it as a null entry.
        val callback = ValueCallback<Array<Uri>> { received += it?.toList() }
        val picked = Uri.parse("content://media/external/images/1")
        val shadowActivity = shadowOf(activity)

        // Two rounds: RESULT_OK with a data uri, then RESULT_CANCELED with no data, giving the
        // expected list of one list holding the picked uri followed by null.
        for ((code, data) in listOf(Activity.RESULT_OK to Intent().setData(picked), Activity.RESULT_CANCELED to null)) {
            rule.runOnIdle {
                // true means the activity took the request and will answer the callback.
                assertTrue(shadowOf(view).webChromeClient.onShowFileChooser(view, callback, params))
            }
            val picker = shadowActivity.nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            // receiveResult delivers the result as if the picker had finished, which is what makes
            // the activity answer the callback.
            rule.runOnIdle { shadowActivity.receiveResult(picker.intent, code, data) }
        }
        assertEquals(listOf(listOf(picked), null), received)
    }

    @Test
    fun updateBannerActionLoadsAndDismissClears() {
        val monitor = WebsiteUpdateMonitor(activity)
        // The schemes test alert shows the banner; View must load the alert's targetUrl.
        rule.runOnIdle { monitor.triggerTestNotification("schemes") }
        rule.onNodeWithText("New Government Scheme! 🏛️").assertIsDisplayed()
        rule.onNodeWithText("View").performClick()
        rule.waitForIdle()
        assertEquals("https://www.civicportal.example/schemes", loadedUrl())
        // Besides loading the page, View clears the shared alert and the schemes badge.
        assertNull(WebsiteUpdateMonitor.currentAlert.value)
        assertFalse(WebsiteUpdateMonitor.hasSchemesUpdate.value)
        rule.onNodeWithText("New Government Scheme! 🏛️").assertDoesNotExist()

        // Dismiss clears the alert and the store badge but loads nothing, so the schemes address
        // stays the last one loaded.
        rule.runOnIdle { monitor.triggerTestNotification("store") }
        newBadge().assertIsDisplayed()
        rule.onNodeWithContentDescription("Dismiss").performClick()
        rule.waitForIdle()
        assertNull(WebsiteUpdateMonitor.currentAlert.value)
        assertFalse(WebsiteUpdateMonitor.hasStoreUpdate.value)
        newBadge().assertDoesNotExist()
        assertEquals("https://www.civicportal.example/schemes", loadedUrl())
    }
}
