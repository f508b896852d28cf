package pl.belsaro.admin

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** „Usuń” na karcie zgłoszenia: usuwa je na serwerze, a potem z listy; błąd pokazuje. */
internal class ReportCardAction(
    private val scope: CoroutineScope,
    private val r: ReportApi.Report,
    private val password: MutableState<String>,
    private val items: MutableState<List<ReportApi.Report>>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            ReportApi.delete(password.value, r.id)
                .onSuccess { items.value = items.value.filter { it.id != r.id } }
                .onFailure { Toast.makeText(context, "Nie usunięto: ${it.message}", Toast.LENGTH_LONG).show() }
        }
    }
}
