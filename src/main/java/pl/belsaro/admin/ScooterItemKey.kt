package pl.belsaro.admin

class ScooterItemKey(private val key: (Any?) -> Any?,
                     private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Maps an index to its item's key. index must be within items' bounds.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
