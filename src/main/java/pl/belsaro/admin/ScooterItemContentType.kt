package pl.belsaro.admin

class ScooterItemContentType(private val contentType: (Any?) -> Any?,
                             private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Maps an index to its item's content type. index must be within items' bounds.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
