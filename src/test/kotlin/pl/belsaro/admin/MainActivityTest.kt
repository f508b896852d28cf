package pl.belsaro.admin

import android.Manifest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun splashHoldsFiveSecondsThenMainScreenAndAsksForNotifications() {
        val screen = Screen()
        screen.idle(4_900)
        assertTrue(screen.shows("Splash"))
        screen.idle(200)
        assertFalse(screen.shows("Splash"))
        assertTrue(screen.shows("Szukaj hulajnogi"))
        val asked = shadowOf(screen.activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
    }
}
