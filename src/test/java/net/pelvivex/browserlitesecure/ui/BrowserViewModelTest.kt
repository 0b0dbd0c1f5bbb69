/*
 * Tests the view model alone, with no screen, through its public state: how typed text becomes
 * currentUrl, how error codes become messages, when progress counts as loading, and that cleanup
 * detaches the WebView.
 */
package net.pelvivex.browserlitesecure.ui

import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BrowserViewModelTest {

    /**
     * JUnit makes a new test instance for each test, so each test starts from a fresh view model.
     */
    private val viewModel = BrowserViewModel()

    @Test
    fun formatUrlKeepsSchemesTrimsAndSearchesWords() {
        mapOf(
            "  http://plain.example/a  " to "http://plain.example/a",
            "docs.example" to "https://docs.example",
            "a.b c" to "https://duckduckgo.com/?q=a.b+c"
        ).forEach { (typed, expected) ->
            viewModel.navigateToUrl(typed)
            assertEquals(expected, viewModel.currentUrl)
        }
    }

    @Test
    fun pageErrorCodesMapToMessages() {
        mapOf(
            -2 to "Cannot find the server. Check the URL.",
            -8 to "Connection timeout. Check your network.",
            -11 to "Secure connection failed. Please try again.",
            -6 to "Unable to connect. Check your internet connection.",
            -1 to "Failed to load page: boom"
        ).forEach { (code, message) ->
            viewModel.onPageError(code, "boom", "https://x.example")
            // Unknown codes such as -1 fall back to the description passed in.
            assertEquals(message, viewModel.errorMessage)
        }
        assertTrue(viewModel.hasError)
        assertFalse(viewModel.isLoading)
    }

    @Test
    fun progressBelowHundredCountsAsLoading() {
        viewModel.onProgressChanged(99)
        // A progress of 99 counts as loading, while 100 does not.
        assertTrue(viewModel.isLoading)
        viewModel.onProgressChanged(100)
        assertFalse(viewModel.isLoading)
    }

    @Test
    fun callsAfterCleanupLeaveWebViewAlone() {
        val webView = WebView(ApplicationProvider.getApplicationContext())
        val shadow = shadowOf(webView)
        shadow.setCanGoBack(true)
        viewModel.setWebViewState(WebViewState(webView))
        viewModel.cleanup()
        assertTrue(shadow.wasDestroyCalled())
        // After cleanup the WebView is destroyed and later calls do not reach it; canGoBack reads
        // false even though the shadow says it could go back.
        viewModel.goBack()
        viewModel.reload()
        viewModel.onPause()
        assertEquals(0, shadow.goBackInvocations)
        assertEquals(0, shadow.reloadInvocations)
        assertFalse(shadow.wasOnPauseCalled())
        assertFalse(viewModel.canGoBack)
    }
}
