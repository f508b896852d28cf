/*
 * Holds one scooter report; identity uppercases the address, so addresses differing only in case
 * match.
 */
package pl.belsaro.admin

data class ScooterReport(
    val id: String,
    val date: String,
    val name: String,
    val address: String,
    val message: String,
) {
    val identity: String
        get() = address.uppercase()
}
