/*
 * Draws the given string in the active MaterialTheme's error color with the small body style, so
 * the color follows the color scheme instead of a fixed red.
 */
package pl.belsaro.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Czerwony komunikat błędu. */
@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.ErrorTextItem(m: String) {
    Text(m, color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall)
}
