/*
 * Runs the whole activity under Robolectric with a Compose test rule and checks the browser from
 * the outside. Tests type into the address bar and click menu items through Compose semantics.
 * They fake page events by calling the WebView's registered clients through its shadow. Results
 * are read back from both sides: visible text and progress nodes on one, and the shadow's last
 * loaded URL and call counters on the other. WebView callbacks are fired inside runOnUiThread, the
 * thread on which the screen's own WebView would call them.
 */
package net.pelvivex.browserlitesecure

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use finds the node afresh; the address bar is the only node with a
     * set-text action.
     */
    private val addressBar get() = rule.onNode(hasSetTextAction())
    /**
     * Matches the LinearProgressIndicator, the only node here with progress range semantics.
     */
    private val progressBar = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)

    private fun webView(): WebView {
        // Depth-first search from the window's decor view; the first WebView found is the screen's
        // one, and !! fails the test if there is none.
        fun find(view: View): WebView? =
            view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        return find(rule.activity.window.decorView)!!
    }

    private fun submit(address: String) {
        addressBar.performTextReplacement(address)
        addressBar.performImeAction()
        // Waits until recomposition has run the AndroidView update block, which loads the new
        // currentUrl.
        rule.waitForIdle()
    }

    private fun openMenuAndClick(item: String) {
        rule.onNodeWithText("Menu").performClick()
        rule.onNodeWithText(item).performClick()
        // Checks that clicking an item also closes the menu, so the next call starts from a closed
        // menu.
        rule.onNodeWithText(item).assertDoesNotExist()
    }

    @Test
    fun startInstallsCrashHandlerAndLoadsHomepage() {
        assertTrue(rule.activity.application is BrowserApplication)
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        try {
            // Acts as an earlier handler, to check that the handler BrowserApplication installs
            // hands each crash on to it; finally restores the real one.
            Thread.setDefaultUncaughtExceptionHandler { _, throwable -> handedOn = throwable }
            BrowserApplication().onCreate()
            val crash = IllegalStateException("crash")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            assertEquals(crash, handedOn)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
        // At start the homepage shows in the address bar and is loaded into the WebView.
        rule.onNodeWithText("https://homepage.example").assertExists()
        assertEquals("https://homepage.example", shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun addressBarLoadsAddressesAndSearchesAndRejectsBlank() {
        submit("example.com")
        assertEquals("https://example.com", shadowOf(webView()).lastLoadedUrl)
        submit("compose web view")
        assertEquals("https://duckduckgo.com/?q=compose+web+view", shadowOf(webView()).lastLoadedUrl)
        submit("   ")
        rule.onNodeWithText("Invalid URL").assertExists()
        assertEquals("https://duckduckgo.com/?q=compose+web+view", shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun pageLoadMovesProgressAndAddressBar() {
        val web = webView()
        val shadow = shadowOf(web)
        rule.runOnUiThread {
            // The page starts at one URL, then progress 40 draws the bar at 0.4 of the 0 to 1
            // range.
            shadow.webViewClient.onPageStarted(web, "https://news.example/", null)
            shadow.webChromeClient.onProgressChanged(web, 40)
        }
        rule.onNode(progressBar).assert(hasProgressBarRangeInfo(ProgressBarRangeInfo(0.4f, 0f..1f)))
        // Finishing at a different URL hides the bar and puts that URL in the address bar.
        rule.runOnUiThread { shadow.webViewClient.onPageFinished(web, "https://news.example/story") }
        rule.onNode(progressBar).assertDoesNotExist()
        addressBar.assert(hasText("https://news.example/story"))
    }

    @Test
    fun mainFramePageErrorShowsUntilDismissed() {
        val web = webView()
        // Builds a failing request with code -2, for either the main frame or a subframe.
        fun error(mainFrame: Boolean) = shadowOf(web).webViewClient.onReceivedError(web,
            object : WebResourceRequest {
                override fun getUrl() = Uri.parse("https://down.example")
                override fun isForMainFrame() = mainFrame
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            },
            object : WebResourceError() {
                override fun getErrorCode() = -2
                override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
            })
        val message = "Cannot find the server. Check the URL."
        // A subframe error shows no message, while the same error on the main frame shows one
        // until Dismiss is clicked.
        rule.runOnUiThread { error(mainFrame = false) }
        rule.onNodeWithText(message).assertDoesNotExist()
        rule.runOnUiThread { error(mainFrame = true) }
        rule.onNodeWithText(message).assertExists()
        rule.onNodeWithText("Dismiss").performClick()
        rule.onNodeWithText(message).assertDoesNotExist()
    }

    @Test
    fun menuFollowsHistoryReloadsAndGoesHome() {
        val web = webView()
        val shadow = shadowOf(web)
        rule.onNodeWithText("Menu").performClick()
        // With no history, both history items start disabled.
        rule.onNodeWithText("Back").assertIsNotEnabled()
        rule.onNodeWithText("Forward").assertIsNotEnabled()

        shadow.pushEntryToHistory("https://one.example")
        shadow.pushEntryToHistory("https://two.example")
        // Two history entries plus a reported page finish enable Back.
        rule.runOnUiThread { shadow.webViewClient.onPageFinished(web, "https://two.example") }
        rule.onNodeWithText("Back").assertIsEnabled()
        openMenuAndClick("Back")
        // Each menu item reaches the WebView exactly once, and Home loads the homepage.
        assertEquals(1, shadow.goBackInvocations)
        openMenuAndClick("Forward")
        assertEquals(1, shadow.goForwardInvocations)
        openMenuAndClick("Refresh")
        assertEquals(1, shadow.reloadInvocations)
        openMenuAndClick("Home")
        assertEquals("https://homepage.example", web.url)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun leavingAddressBarWithoutSubmitBringsBackCurrentAddress() {
        addressBar.performTextReplacement("half typed")
        addressBar.performKeyInput { pressKey(Key.Tab) }
        // Tab moves focus away without Go, so the typed text is replaced by the current address.
        rule.onNodeWithText("homepage.example").assertExists()
        rule.onNodeWithText("half typed").assertDoesNotExist()
    }

    @Test
    fun pauseResumeAndFinishReachWebView() {
        val shadow = shadowOf(webView())
        // Going from RESUMED to STARTED pauses the activity, which must reach the WebView's
        // onPause before any onResume; DESTROYED must end in destroy.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        assertTrue(shadow.wasOnPauseCalled())
        assertFalse(shadow.wasOnResumeCalled())
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(shadow.wasOnResumeCalled())
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertTrue(shadow.wasDestroyCalled())
    }
}
