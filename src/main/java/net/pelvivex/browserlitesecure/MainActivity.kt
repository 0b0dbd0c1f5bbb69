/*
 * Hosts the single Compose browser screen and passes the activity's pause and resume on to a view
 * model kept by viewModels(), so the view model outlives configuration changes and can pause and
 * resume the page it holds.
 */
package net.pelvivex.browserlitesecure

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import net.pelvivex.browserlitesecure.ui.BrowserScreen
import net.pelvivex.browserlitesecure.ui.BrowserViewModel

class MainActivity : ComponentActivity() {

    private val viewModel: BrowserViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                BrowserScreen(viewModel)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        viewModel.onPause()
    }

    override fun onResume() {
        super.onResume()
        viewModel.onResume()
    }
}
