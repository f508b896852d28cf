/*
 * Turns the facts gathered during one Bluetooth connection attempt into a Polish verdict: a title,
 * a success flag, reasons marked as certain or guessed, and ordered steps to take. A caller fills
 * a Facts object as the attempt goes on and then passes it to explain. explain checks the stages
 * in a fixed order: no GATT link, a drop during the session, no UART, a silent or failed login,
 * then a login with no reads. It returns at the first stage that matches, so only an attempt that
 * matches none of them counts as successful. gattError supplies the text for disconnect codes, and
 * Result.asText flattens a verdict into a single string.
 */
package pl.belsaro.admin

import android.bluetooth.BluetoothGatt

/**
 * ScooterDiagnosis — zamienia suche fakty z jednej próby połączenia na zdanie
 * po polsku: DLACZEGO się nie udało i CO zrobić.
 */
object ScooterDiagnosis {

    private const val CLOSE_SEGWAY =
        "Zamknij całkowicie oficjalną aplikację Segway/Ninebot (także na innych telefonach) – hulajnoga przyjmuje tylko jedno połączenie naraz."
    private const val RESTART = "Wyłącz hulajnogę, odczekaj 10 sekund i włącz ją ponownie."
    private const val SEND_REPORT =
        "Jeśli to się powtarza, naciśnij „Kopiuj raport diagnostyczny” i wyślij mi raport."

    /** Wszystko, co aplikacja wie o danej próbie połączenia. */
    class Facts {
        /**
         * This is signal strength in dBm. When it is null, explain never reports a weak signal.
         */
        var rssi: Int? = null

        /** Czy połączenie GATT zostało nawiązane. */
        var gattConnected = false

        /** Kod statusu GATT przy rozłączeniu (null = bez rozłączenia). */
        var disconnectStatus: Int? = null

        /** To urządzenie nie ma kanału UART — nie jest hulajnogą. */
        var noUart = false

        /**
         * explain reads bytesSeen == 0 as a silent scooter. framesSeen > 0 separates "unknown
         * protocol" from "bytes that could not be framed".
         */
        var bytesSeen = 0
        var framesSeen = 0

        /** Czy hulajnoga odpowiedziała w trybie nieszyfrowanym. */
        var plainFound = false

        /**
         * explain reads this only together with noName or initOk; on its own it selects no branch.
         */
        var encryptedTried = false

        /** Skan pokazał hulajnogę, ale bez jej nazwy Bluetooth. */
        var noName = false

        /**
         * explain uses initTries only as the count in the reason for an unanswered login start;
         * initOk helps pick the branch.
         */
        var initTries = 0
        var initOk = false

        /**
         * explain never reads this field.
         */
        var serial: String? = null

        /**
         * keyTries appears only in the message for a key that got no reply and no button-wait
         * answer.
         */
        var keyTries = 0

        /** Ile razy hulajnoga odpowiedziała „czekam na naciśnięcie przycisku”. */
        var keyWaitButton = 0

        /**
         * Besides choosing the login branches, keyOk adds an extra reason when the connection
         * drops mid-session.
         */
        var keyOk = false

        /**
         * pairTries is printed in the reason for a login stuck at its final step.
         */
        var pairTries = 0

        /** Kod, z którym hulajnoga odrzuciła numer seryjny (null = nie odrzuciła). */
        var pairRejected: Int? = null

        /**
         * If plainFound, pairOk or readOk is true, explain skips the whole failed-login section
         * and goes on to the readyWithoutReads check.
         */
        var pairOk = false

        var readOk = false

        /** Ile razy po kluczu przyszła już tylko odpowiedź „klucz przyjęty”. */
        var lateKeyReplies = 0

        /** Logowanie się udało, ale odczyty nie przyszły. */
        var readyWithoutReads = false
    }

    /**
     * Jeden powód. [certain] mówi, czy to potwierdzony fakt (true),
     * czy tylko przypuszczenie (false).
     */
    class Reason(val text: String, val certain: Boolean)

    class Result(
        val title: String,
        /** true = połączenie się udało. */
        val ok: Boolean,
        /** Dlaczego. */
        val why: List<Reason>,
        /** Co zrobić, po kolei. */
        val todo: List<String>
    ) {
        /**
         * The text is the title, then a "Dlaczego:" block of bullets, then a "Co zrobić:" numbered
         * block; a block is dropped when its list is empty. trimEnd removes the last newline, so a
         * successful result is just its title.
         */
        fun asText() = buildString {
            append(title); append('\n')
            if (why.isNotEmpty()) {
                append("Dlaczego:"); append('\n')
                // An uncertain reason gets a "(przypuszczenie)" prefix, so guesses stay distinct
                // from confirmed facts.
                why.forEach { append("• ").append(if (it.certain) "" else "(przypuszczenie) ").append(it.text); append('\n') }
            }
            if (todo.isNotEmpty()) {
                append("Co zrobić:"); append('\n')
                // Numbering starts at 1, so the first step prints as "1. ".
                todo.forEachIndexed { i, t -> append("${i + 1}. ").append(t); append('\n') }
            }
        }.trimEnd()
    }

    /** Rozwija kod błędu BLE na opis dla człowieka. */
    fun gattError(status: Int): String = when (status) {
        19 /* GATT_CONN_TERMINATE_PEER_USER */ ->
            "hulajnoga sama zakończyła połączenie – zwykle dlatego, że jest już połączona z innym telefonem lub aplikacją"
        22 /* GATT_CONN_TERMINATE_LOCAL_HOST */ ->
            "telefon zakończył połączenie (Bluetooth w telefonie zgłosił problem)"
        62 /* GATT_CONN_FAIL_ESTABLISH */ ->
            "nie udało się nawiązać połączenia – hulajnoga nie odpowiedziała na czas"
        8  /* GATT_CONN_TIMEOUT */ ->
            "hulajnoga przestała odpowiadać (za daleko albo się wyłączyła)"
        133 /* GATT_ERROR — kod ogólny */   ->
            "ogólny błąd Bluetooth w telefonie (częsty na Androidzie – zwykle pomaga ponowna próba)"
        // This is a platform constant, matched after the literal codes. A when block takes the
        // first branch that matches, and any other code falls through to the generic message that
        // includes the number.
        BluetoothGatt.GATT_CONNECTION_TIMEOUT ->
            "przekroczono czas łączenia"
        else -> "błąd Bluetooth o kodzie $status"
    }

    /** Próg RSSI (dBm), poniżej którego sygnał uznajemy za słaby. */
    private const val WEAK_RSSI = -85

    /**
     * The stage checks are ordered from the earliest failure to the latest. Each branch returns
     * immediately, so a later check can assume that every earlier condition was false.
     */
    fun explain(f: Facts): Result {
        val rssi = f.rssi
        // The comparison is strict, so -85 dBm is not weak but -86 dBm is. An unknown RSSI never
        // counts as weak.
        val weakSignal = rssi != null && rssi < WEAK_RSSI
        // This reason is only added when weakSignal is true, so the interpolated value is never
        // null where it is shown.
        val weakSignalReason = Reason("Sygnał jest słaby (${f.rssi} dBm) – połączenie może się rwać.", true)

        // ── 1. Połączenie Bluetooth w ogóle nie wyszło ─────────────────
        if (!f.gattConnected) {
            // A known disconnect status makes the reason certain; without one, the no-reply
            // explanation is marked as a guess.
            val status = f.disconnectStatus
            val why = listOfNotNull(
                Reason(
                    if (status != null) "Bluetooth zgłosił: ${gattError(status)}."
                    else "Hulajnoga nie odpowiedziała na próbę połączenia.",
                    status != null
                ),
                if (weakSignal) weakSignalReason else null
            )
            // listOfNotNull drops the "stand close" step when the signal is fine, so the remaining
            // steps stay numbered 1, 2, 3. Only this branch adds the step to toggle the phone's
            // Bluetooth.
            val todo = listOfNotNull(
                CLOSE_SEGWAY,
                if (weakSignal) "Stań z telefonem tuż przy hulajnodze." else null,
                RESTART,
                "Wyłącz i włącz Bluetooth w telefonie, potem spróbuj ponownie."
            )
            return Result("Telefon nie połączył się z hulajnogą", false, why, todo)
        }
        // ── 2. Połączenie się urwało w trakcie ─────────────────────────
        f.disconnectStatus?.let { code ->
            val why = listOfNotNull(
                Reason("Bluetooth zgłosił: ${gattError(code)}.", true),
                if (f.keyOk)
                    Reason("Stało się to w trakcie logowania – hulajnoga zdążyła przyjąć klucz aplikacji.", true)
                else null,
                if (weakSignal) weakSignalReason else null
            )
            // Reaching this branch means GATT was connected but a disconnect status was still
            // recorded, so any drop overrides every later login or read stage.
            val todo = listOfNotNull(
                CLOSE_SEGWAY,
                if (weakSignal) "Stań z telefonem tuż przy hulajnodze." else null,
                RESTART
            )
            return Result("Połączenie zerwało się w trakcie", false, why, todo)
        }
        // ── 3. To urządzenie to nie hulajnoga ──────────────────────────
        if (f.noUart) {
            // The UART check comes only after a stable connection; a device that dropped first is
            // reported as a drop, not as a non-scooter.
            val why = listOf(
                Reason("Urządzenie nie ma kanału, przez który rozmawiają hulajnogi Ninebot/Segway/Xiaomi.", true),
            )
            val todo = listOf("Wybierz z listy urządzenie z nazwą hulajnogi (np. „E2 Pro …” lub „E2 Plus …”).")
            return Result("To urządzenie to nie hulajnoga", false, why, todo)
        }
        // ── 4. Połączono, ale logowanie ani odczyt się nie udały ───────
        if (!f.plainFound && !f.pairOk && !f.readOk) {
            // No bytes at all is checked before any login detail, because with silence the login
            // counters say nothing.
            if (f.bytesSeen == 0) {
                val why = listOfNotNull(
                    Reason("Telefon połączył się z hulajnogą, ale nie dostał od niej ani jednego bajtu.", true),
                    Reason("Najczęściej hulajnoga rozmawia w tym czasie z inną aplikacją albo jest uśpiona.", false),
                    if (weakSignal) weakSignalReason else null
                )
                val todo = listOfNotNull(
                    CLOSE_SEGWAY,
                    RESTART,
                    if (weakSignal) "Stań z telefonem tuż przy hulajnodze." else null
                )
                return Result("Połączenie jest, ale hulajnoga milczy", false, why, todo)
            }
            // A missing name is checked before init failures, so an encrypted attempt without a
            // name always gets the "rescan" advice even if init also failed.
            if (f.encryptedTried && f.noName) {
                val why = listOf(
                    Reason("Szyfrowane hulajnogi liczą klucz z nazwy Bluetooth, a telefon jej nie podał.", true),
                )
                val todo = listOf("Rozłącz się, naciśnij „Szukaj hulajnogi” i wybierz hulajnogę z listy, gdy pokaże się jej nazwa.")
                return Result("Nie da się zalogować – brak nazwy hulajnogi", false, why, todo)
            }
            // This branch needs an encrypted attempt with no init reply. The message shows
            // initTries, for example "3×".
            if (f.encryptedTried && !f.initOk) {
                val why = listOf(
                    Reason("Aplikacja ${f.initTries}× poprosiła hulajnogę o rozpoczęcie szyfrowanego logowania i nie dostała odpowiedzi.", true),
                    Reason("Hulajnoga może być zajęta połączeniem z inną aplikacją.", false)
                )
                val todo = listOf(
                    CLOSE_SEGWAY,
                    RESTART,
                    SEND_REPORT
                )
                return Result("Hulajnoga nie odpowiedziała na początek logowania", false, why, todo)
            }
            // Both sub-branches return, so the key stage ends here. One or more "waiting for
            // button" replies mean the user missed the press; zero replies point to a scooter that
            // ignored every key attempt.
            if (f.initOk && !f.keyOk) {
                return if (f.keyWaitButton > 0) {
                    val why = listOf(
                        Reason(
                            "Hulajnoga ${f.keyWaitButton}× odpowiedziała „czekam na potwierdzenie przyciskiem”, ale potwierdzenie nie przyszło.",
                            true
                        )
                    )
                    val todo = listOf(
                        "Połącz ponownie. Gdy na ekranie pojawi się „NACIŚNIJ przycisk zasilania”, naciśnij go raz krótko (nie przytrzymuj).",
                        SEND_REPORT
                    )
                    Result("Nie naciśnięto przycisku zasilania na czas", false, why, todo)
                } else {
                    val why = listOf(
                        Reason(
                            "Hulajnoga zaczęła logowanie, ale nie odpowiedziała na żadną z ${f.keyTries} prób przekazania klucza.",
                            true
                        )
                    )
                    val todo = listOf(
                        RESTART,
                        CLOSE_SEGWAY,
                        SEND_REPORT
                    )
                    Result("Hulajnoga nie odpowiedziała na klucz aplikacji", false, why, todo)
                }
            }
            // The opening sentence reads "did not answer" when pairRejected is null and "rejected"
            // when it holds a code; pairTries supplies the count.
            if (f.keyOk && !f.pairOk) {
                val why = mutableListOf<Reason>()
                why.add(
                    Reason(
                        "Hulajnoga przyjęła klucz aplikacji (przycisk zadziałał), ale " +
                            (if (f.pairRejected == null) "nie odpowiedziała na" else "odrzuciła") +
                            " ostatni krok logowania – ${f.pairTries} prób.",
                        true
                    )
                )
                // The rejection code prints as two upper-case hex digits, for example 5 becomes
                // "0x05" and 255 becomes "0xFF".
                f.pairRejected?.let {
                    why.add(Reason("Hulajnoga odrzuciła numer seryjny (kod 0x%02X).".format(it), true))
                }
                // Late "key accepted" replies add a certain reason that the scooter is stuck
                // halfway through the login.
                if (f.lateKeyReplies > 0) {
                    why.add(
                        Reason(
                            "Potem na każde polecenie odpowiadała tylko „klucz przyjęty” – czyli utknęła w połowie logowania i nie wykona żadnego polecenia.",
                            true
                        )
                    )
                }
                // This model-specific guess is always added and always marked uncertain.
                why.add(
                    Reason(
                        "Ten model (E2 Pro / E2 Plus z nowszym oprogramowaniem) prawdopodobnie kończy logowanie inaczej niż starsze hulajnogi Ninebot.",
                        false
                    )
                )
                if (weakSignal) {
                    why.add(weakSignalReason)
                }
                val todo = listOfNotNull(
                    RESTART,
                    CLOSE_SEGWAY,
                    if (weakSignal) "Stań z telefonem tuż przy hulajnodze." else null,
                    "Połącz ponownie i naciśnij przycisk zasilania tylko raz, gdy aplikacja o to poprosi.",
                    SEND_REPORT
                )
                return Result("Logowanie zatrzymało się na ostatnim kroku", false, why, todo)
            }
            // This is reached when no login stage matched, for example when encryption was never
            // tried and no plain reply was found. It separates valid frames with unexpected
            // content from data that never formed a frame.
            if (f.framesSeen > 0) {
                val why = listOf(
                    Reason(
                        "Przyszło ${f.framesSeen} poprawnych ramek, ale żadna nie była odpowiedzią na odczyt baterii ani numeru seryjnego.",
                        true
                    )
                )
                val todo = listOf(SEND_REPORT)
                return Result("Hulajnoga odpowiada, ale nie rozpoznano jej protokołu", false, why, todo)
            }
            // This is the last fallback of the failed-login section: bytes arrived (bytesSeen >
            // 0), but framesSeen is 0.
            val why = listOf(
                Reason("Odebrano ${f.bytesSeen} bajtów, ale żadna ramka nie miała znanego formatu.", true)
            )
            val todo = listOf(
                RESTART,
                SEND_REPORT
            )
            return Result("Hulajnoga wysyła dane, których aplikacja nie rozumie", false, why, todo)
        }
        // ── 5. Zalogowano, ale odczyty nie przyszły ────────────────────
        if (f.readyWithoutReads) {
            // This is checked only when plainFound, pairOk or readOk is true. The first reason is
            // certain and the second, about other addresses, is a guess.
            return Result("Połączono, ale hulajnoga nie odpowiada na odczyty", false, listOf(
                Reason(
                    "Logowanie się udało, ale hulajnoga nie podała baterii ani prędkości.",
                    true),
                Reason(
                    "Ten model może trzymać dane pod innymi adresami niż starsze hulajnogi.", false)
            ), listOf(
                SEND_REPORT
            ))
        }
        // ── 6. Wszystko działa ─────────────────────────────────────────
        return Result("Połączono z hulajnogą", true, emptyList(), emptyList())
    }
}
