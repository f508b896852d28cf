package pl.belsaro.admin

/**
 * Returns null for every item, whatever the argument.
 */
private fun ReportItemsDefaultKey(item: Any?): Any? = null
