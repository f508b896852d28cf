/*
 * Draws the report at a given index of items inside a card via ReportCardContent, forwarding the
 * coroutine scope, context, password state and list state unchanged; the LazyItemScope argument is
 * unused.
 */
package pl.belsaro.admin

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class ReportItemsContent(
    private val items: List<ReportApi.Report>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val passwordState: MutableState<String>,
    private val itemsState: MutableState<List<ReportApi.Report>>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Reads from the list given at construction, not from itemsState, so index must fit that
        // list.
        val r = items[index]
        Card {
            ReportCardContent(r, coroutineScope, context, passwordState, itemsState)
        }
    }
}
