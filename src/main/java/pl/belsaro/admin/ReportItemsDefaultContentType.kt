/*
 * Content-type function that returns null for any item it receives.
 */
package pl.belsaro.admin

private fun ReportItemsDefaultContentType(item: Any?): Any? = null
