/*
 * Draws the report at a given index of items inside a full-width card, handing context and the
 * shared expanded flag to ReportExpandedContent; the LazyItemScope argument is unused.
 */
package pl.belsaro.admin

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

private class ReportExpandedItemsContent(
    private val items: List<ScooterReport>,
    private val context: Context,
    private val expandedState: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items' bounds, or the list lookup throws.
        val r = items[index]
        Card(Modifier.fillMaxWidth()) {
            ReportExpandedContent(r, context, expandedState)
        }
    }
}
