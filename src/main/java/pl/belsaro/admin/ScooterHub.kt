package pl.belsaro.admin

/**
 * Process-wide access to the connected scooter session.
 */
object ScooterHub {
    /**
     * Volatile so a session set on one thread is seen by others.
     */
    @Volatile var active: ScooterLink? = null
    var screenAttached: Boolean = false
    var liveService: Boolean = false
}
