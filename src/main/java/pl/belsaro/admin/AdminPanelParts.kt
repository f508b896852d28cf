package pl.belsaro.admin

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Części panelu admina, które składa AdminPanelDialogContent.

@Composable
internal fun passwordLabel() = Text("Hasło administratora")

@Composable
internal fun passwordError(error: MutableState<String?>) {
    error.value?.let { Text(it) }
}

/** Zakładki: 0 raporty hulajnóg, 1 zgłoszenia z kontaktu, 2 aplikacja. */
@Composable
internal fun reportTabs(tab: MutableState<Int>) {
    listOf("Hulajnogi", "Zgłoszenia", "Aplikacja").forEachIndexed { i, title ->
        Tab(selected = tab.value == i, onClick = { tab.value = i }, text = { Text(title) })
    }
}

@Composable
internal fun errorText(err: String) = Text(err, color = MaterialTheme.colorScheme.error)

@Composable
internal fun passwordHint(password: MutableState<String>) = Text(
    if (password.value.isBlank()) "Wpisz hasło, aby wydać nową wersję."
    else "Nowa wersja zostanie wydana z hasłem, którym się zalogowano.",
    style = MaterialTheme.typography.bodySmall,
)

@Composable
internal fun noScootersMessage() = Text("Brak raportów z hulajnóg.")

@Composable
internal fun noReportsMessage() = Text("Brak zgłoszeń.")

@Composable
internal fun scooterGroupHeader(value: List<ScooterReport>, key: String) = Text(
    "$key · ${value.first().name.ifBlank { "bez nazwy" }} (${value.size})",
    fontWeight = FontWeight.Bold,
)

/** Raport hulajnogi; otwarty jest co najwyżej jeden naraz ([expanded] to jego id). */
@Composable
internal fun scooterItem(s: ScooterReport, context: Context, expanded: MutableState<String>) {
    Card(Modifier.fillMaxWidth()) { ReportExpandedContent(s, context, ExpandedFlag(expanded, s.id)) }
}

@Composable
internal fun reportItem(
    r: ReportApi.Report,
    scope: CoroutineScope,
    context: Context,
    password: MutableState<String>,
    items: MutableState<List<ReportApi.Report>?>,
) {
    // Karty pokazują się tylko po wczytaniu listy, więc items nie jest wtedy null.
    @Suppress("UNCHECKED_CAST")
    Card(Modifier.fillMaxWidth()) { ReportCardContent(r, scope, context, password, items as MutableState<List<ReportApi.Report>>) }
}

/** Raport hulajnogi: data i nazwa, a po kliknięciu pełny tekst. */
@Composable
internal fun ReportExpandedContent(r: ScooterReport, context: Context, expanded: MutableState<Boolean>) {
    Column(
        Modifier.fillMaxWidth().clickable { expanded.value = !expanded.value }.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(r.date, style = MaterialTheme.typography.labelSmall)
        Text(r.name.ifBlank { r.address }, fontWeight = FontWeight.Bold)
        if (expanded.value) Text(r.message, style = MaterialTheme.typography.bodySmall)
        else Text(r.message.lineSequence().firstOrNull().orEmpty(), maxLines = 1, style = MaterialTheme.typography.bodySmall)
    }
}

private class ExpandedFlag(private val open: MutableState<String>, private val id: String) : MutableState<Boolean> {
    override var value: Boolean
        get() = open.value == id
        set(v) { open.value = if (v) id else "" }
    override fun component1() = value
    override fun component2(): (Boolean) -> Unit = { value = it }
}
