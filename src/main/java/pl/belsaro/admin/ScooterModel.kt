/*
 * Maps an advertised Bluetooth name to a known scooter model by trying each entry's name pattern
 * in declaration order, falling back to OTHER. Each entry also carries a display label, whether
 * riding modes are confirmed, and whether the model counts as Xiaomi. Earlier entries win, so
 * specific variants are declared before the shorter names they contain, and general family
 * patterns come last.
 */
package pl.belsaro.admin

/** Rozpoznana hulajnoga: model + co o niej wolno zakładać. */
enum class ScooterModel(
    val label: String,
    /** Tylko E2 Pro ma potwierdzone tryby jazdy. */
    val modesConfirmed: Boolean,
    nameRegex: String?,
) {
    // Segway
    E2_PRO("Segway E2 Pro", true, """e2[ _-]?pro"""),
    /**
     * Must stay above E2: the bare e2 pattern also matches "E2+" because '+' is not a letter or
     * digit, so the lookahead accepts it.
     */
    E2_PLUS("Segway E2 Plus", false, """e2[ _-]?(plus|\+)"""),
    E2("Segway E2", false, """e2"""),

    // Serie Ninebot E
    E22("Ninebot E22", false, """e22[a-z]?"""),
    E25("Ninebot E25", false, """e25[a-z]?"""),
    E45("Ninebot E45", false, """e45[a-z]?"""),

    // Serie Ninebot ES
    ES1("Ninebot ES1", false, """es1"""),
    ES2("Ninebot ES2", false, """es2"""),
    ES3("Ninebot ES3", false, """es3"""),
    ES4("Ninebot ES4", false, """es4"""),

    // Serie F
    F2_PRO("Segway F2 Pro", false, """f2[ _-]?pro"""),
    F2_PLUS("Segway F2 Plus", false, """f2[ _-]?(plus|\+)"""),
    F2("Segway F2", false, """f2"""),
    F20("Ninebot F20", false, """f20[a-z]?"""),
    F25("Ninebot F25", false, """f25[a-z]?"""),
    F30("Ninebot F30", false, """f30[a-z]?"""),
    F40("Ninebot F40", false, """f40[a-z]?"""),
    F60("Ninebot F60", false, """f60[a-z]?"""),
    F65("Ninebot F65", false, """f65[a-z]?"""),

    // Serie Ninebot D
    D18("Ninebot D18", false, """d18[a-z]?"""),
    D28("Ninebot D28", false, """d28[a-z]?"""),
    D38("Ninebot D38", false, """d38[a-z]?"""),

    // Inne modele Segway / Ninebot
    G30_MAX("Ninebot Max G30", false, """(max[ _-]?)?g30([ _-]?(max|p|e|d|lp|le|ld|ii|2))*|max[ _-]?g30"""),
    G2("Segway Max G2", false, """(max[ _-]?)?g2"""),
    G3("Segway Max G3", false, """(max[ _-]?)?g3"""),
    G65("Segway G65", false, """g65"""),
    P65("Segway P65", false, """p65"""),
    P100("Segway P100", false, """p100[a-z]*"""),
    GT1("Segway GT1", false, """gt1"""),
    GT2("Segway GT2", false, """gt2"""),
    GT3("Segway GT3", false, """gt3"""),
    ZT3_PRO("Segway ZT3 Pro", false, """zt3([ _-]?pro)?"""),
    AIR_T15("Segway Air T15", false, """air[ _-]?t15"""),

    // Xiaomi / Mi Scooter
    MI_4_ULTRA("Xiaomi Scooter 4 Ultra", false, """(mi|xiaomi)?[ _-]?(scooter)?[ _-]?4[ _-]?ultra"""),
    MI_4_PRO("Xiaomi Scooter 4 Pro", false, """(mi|xiaomi)?[ _-]?(scooter)?[ _-]?4[ _-]?pro"""),
    MI_4_LITE("Xiaomi Scooter 4 Lite", false, """(mi|xiaomi)?[ _-]?(scooter)?[ _-]?4[ _-]?lite"""),
    MI_4_GO("Xiaomi Scooter 4 Go", false, """(mi|xiaomi)?[ _-]?(scooter)?[ _-]?4[ _-]?go"""),
    MI_4("Xiaomi Scooter 4", false, """(mi|xiaomi)[ _-]?(scooter)?[ _-]?4"""),
    MI_3_LITE("Xiaomi Scooter 3 Lite", false, """(mi|xiaomi)?[ _-]?(scooter)?[ _-]?3[ _-]?lite"""),
    MI_3("Xiaomi Mi Scooter 3", false, """(mi|xiaomi)[ _-]?(scooter)?[ _-]?3"""),
    /**
     * Order example: "Mi Scooter Pro 2" reaches this entry before M365_PRO, whose second
     * alternative would otherwise match its "Mi Scooter Pro" part.
     */
    MI_PRO_2("Xiaomi Mi Scooter Pro 2", false, """(mi[ _-]?(scooter)?[ _-]?)?pro[ _-]?2"""),
    MI_1S("Xiaomi Mi Scooter 1S", false, """(mi[ _-]?(scooter)?[ _-]?)?1s"""),
    /**
     * The bare lite alternative would also match "4 Lite" and "3 Lite", but MI_4_LITE and
     * MI_3_LITE catch those names earlier.
     */
    MI_ESSENTIAL("Xiaomi Mi Scooter Essential", false, """(mi[ _-]?(scooter)?[ _-]?)?(essential|lite)"""),
    M365_PRO("Xiaomi M365 Pro", false, """m365[ _-]?pro|mi[ _-]?(scooter)?[ _-]?pro"""),
    M365("Xiaomi M365", false, """m365|m187"""),
    MI_SCOOTER("Hulajnoga Xiaomi", false, """mi[ _-]?scooter\d*"""),

    // Ogólne rodziny nazw; kolejność wpisów wyznacza priorytet dopasowania.
    NINEBOT("Hulajnoga Ninebot / Segway", false, """nbscooter\d*|ninebot|segway"""),

    /**
     * Its pattern is null, so its regex is null and detect never matches it; it is only returned
     * as the fallback.
     */
    OTHER("Hulajnoga Ninebot / Xiaomi", false, null);

    /**
     * The pattern is wrapped case-insensitively so a match must start at the beginning or after a
     * non-alphanumeric character and must not be followed by a letter or digit. For example, "e2"
     * does not match "E22" because '2' follows, which leaves that name to E22.
     */
    private val regex = nameRegex?.let { Regex("""(?i)(^|[^a-z0-9])($it)(?![a-z0-9])""") }

    /** Opis, na ile tryby jazdy są potwierdzone dla tego modelu. */
    val modesNote: String get() = if (modesConfirmed)
        "Tryby jazdy potwierdzone na tym modelu."
    else
        "Tryby jazdy jak w E2 Pro (Eco/Drive/Sport/Pieszy) – " +
            "na tym modelu niepotwierdzone, sprawdź na wyświetlaczu."

    /**
     * Decided from the constant name, so it is true for every MI_ and M365 entry and false for
     * OTHER; renaming a constant changes the result.
     */
    val isXiaomi: Boolean get() = name.startsWith("MI") || name.startsWith("M365")

    companion object {
        /** Dokładnie reprezentanci obsługiwanych rodzin, bez ogólnych fallbacków. */
        val supported: List<ScooterModel> get() = entries.filterNot {
            it == OTHER || it == NINEBOT || it == MI_SCOOTER
        }

        /**
         * Liczy się pierwszy wzorzec w kolejności deklaracji. Dzięki temu "F2 Pro" nie
         * wpada w ogólne F2.
         */
        fun detect(name: String?): ScooterModel {
            // Null, empty or blank names give OTHER without trying any pattern.
            val n = name?.trim().orEmpty()
            if (n.isEmpty()) return OTHER
            return entries.firstOrNull { it.regex?.containsMatchIn(n) == true } ?: OTHER
        }
    }
}
