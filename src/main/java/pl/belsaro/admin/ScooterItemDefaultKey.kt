package pl.belsaro.admin

/**
 * Always returns null for any item, so no item gets its own value.
 */
object ScooterItemDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
