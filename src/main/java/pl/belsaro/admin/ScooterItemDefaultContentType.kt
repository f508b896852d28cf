package pl.belsaro.admin

/**
 * Always returns null for any item, so no item gets its own value.
 */
object ScooterItemDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
