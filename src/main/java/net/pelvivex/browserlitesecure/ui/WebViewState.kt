package net.pelvivex.browserlitesecure.ui

import android.webkit.WebView

/**
 * Wraps the screen's WebView so the view model can drive its history and lifecycle
 */
class WebViewState(private val webView: WebView) {

    fun canGoBack(): Boolean = webView.canGoBack()

    fun canGoForward(): Boolean = webView.canGoForward()

    fun goBack() = webView.goBack()

    fun goForward() = webView.goForward()

    fun reload() = webView.reload()

    fun pause() = webView.onPause()

    fun resume() = webView.onResume()

    /**
     * After destroy the WebView must not be used again; the view model's cleanup stops later
     * calls.
     */
    fun destroy() = webView.destroy()
}
