package net.pelvivex.browserlitesecure.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Labels of the menu's Back and Forward items, in the style of its Refresh and Home items
 */
@Composable
fun backLabel(viewModel: BrowserViewModel) {
    // The tests find these items by the exact texts "Back" and "Forward".
    Text("Back", style = MaterialTheme.typography.bodyMedium)
}

@Composable
fun forwardLabel(viewModel: BrowserViewModel) {
    Text("Forward", style = MaterialTheme.typography.bodyMedium)
}
