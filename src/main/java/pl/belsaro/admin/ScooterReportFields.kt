/*
 * Builds the form fields for a scooter_send request, checking the address and capping the name and
 * message lengths.
 */
package pl.belsaro.admin

object ScooterReportFields {
    fun create(
        id: String,
        name: String?,
        address: String,
        message: String,
    ): Map<String, String> {
        // Throws IllegalArgumentException unless the address is six colon-separated hex pairs,
        // e.g. a1:B2:c3:d4:e5:f6.
        require(address.matches(Regex("^[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}\$")))
        return mapOf(
            "action" to "scooter_send",
            "id" to id,
            "name" to (name.orEmpty()).take(100),
            "address" to address.uppercase(),
            "message" to message.take(4000),
        )
    }
}
