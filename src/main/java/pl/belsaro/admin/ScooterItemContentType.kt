package pl.belsaro.admin

class ScooterItemContentType(private val contentType: (Any?) -> Any?,
                             private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * Maps an index to its item's content type. p1 must be within items' bounds.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
