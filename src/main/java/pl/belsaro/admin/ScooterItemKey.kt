package pl.belsaro.admin

class ScooterItemKey(private val key: (Any?) -> Any?,
                     private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * Maps an index to its item's key. p1 must be within items' bounds.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
