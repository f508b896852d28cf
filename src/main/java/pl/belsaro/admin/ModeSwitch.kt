package pl.belsaro.admin

/**
 * Wynik przełączania trybu hulajnogi. [target] to tryb docelowy, [steps] to
 * kolejne tryby do zapisania, [done] to liczba wykonanych kroków, [result] to
 * wynik zapisu, a [readBack] to tryb odczytany z hulajnogi (o ile się udało).
 * Przełączenie jest udane, gdy zapis potwierdzono i [readBack] == [target].
 */
data class ModeSwitch(
    val target: Int,
    val steps: List<Int>,
    val done: Int,
    val result: WriteResult,
    val readBack: Int?,
) {
    /**
     * A confirmed write is not enough on its own; the mode read back must also match.
     */
    val ok: Boolean get() = result == WriteResult.CONFIRMED && readBack != null && readBack == target

    val label get() = when {
        // Tryb już jest właściwy — żaden krok nie był potrzebny.
        ok && steps.isEmpty() ->
            "już jest ${NinebotFrame.modeName(target)} ✓"
        // Zapis potwierdzony, a odczyt zgadza się z trybem docelowym.
        ok ->
            "potwierdzone odczytem ✓ (${steps.size} ${if (steps.size == 1) "krok" else "kroki"})"
        // Brak połączenia — wystarczy sam opis wyniku.
        result == WriteResult.OFFLINE -> result.label
        // With no steps planned and no success, the current mode could not be read.
        steps.isEmpty() ->
            "nie udało się odczytać aktualnego trybu"
        else -> {
            // Failed step index: done is the count of finished steps, so steps[done] failed. With
            // steps [2, 3] and done 1, this gives "krok 2/2". When every step was done, the last
            // step is named and the read-back is what failed.
            val i = minOf(done + 1, steps.size)
            val n = steps.size
            val next = NinebotFrame.modeName(steps[i - 1])
            val trail = if (readBack != null) "; tryb na hulajnodze: ${NinebotFrame.modeName(readBack)}" else ""
            val what = if (done < n) result.label else "odczyt nie potwierdził zmiany"
            "krok $i/$n (→ $next): $what$trail"
        }
    }
}
