package net.pelvivex.browserlitesecure.ui

import android.util.Log
import android.webkit.WebViewClient
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import java.net.URLEncoder

/**
 * ViewModel for managing browser state and WebView interactions
 *
 * This ViewModel holds observable state for:
 * - Current URL
 * - Loading progress
 * - Error states
 * - Navigation capabilities
 *
 * Errors are caught and logged.
 */
class BrowserViewModel : ViewModel() {

    private val TAG = "BrowserViewModel"

    private val homepageUrl = "https://homepage.example"

    // Current URL being displayed
    var currentUrl by mutableStateOf(homepageUrl)
        private set

    // Address bar URL (can be different from currentUrl while typing)
    var addressBarUrl by mutableStateOf(homepageUrl)
        private set

    // Loading progress (0-100)
    var loadingProgress by mutableStateOf(0)
        private set

    // Whether page is currently loading
    var isLoading by mutableStateOf(false)
        private set

    // Page title
    var pageTitle by mutableStateOf("")
        private set

    // Error message to display to user
    var errorMessage by mutableStateOf<String?>(null)
        private set

    // Whether there's an error to show
    var hasError by mutableStateOf(false)
        private set

    // Whether we can go back in history
    var canGoBack by mutableStateOf(false)
        private set

    // Whether we can go forward in history
    var canGoForward by mutableStateOf(false)
        private set

    // Reference to the WebView state holder
    private var _webViewState: WebViewState? = null

    /**
     * Navigates to the specified URL
     * Rejects blank input before navigation
     */
    fun navigateToUrl(url: String) {
        try {
            // Blank input shows an error instead of loading the homepage.
            if (url.isBlank()) {
                Log.w(TAG, "Attempted to navigate to blank URL")
                handleError("Invalid URL")
                return
            }

            // Add https:// if no protocol specified
            val formattedUrl = formatUrl(url)

            currentUrl = formattedUrl
            addressBarUrl = formattedUrl
            isLoading = true
            hasError = false
            errorMessage = null

            Log.d(TAG, "Navigating to: $formattedUrl")
        } catch (e: Exception) {
            Log.e(TAG, "Error navigating to URL", e)
            handleError("Failed to navigate to URL")
        }
    }

    /**
     * Updates the address bar URL as user types
     * This doesn't trigger navigation until they submit
     */
    fun updateAddressBarUrl(url: String) {
        try {
            addressBarUrl = url
        } catch (e: Exception) {
            Log.e(TAG, "Error updating address bar URL", e)
        }
    }

    /**
     * Syncs address bar with current URL
     */
    fun syncAddressBarWithCurrentUrl() {
        try {
            addressBarUrl = getDisplayUrl()
        } catch (e: Exception) {
            Log.e(TAG, "Error syncing address bar", e)
        }
    }

    /**
     * Called when WebView starts loading a page
     */
    fun onPageStarted(url: String) {
        try {
            currentUrl = url
            // Overwrites whatever the user was typing once any page, including a redirect, starts
            // loading.
            addressBarUrl = url  // Sync address bar immediately
            isLoading = true
            loadingProgress = 0
            hasError = false
            errorMessage = null
            updateNavigationState()
            Log.d(TAG, "Page started loading: $url")
        } catch (e: Exception) {
            Log.e(TAG, "Error in onPageStarted", e)
        }
    }

    /**
     * Called when WebView finishes loading a page
     */
    fun onPageFinished(url: String) {
        try {
            currentUrl = url
            addressBarUrl = url  // Ensure address bar shows actual loaded URL
            isLoading = false
            loadingProgress = 100
            updateNavigationState()
            Log.d(TAG, "Page finished loading: $url")
        } catch (e: Exception) {
            Log.e(TAG, "Error in onPageFinished", e)
        }
    }

    /**
     * Updates loading progress
     */
    fun onProgressChanged(progress: Int) {
        try {
            loadingProgress = progress
            // Any value below 100 counts as still loading. 100 clears isLoading even if
            // onPageFinished has not fired yet.
            isLoading = progress < 100
        } catch (e: Exception) {
            Log.e(TAG, "Error in onProgressChanged", e)
        }
    }

    /**
     * Handles page load errors
     */
    fun onPageError(errorCode: Int, description: String, failingUrl: String) {
        try {
            Log.e(TAG, "Page load error: code=$errorCode, desc=$description, url=$failingUrl")

            // WebView error codes mapped to user-facing messages
            val userMessage = when (errorCode) {
                WebViewClient.ERROR_HOST_LOOKUP -> "Cannot find the server. Check the URL."
                WebViewClient.ERROR_TIMEOUT -> "Connection timeout. Check your network."
                WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> "Secure connection failed. Please try again."
                WebViewClient.ERROR_CONNECT -> "Unable to connect. Check your internet connection."
                else -> "Failed to load page: $description"
            }

            // isLoading is cleared here, but loadingProgress keeps its last value.
            hasError = true
            errorMessage = userMessage
            isLoading = false
        } catch (e: Exception) {
            Log.e(TAG, "Error handling page error", e)
        }
    }

    /**
     * Handles general errors
     */
    fun handleError(message: String) {
        try {
            Log.e(TAG, "Error: $message")
            hasError = true
            errorMessage = message
            isLoading = false
        } catch (e: Exception) {
            Log.e(TAG, "Error in handleError", e)
        }
    }

    /**
     * Clears error state
     */
    fun clearError() {
        hasError = false
        errorMessage = null
    }

    /**
     * Sets the WebView state holder reference
     */
    fun setWebViewState(state: WebViewState) {
        try {
            _webViewState = state
            // Refreshed right away so the back and forward flags match the new holder's history.
            updateNavigationState()
            Log.d(TAG, "WebView state initialized")
        } catch (e: Exception) {
            Log.e(TAG, "Error setting WebView state", e)
        }
    }

    /**
     * Navigates back in history
     */
    fun goBack() {
        try {
            // Without a WebView state this does nothing. updateNavigationState then sets both
            // flags to false.
            _webViewState?.goBack()
            updateNavigationState()
        } catch (e: Exception) {
            Log.e(TAG, "Error going back", e)
        }
    }

    /**
     * Navigates forward in history
     */
    fun goForward() {
        try {
            _webViewState?.goForward()
            updateNavigationState()
        } catch (e: Exception) {
            Log.e(TAG, "Error going forward", e)
        }
    }

    /**
     * Reloads the current page
     */
    fun reload() {
        // Navigation state is not refreshed here. onPageStarted refreshes it once the reload
        // begins.
        try {
            _webViewState?.reload()
            isLoading = true
            loadingProgress = 0
            hasError = false
            errorMessage = null
        } catch (e: Exception) {
            Log.e(TAG, "Error reloading page", e)
            handleError("Failed to reload page")
        }
    }

    /**
     * Pauses the WebView
     */
    fun onPause() {
        try {
            _webViewState?.pause()
            Log.d(TAG, "WebView paused")
        } catch (e: Exception) {
            Log.e(TAG, "Error pausing WebView", e)
        }
    }

    /**
     * Resumes the WebView
     */
    fun onResume() {
        try {
            _webViewState?.resume()
            Log.d(TAG, "WebView resumed")
        } catch (e: Exception) {
            Log.e(TAG, "Error resuming WebView", e)
        }
    }

    /**
     * Cleans up WebView resources
     */
    fun cleanup() {
        // The reference is cleared after destroy, so later calls such as goBack or reload are
        // no-ops. If destroy throws, the reference is kept.
        try {
            _webViewState?.destroy()
            _webViewState = null
            Log.d(TAG, "WebView cleaned up")
        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning up WebView", e)
        }
    }

    /**
     * Updates back/forward navigation state
     */
    private fun updateNavigationState() {
        try {
            // A missing WebView state reads as "cannot navigate", so the menu items stay disabled.
            canGoBack = _webViewState?.canGoBack() ?: false
            canGoForward = _webViewState?.canGoForward() ?: false
        } catch (e: Exception) {
            Log.e(TAG, "Error updating navigation state", e)
        }
    }

    /**
     * Formats URL to ensure it has protocol; other input becomes a search query
     */
    private fun formatUrl(url: String): String {
        return try {
            val trimmed = url.trim()
            when {
                trimmed.isBlank() -> homepageUrl
                trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
                trimmed.contains(".") && !trimmed.contains(" ") -> "https://$trimmed"
                else -> "https://duckduckgo.com/?q=${URLEncoder.encode(trimmed, "UTF-8")}"
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error formatting URL", e)
            homepageUrl
        }
    }

    /**
     * Gets display URL (shortened for UI)
     */
    fun getDisplayUrl(): String {
        return try {
            currentUrl
                .removePrefix("https://")
                .removePrefix("http://")
        } catch (e: Exception) {
            Log.e(TAG, "Error getting display URL", e)
            currentUrl
        }
    }

    /**
     * The WebView is released when the view model is cleared, so the holder does not outlive it.
     */
    override fun onCleared() {
        super.onCleared()
        cleanup()
    }
}
