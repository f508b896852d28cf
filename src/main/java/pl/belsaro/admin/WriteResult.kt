package pl.belsaro.admin

/** Wynik zapisu rejestru hulajnogi, z opisem dla użytkownika. */
enum class WriteResult(val label: String) {
    OFFLINE("brak połączenia z hulajnogą"),
    CONFIRMED("potwierdzone ✓"),
    ACKED("hulajnoga przyjęła polecenie, odczyt tego nie potwierdził"),
    IGNORED("hulajnoga nie odpowiedziała");

    /** Hulajnoga przyjęła zapis (potwierdzony odczytem albo samym potwierdzeniem). */
    val ok: Boolean get() = this == CONFIRMED || this == ACKED
}
