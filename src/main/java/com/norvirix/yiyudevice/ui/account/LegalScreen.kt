/*
 * Shows a legal page from a URL in an embedded WebView under the account top bar.
 */
package com.norvirix.yiyudevice.ui.account

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/** The legal page at [url] in a WebView; links open inside it. */
@Composable
fun LegalScreen(title: String, url: String, onBack: () -> Unit) {
    // The plain WebViewClient keeps link navigation inside the view. The URL is loaded only in the
    // factory, so a different url on recomposition does not reload the page.
    Scaffold(topBar = { AccountTopBar(title, onBack) }) { padding ->
        AndroidView(
            factory = { WebView(it).apply { webViewClient = WebViewClient(); loadUrl(url) } },
            modifier = Modifier.fillMaxSize().padding(padding),
        )
    }
}
