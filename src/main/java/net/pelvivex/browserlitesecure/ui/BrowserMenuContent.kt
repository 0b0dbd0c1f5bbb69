/*
 * Builds the Back, Forward, Refresh and Home entries of the browser's dropdown menu as a
 * ColumnScope extension. Each click calls into BrowserViewModel and then sets the shared
 * isMenuExpanded state to false, which closes the menu. Back and Forward take their enabled state
 * from the view model's history flags.
 */
package net.pelvivex.browserlitesecure.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class BrowserMenuContent(
    private val viewModel: BrowserViewModel,
    private val isMenuExpanded: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        // The handler is remembered per viewModel instance. It checks canGoBack again when
        // clicked, because the flag may have changed since composition, and it closes the menu
        // either way.
        val onBackClick = remember(viewModel) {
            {
                if (viewModel.canGoBack) {
                    viewModel.goBack()
                }
                isMenuExpanded.value = false
                Unit
            }
        }

        DropdownMenuItem(
            text = { backLabel(viewModel) },
            onClick = onBackClick,
            enabled = viewModel.canGoBack
        )

        val onForwardClick = remember(viewModel) {
            {
                if (viewModel.canGoForward) {
                    viewModel.goForward()
                }
                isMenuExpanded.value = false
                Unit
            }
        }

        DropdownMenuItem(
            text = { forwardLabel(viewModel) },
            onClick = onForwardClick,
            enabled = viewModel.canGoForward
        )

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
        )

        val onRefreshClick = remember(viewModel) {
            {
                // If no WebView state holder has been set, this only resets the view model's
                // progress and error flags.
                viewModel.reload()
                isMenuExpanded.value = false
                Unit
            }
        }

        DropdownMenuItem(
            text = { Text("Refresh", style = MaterialTheme.typography.bodyMedium) },
            onClick = onRefreshClick
        )

        val onHomeClick = remember(viewModel) {
            {
                // navigateToUrl sets currentUrl and addressBarUrl to this address and marks the
                // page as loading.
                viewModel.navigateToUrl("https://homepage.example")
                isMenuExpanded.value = false
                Unit
            }
        }

        DropdownMenuItem(
            text = { Text("Home", style = MaterialTheme.typography.bodyMedium) },
            onClick = onHomeClick
        )
    }
}
