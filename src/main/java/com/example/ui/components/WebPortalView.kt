/*
 * Embeds an Android WebView in Compose and forwards its callbacks to the caller's lambdas. The
 * factory runs only when the view is first created, so the WebView is set up, starts loading url
 * and is handed to onWebViewCreated once; a later change to url does not reload it. The update
 * block runs on every recomposition and changes only the cache mode, following isOnline.
 */
package com.example.ui.components

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The portal's WebView. It loads url once, hands itself to onWebViewCreated, and reports loading,
 * progress (0 to 1) and back/forward state. File inputs go to onOpenFileChooser, whose answer is
 * returned to the page. While offline it serves what it has cached.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebPortalView(
    url: String,
    onWebViewCreated: (WebView) -> Unit,
    onOpenFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean,
    onLoadingChanged: (Boolean, Float) -> Unit,
    onNavigationStateChanged: (Boolean, Boolean) -> Unit,
    isOnline: Boolean
) {
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = object : WebViewClient() {
                    // This runs after each history change, reloads included, so the caller's back
                    // and forward flags follow the WebView's own history.
                    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                        onNavigationStateChanged(view.canGoBack(), view.canGoForward())
                    }
                }
                webChromeClient = object : WebChromeClient() {
                    override fun onProgressChanged(view: WebView, newProgress: Int) {
                        // Progress arrives as 0 to 100: 45 reports loading true with 0.45, and 100
                        // reports false with 1.0.
                        onLoadingChanged(newProgress < 100, newProgress / 100f)
                    }

                    // The Boolean from the caller tells the WebView whether the request was taken;
                    // if it was, filePathCallback must be answered, with null when nothing is
                    // picked.
                    override fun onShowFileChooser(
                        webView: WebView,
                        filePathCallback: ValueCallback<Array<Uri>>,
                        fileChooserParams: FileChooserParams
                    ): Boolean = onOpenFileChooser(filePathCallback, fileChooserParams)
                }
                // loadUrl runs before onWebViewCreated, so the caller gets a view that is already
                // loading.
                loadUrl(url)
                onWebViewCreated(this)
            }
        },
        update = { webView ->
            webView.settings.cacheMode =
                if (isOnline) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
        }
    )
}
