/*
 * Renders the admin dialog body as a composable function object: a password field while the report
 * list state is null, and a tabbed, height-capped list once it holds a value. All state comes in
 * as MutableState holders, so changes made here or by the helpers that receive them trigger
 * recomposition. Tab 0 shows scooter reports grouped by identity followed by local reports, tab 1
 * shows the fetched reports, and tab 2 shows the password hint and the update section.
 */
package pl.belsaro.admin

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class AdminPanelDialogContent(
    private val items: MutableState<List<ReportApi.Report>?>,
    private val password: MutableState<String>,
    private val error: MutableState<String?>,
    private val context: Context,
    private val localReports: @Composable () -> Unit,
    private val scope: CoroutineScope,
    private val tab: MutableState<Int>,
    private val scooters: MutableState<List<ScooterReport>>,
    private val expanded: MutableState<String>
): @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val list = items.value
        // Until the reports are loaded, only the password field is shown.
        if (list == null) {
            // Typing clears the error, so the supporting text and error outline go away until the
            // next failure sets it again.
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it; error.value = null },
                label = { passwordLabel() },
                supportingText = { passwordError(error) },
                isError = error.value != null,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
            )
        } else {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // reportTabs gets the same tab state, so picking a tab there decides which
                // sections below are emitted.
                TabRow(selectedTabIndex = tab.value) {
                    reportTabs(tab)
                }
                // The 460.dp cap makes the list scroll inside the dialog instead of growing with
                // its content.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 460.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Items are emitted in order, so an error appears at the top of whichever tab
                    // is open.
                    error.value?.let { err -> item { errorText(err) } }
                    if (tab.value == 2) item { passwordHint(password) }
                    if (tab.value == 2) item { AdminUpdateSection(password.value) }

                    if (tab.value == 0) {
                        if (scooters.value.isEmpty()) item { noScootersMessage() }

                        // groupBy keeps first-appearance order: identities A, B, A give group A
                        // holding the first and third entries, then group B.
                        val grouped = scooters.value.groupBy { s -> s.identity }
                        grouped.forEach { (key, value) ->
                            item(key = key) { scooterGroupHeader(value, key) }
                            items(value.size, key = { i -> value[i].id }) { i ->
                                scooterItem(value[i], context, expanded)
                            }
                        }
                        // Local reports are appended after the groups even when the scooter list
                        // is empty.
                        item { localReports() }
                    }

                    if (tab.value == 1 && list.isEmpty()) item { noReportsMessage() }
                    if (tab.value == 1) {
                        // reportItem receives the shared items state, so any change it makes to
                        // that list recomposes this tab.
                        items(list.size, key = { i -> list[i].id }) { i ->
                            reportItem(list[i], scope, context, password, items)
                        }
                    }
                }
            }
        }
    }
}
