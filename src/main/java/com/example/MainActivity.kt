/*
 * Hosts a web portal inside a Compose screen and wires it to the device and to update tracking.
 * MainActivity follows the default network into isOnline, reads a TARGET_URL extra from each
 * launching or new intent, and runs the system file picker for the page. It passes all of these
 * into EOnlineServiceApp as state or callbacks. EOnlineServiceApp holds the WebView reference and
 * page-navigation state, routes every bottom-bar, banner and menu action through one
 * online-checked navigateTo, and marks sections viewed through WebsiteUpdateMonitor. Its badges
 * and banner are driven by the monitor's shared flows.
 */
package com.example

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.example.ui.components.DeveloperInfoDialog
import com.example.ui.components.InAppUpdateBanner
import com.example.ui.components.MainMenuDialog
import com.example.ui.components.PaymentMethodsDialog
import com.example.ui.components.TopPortalHeader
import com.example.ui.components.WebPortalView
import com.example.ui.theme.websiteBlue
import com.example.ui.theme.websiteBlueDark
import com.example.util.WebsiteUpdateMonitor

/**
 * The activity Android starts. It follows the device's connection, hands a notification's
 * TARGET_URL to the app, opens the system picker for the page's file inputs and starts the
 * periodic update check.
 */
class MainActivity : ComponentActivity() {
    /**
     * Snapshot state read inside setContent, so each change made by networkCallback recomposes the
     * UI with the new online flag.
     */
    private var isOnline by mutableStateOf(false)
    /**
     * Set from the intent extra and reset to null by onExternalUrlHandled. Because it goes back to
     * null after use, the same URL arriving twice still changes the value (null to the URL) and
     * retriggers the composable's LaunchedEffect.
     */
    private var externalTargetUrl by mutableStateOf<String?>(null)
    /**
     * Holds one WebView file callback between launching filePicker and getting its result. A
     * second chooser request before the result arrives overwrites it.
     */
    private var pendingFileCallback: ValueCallback<Array<Uri>>? = null
    private val connectivityManager by lazy { getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager }

    /**
     * GetMultipleContents yields a List<Uri>; an empty list, as when nothing is picked, is turned
     * into null. Picking two files delivers a two-element array.
     */
    private val filePicker = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        pendingFileCallback?.onReceiveValue(uris.takeIf { it.isNotEmpty() }?.toTypedArray())
        // Cleared after delivery so a later picker result can never reach a callback that has
        // already been answered.
        pendingFileCallback = null
    }

    /**
     * Tracks only the default network: onAvailable sets the flag true and onLost sets it false, so
     * switching default networks ends with whichever event arrives last.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) { isOnline = true }
        override fun onLost(network: Network) { isOnline = false }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Seeds the flag from the current active network, so the first composition is correct even
        // before the callback has reported anything.
        isOnline = connectivityManager.activeNetwork != null
        // Paired with the unregister in onDestroy; the callback stays registered for the
        // activity's whole life.
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
        // The extra is optional; without it the value is null and the composable's effect does
        // nothing.
        externalTargetUrl = intent?.getStringExtra("TARGET_URL")
        // A fresh monitor whose periodic work is bound to lifecycleScope, so it is cancelled when
        // the activity is destroyed.
        WebsiteUpdateMonitor(this).startPeriodicMonitoring(lifecycleScope)
        setContent {
            // The file-chooser lambda ignores the FileChooserParams and always asks for any MIME
            // type. Returning true tells the WebView the app has taken over the chooser and will
            // answer the callback through filePicker.
            EOnlineServiceApp(
                isOnline = isOnline,
                externalTargetUrl = externalTargetUrl,
                onExternalUrlHandled = { externalTargetUrl = null },
                onOpenFileChooser = { callback, _ ->
                    pendingFileCallback = callback
                    filePicker.launch("*/*")
                    true
                }
            )
        }
    }

    /**
     * Handles a TARGET_URL delivered to the already running activity, for example from a
     * notification tap.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one rather than the
        // launching intent.
        setIntent(intent)
        // Assigning the state here triggers the LaunchedEffect in EOnlineServiceApp. A missing
        // extra sets null, which that effect ignores.
        externalTargetUrl = intent.getStringExtra("TARGET_URL")
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy so no network event updates state after teardown
        // begins.
        connectivityManager.unregisterNetworkCallback(networkCallback)
        super.onDestroy()
    }
}

/**
 * Root UI. The caller owns connectivity, the external URL and the file picker, while this function
 * owns the WebView reference, dialog flags and navigation state. Every navigation goes through
 * navigateTo, so nothing loads while offline.
 */
@Composable
fun EOnlineServiceApp(
    isOnline: Boolean,
    externalTargetUrl: String? = null,
    onExternalUrlHandled: () -> Unit = {},
    onOpenFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean
) {
    val context = LocalContext.current
    // Each section URL comes from string resources, so targets are changed in resources rather
    // than here.
    val portalUrl = stringResource(R.string.portal_url)
    val storeUrl = stringResource(R.string.store_url)
    val jobsUrl = stringResource(R.string.jobs_url)
    val schemesUrl = stringResource(R.string.schemes_url)
    val trackingUrl = stringResource(R.string.tracking_url)
    val servicesUrl = stringResource(R.string.services_url)
    val aboutUrl = stringResource(R.string.about_url)
    val faqsUrl = stringResource(R.string.faqs_url)
    val pricingUrl = stringResource(R.string.pricing_url)

    // Set by WebPortalView's onWebViewCreated and null until then. Every use is null-safe, so a
    // call before the WebView exists does nothing.
    var webViewRef by remember { mutableStateOf<WebView?>(null) }
    var showDeveloperInfo by remember { mutableStateOf(false) }
    var showMainMenu by remember { mutableStateOf(false) }
    var showPaymentMethods by remember { mutableStateOf(false) }
    var isPageLoading by remember { mutableStateOf(false) }
    var pageProgress by remember { mutableFloatStateOf(0f) }
    // Written from WebPortalView's navigation callback and read by BackHandler and the header.
    var canGoBack by remember { mutableStateOf(false) }
    var canGoForward by remember { mutableStateOf(false) }

    // Shared flows on WebsiteUpdateMonitor's companion, collected only while the lifecycle is at
    // least STARTED. The three has-update flags drive the Store and Jobs badges.
    val currentAlert by WebsiteUpdateMonitor.currentAlert.collectAsStateWithLifecycle()
    val hasJobsUpdate by WebsiteUpdateMonitor.hasJobsUpdate.collectAsStateWithLifecycle()
    val hasSchemesUpdate by WebsiteUpdateMonitor.hasSchemesUpdate.collectAsStateWithLifecycle()
    val hasStoreUpdate by WebsiteUpdateMonitor.hasStoreUpdate.collectAsStateWithLifecycle()

    // Ask for notification permission once on Android 13+
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // The grant result is ignored; the app continues the same whether permission is granted or
        // denied.
        val permissionLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { _ -> }
        // Keyed on Unit, so recomposition does not relaunch the request, but a recreated activity
        // composes anew and asks again.
        LaunchedEffect(Unit) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Open a URL handed in from outside (e.g. a notification), then report it as consumed
    LaunchedEffect(externalTargetUrl) {
        // Both null and "" are skipped, so neither loads a page nor reports the URL as handled.
        if (!externalTargetUrl.isNullOrEmpty()) {
            webViewRef?.loadUrl(externalTargetUrl)
            onExternalUrlHandled()
        }
    }

    // enabled reads the canGoBack state that WebPortalView reports after each navigation. While it
    // is disabled, back falls through to the default handling.
    BackHandler(enabled = canGoBack) {
        // Pops one entry from the WebView's own history instead of closing the activity.
        webViewRef?.goBack()
    }

    // Shared by the bottom bar, banner and menu. When offline, only a toast is shown and the URL
    // is dropped, not queued; when online with no WebView yet, nothing happens.
    val navigateTo: (String) -> Unit = { targetUrl ->
        if (isOnline) {
            webViewRef?.loadUrl(targetUrl)
        } else {
            Toast.makeText(
                context,
                "No Internet Connection. Please check Wi-Fi or mobile data.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The web content sits in the Scaffold body, padded by innerPadding so it does not run
        // under the header or bottom bar.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                TopPortalHeader(
                    title = "E Online Service Connect",
                    canGoBack = canGoBack,
                    isOnline = isOnline,
                    onBackClick = {
                        webViewRef?.let { view ->
                            if (view.canGoBack()) view.goBack()
                        }
                    }
                )
            },
            bottomBar = {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
                    color = websiteBlue,
                    tonalElevation = 10.dp,
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.18f))
                ) {
                    // Every item passes selected = false, so the bar never highlights a current
                    // section.
                    NavigationBar(
                        modifier = Modifier.testTag("bottom_navigation_bar"),
                        containerColor = Color.Transparent,
                        contentColor = Color.White,
                        tonalElevation = 0.dp
                    ) {
                        // Loads the same portalUrl that WebPortalView starts on, acting as a home
                        // button.
                        NavigationBarItem(
                            selected = false,
                            onClick = { navigateTo(portalUrl) },
                            icon = { Icon(Icons.Filled.AccountCircle, contentDescription = "Account") },
                            modifier = Modifier.testTag("action_account_button"),
                            label = { Text("Account") },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = Color.White,
                                selectedTextColor = Color.White,
                                indicatorColor = websiteBlueDark,
                                unselectedIconColor = Color.White,
                                unselectedTextColor = Color.White
                            )
                        )
                        NavigationBarItem(
                            selected = false,
                            onClick = {
                                WebsiteUpdateMonitor(context).markSectionViewed("store")
                                navigateTo(storeUrl)
                            },
                            icon = {
                                BadgedBox(
                                    badge = {
                                        if (hasStoreUpdate) {
                                            // The badge is composed only while hasStoreUpdate is
                                            // true; otherwise the icon shows alone.
                                            Badge(containerColor = Color(0xFFEF4444)) {
                                                Text("New")
                                            }
                                        }
                                    }
                                ) {
                                    Icon(Icons.Filled.ShoppingCart, contentDescription = "Store")
                                }
                            },
                            modifier = Modifier.testTag("action_store_button"),
                            label = { Text("Store") },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = Color.White,
                                selectedTextColor = Color.White,
                                indicatorColor = websiteBlueDark,
                                unselectedIconColor = Color.White,
                                unselectedTextColor = Color.White
                            )
                        )
                        NavigationBarItem(
                            selected = false,
                            onClick = {
                                WebsiteUpdateMonitor(context).markSectionViewed("jobs")
                                navigateTo(jobsUrl)
                            },
                            icon = {
                                BadgedBox(
                                    badge = {
                                        if (hasJobsUpdate) {
                                            // The badge is shown only while hasJobsUpdate is true.
                                            Badge(containerColor = Color(0xFFEF4444)) {
                                                Text("New")
                                            }
                                        }
                                    }
                                ) {
                                    Icon(Icons.Filled.DateRange, contentDescription = "Jobs")
                                }
                            },
                            modifier = Modifier.testTag("action_jobs_button"),
                            label = { Text("Jobs") },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = Color.White,
                                selectedTextColor = Color.White,
                                indicatorColor = websiteBlueDark,
                                unselectedIconColor = Color.White,
                                unselectedTextColor = Color.White
                            )
                        )
                        // Tracking has no badge and marks nothing; it only navigates.
                        NavigationBarItem(
                            selected = false,
                            onClick = { navigateTo(trackingUrl) },
                            icon = { Icon(Icons.Filled.LocationOn, contentDescription = "Tracking") },
                            modifier = Modifier.testTag("action_tracking_button"),
                            label = { Text("Tracking") },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = Color.White,
                                selectedTextColor = Color.White,
                                indicatorColor = websiteBlueDark,
                                unselectedIconColor = Color.White,
                                unselectedTextColor = Color.White
                            )
                        )
                        // Opens the developer info dialog instead of loading a page, so it works
                        // offline.
                        NavigationBarItem(
                            selected = false,
                            onClick = { showDeveloperInfo = true },
                            icon = { Icon(Icons.Filled.Phone, contentDescription = "Contact") },
                            modifier = Modifier.testTag("action_contact_button"),
                            label = { Text("Contact") },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = Color.White,
                                selectedTextColor = Color.White,
                                indicatorColor = websiteBlueDark,
                                unselectedIconColor = Color.White,
                                unselectedTextColor = Color.White
                            )
                        )
                    }
                }
            }
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) {
                // The initial URL is portalUrl. Its callbacks feed webViewRef, the loading and
                // progress state, and canGoBack/canGoForward, which are what BackHandler and the
                // header read.
                WebPortalView(
                    url = portalUrl,
                    onWebViewCreated = { webView -> webViewRef = webView },
                    onOpenFileChooser = onOpenFileChooser,
                    onLoadingChanged = { loading, progress ->
                        isPageLoading = loading
                        pageProgress = progress
                    },
                    onNavigationStateChanged = { back, forward ->
                        canGoBack = back
                        canGoForward = forward
                    },
                    isOnline = isOnline
                )

                // Arguments are positional: the alert, the action taken when the banner's URL is
                // tapped, the dismiss action, and the modifier that pins it to the top.
                InAppUpdateBanner(
                    currentAlert,
                    { url ->
                        navigateTo(url)
                        // Reads the alert before clearAlert removes it; when the alert or its
                        // section is null, no section is marked.
                        currentAlert?.section?.let { section ->
                            WebsiteUpdateMonitor(context).markSectionViewed(section)
                        }
                        // Cleared after navigating even when navigateTo refused the load because
                        // the device is offline.
                        WebsiteUpdateMonitor.clearAlert()
                    },
                    {
                        // Dismissing marks the section viewed just like opening it, but loads
                        // nothing.
                        currentAlert?.section?.let { section ->
                            WebsiteUpdateMonitor(context).markSectionViewed(section)
                        }
                        WebsiteUpdateMonitor.clearAlert()
                    },
                    Modifier.align(Alignment.TopCenter)
                )

                // Offline notice slides in from the bottom
                AnimatedVisibility(
                    visible = !isOnline,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, bottom = 12.dp)
                        .align(Alignment.BottomCenter),
                    enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
                    exit = slideOutVertically(targetOffsetY = { it }) + fadeOut()
                ) {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = Color(0xFF333333),
                        contentColor = Color.White
                    ) {
                        Text(
                            text = "You are offline",
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
                        )
                    }
                }

                // Only opens the main menu; the menu's own callbacks do any navigation.
                FloatingActionButton(
                    onClick = { showMainMenu = true },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 16.dp, bottom = 16.dp)
                        .border(1.5.dp, Color.White.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
                        .testTag("floating_menu_button")
                        .size(52.dp),
                    shape = RoundedCornerShape(16.dp),
                    containerColor = websiteBlue,
                    contentColor = Color.White,
                    elevation = FloatingActionButtonDefaults.elevation(
                        defaultElevation = 8.dp,
                        pressedElevation = 12.dp
                    )
                ) {
                    Icon(Icons.Filled.Menu, contentDescription = "Menu")
                }
            }
        }
    }

    // Dialogs are composed after the Box so they appear over the whole screen. Each is shown only
    // while its flag is true.
    if (showMainMenu) {
        // Positional callbacks, in order: dismiss, navigate to a chosen URL, open developer info,
        // open payment methods.
        MainMenuDialog(
            { showMainMenu = false },
            { targetUrl ->
                showMainMenu = false
                // Menu links go through navigateTo too, so they are also refused while offline.
                navigateTo(targetUrl)
            },
            {
                // The menu flag is cleared before the next dialog's flag is set, so the menu and
                // the dialog it opens are never shown together.
                showMainMenu = false
                showDeveloperInfo = true
            },
            {
                showMainMenu = false
                showPaymentMethods = true
            }
        )
    }

    if (showDeveloperInfo) {
        // The dialog's callback only clears the flag.
        DeveloperInfoDialog { showDeveloperInfo = false }
    }

    if (showPaymentMethods) {
        PaymentMethodsDialog { showPaymentMethods = false }
    }
}
