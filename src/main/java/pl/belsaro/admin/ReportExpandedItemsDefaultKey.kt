package pl.belsaro.admin

/**
 * Returns null for every item, whatever the argument.
 */
private fun ReportExpandedItemsDefaultKey(item: Any?): Any? = null
