/*
 * Builds the browser UI in one column: an address bar with a menu, a progress row while loading,
 * an error row, and a WebView filling the rest. Every value shown is read from BrowserViewModel
 * state, so changes there recompose the screen. Data flows both ways: user input calls view model
 * methods that change currentUrl, and the AndroidView update block then loads that URL. WebView
 * callbacks report page start, progress, finish and main-frame errors back to the view model. The
 * WebView is wrapped once, when it is created, and handed to the view model, which drives history,
 * reload and lifecycle through it.
 */
package net.pelvivex.browserlitesecure.ui

import android.graphics.Bitmap
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The browser's one screen: address bar and menu, loading and error rows, and the page's WebView
 */
@Composable
fun BrowserScreen(viewModel: BrowserViewModel) {
    val focusManager = LocalFocusManager.current
    // True while the address bar has focus and its text has not been submitted.
    val isEditing = remember { mutableStateOf(false) }
    val isMenuExpanded = remember { mutableStateOf(false) }
    // Keyed on both objects, so the same menu content is kept across recompositions and rebuilt
    // only if the view model or the expanded-state holder changes.
    val menuContent = remember(viewModel, isMenuExpanded) { BrowserMenuContent(viewModel, isMenuExpanded) }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // onGo clears isEditing before clearFocus, so the focus loss that follows a submit
            // does not run the sync below and overwrite the address just sent.
            TextField(
                value = viewModel.addressBarUrl,
                onValueChange = { viewModel.updateAddressBarUrl(it) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = {
                    isEditing.value = false
                    viewModel.navigateToUrl(viewModel.addressBarUrl)
                    focusManager.clearFocus()
                }),
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { state ->
                        // Leaving the field without submitting brings back the current address.
                        if (isEditing.value && !state.isFocused) {
                            viewModel.syncAddressBarWithCurrentUrl()
                        }
                        // Runs after the check above, which must still see the old value to tell a
                        // focus loss during editing apart from any other focus change.
                        isEditing.value = state.isFocused
                    }
            )
            Box {
                TextButton(onClick = { isMenuExpanded.value = true }) {
                    Text("Menu")
                }
                DropdownMenu(
                    expanded = isMenuExpanded.value,
                    onDismissRequest = { isMenuExpanded.value = false }
                ) {
                    with(menuContent) { Content() }
                }
            }
        }

        // The WebView reports progress from 0 to 100, scaled here to the 0 to 1 range; 40 draws as
        // 0.4, as the screen test checks.
        if (viewModel.isLoading) {
            LinearProgressIndicator(
                progress = { viewModel.loadingProgress / 100f },
                modifier = Modifier.fillMaxWidth()
            )
        }

        // A null errorMessage is shown as empty text; Dismiss calls clearError, which the screen
        // test shows removes this row.
        if (viewModel.hasError) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    viewModel.errorMessage.orEmpty(),
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = { viewModel.clearError() }) {
                    Text("Dismiss")
                }
            }
        }

        // factory runs once, when the view is first placed, so the clients and the WebViewState
        // are set up a single time for this WebView.
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    webViewClient = object : WebViewClient() {
                        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                            viewModel.onPageStarted(url)
                        }

                        // The finished URL can differ from the started one, and it is the finished
                        // URL that the address bar ends up showing.
                        override fun onPageFinished(view: WebView, url: String) {
                            viewModel.onPageFinished(url)
                        }

                        override fun onReceivedError(
                            view: WebView,
                            request: WebResourceRequest,
                            error: WebResourceError
                        ) {
                            // Errors of images, scripts and frames leave the page itself shown.
                            if (request.isForMainFrame) {
                                // Passes the raw error code, which the view model turns into a
                                // message; -2, for example, becomes the server-not-found text.
                                viewModel.onPageError(
                                    error.errorCode,
                                    error.description.toString(),
                                    request.url.toString()
                                )
                            }
                        }
                    }
                    webChromeClient = object : WebChromeClient() {
                        override fun onProgressChanged(view: WebView, newProgress: Int) {
                            viewModel.onProgressChanged(newProgress)
                        }
                    }
                    // Handing the wrapper over inside factory gives the view model the WebView
                    // before any menu item or lifecycle call needs it.
                    viewModel.setWebViewState(WebViewState(this))
                }
            },
            // Loads the start page, a submitted address or Home whenever currentUrl moves away
            // from the page shown.
            update = { webView ->
                if (webView.url != viewModel.currentUrl) {
                    webView.loadUrl(viewModel.currentUrl)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        )
    }
}
