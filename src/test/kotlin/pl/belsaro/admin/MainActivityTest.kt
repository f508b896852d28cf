/*
 * Checks that the splash still shows at 4.9 s and is gone by 5.1 s, and that the main screen then
 * shows and notification permission is requested.
 */
package pl.belsaro.admin

import android.Manifest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    @Test
    fun splashHoldsFiveSecondsThenMainScreenAndAsksForNotifications() {
        val screen = Screen()
        screen.idle(4_900)
        screen.assertShows("Splash")
        screen.idle(200)
        assertFalse(screen.shows("Splash"))
        screen.assertShows("Szukaj hulajnogi")
        val asked = shadowOf(screen.activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
    }
}
