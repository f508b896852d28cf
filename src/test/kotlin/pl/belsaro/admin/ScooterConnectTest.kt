package pl.belsaro.admin

import android.Manifest
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.belsaro.admin.stubs.ScooterStandIn

@RunWith(RobolectricTestRunner::class)
class ScooterConnectTest {
    @Test
    fun scannedPlainScooterIsConnectedAndRead() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val scooter = ScooterStandIn().install(app)
        scooter.speedKmh = 12.0
        val screen = Screen()
        screen.idle(5_100)
        screen.click("Szukaj hulajnogi")
        scooter.advertise(app)
        screen.idle()
        screen.click(scooter.address)
        screen.idle(3_000)
        println(screen.texts())
        assertTrue(screen.shows("80 %"))
    }
}
