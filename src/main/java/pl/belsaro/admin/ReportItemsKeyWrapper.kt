/*
 * Turns an item-based key function into an index-based one; an out-of-range index throws.
 */
package pl.belsaro.admin

private class ReportItemsKeyWrapper(private val key: (item: Any?) -> Any, private val items: List<*>) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
