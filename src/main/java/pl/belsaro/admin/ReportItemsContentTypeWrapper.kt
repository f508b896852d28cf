/*
 * Turns an item-based content-type function into an index-based one by passing items[index]
 * through.
 */
package pl.belsaro.admin

private class ReportItemsContentTypeWrapper(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
