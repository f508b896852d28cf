/*
 * Connects MainActivity to ScooterStandIn devices of each Kind with the connected() helper, then
 * checks what the screen shows: the protocol found, telemetry, the login prompt, failure
 * explanations, reconnection and register changes. Each test extends AppTest, so hub state is
 * reset first. The ms argument sets how long the looper runs after the tap, and it is longer for
 * kinds the app only reaches after other probes.
 */
package pl.belsaro.admin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.belsaro.admin.stubs.ScooterStandIn
import pl.belsaro.admin.stubs.ScooterStandIn.Kind

/** The Bluetooth link's jobs, each started from MainActivity against the scooter stand-in. */

class LinkTest : AppTest() {
    @Test
    fun plainScooterIsFoundAndItsTelemetryRead() {
        val scooter = ScooterStandIn().apply { speedKmh = 12.0 }
        // 40 s of looper time covers the protocol search before the plain Ninebot telemetry shows.
        val screen = connected(scooter, ms = 40_000)
        screen.assertShows("protokół Ninebot (jawny)")
        screen.assertShows("80 %")
        screen.assertShows("Prędkość: 12 km/h")
        screen.assertShows("Przebieg: 1234.6 km")
        screen.assertShows("Zasięg: 23.5 km")
        // A connected scooter is monitored in the background too.
        assertEquals(ScooterWidget.A_LIVE, org.robolectric.Shadows.shadowOf(app).nextStartedService.action)
    }

    @Test
    fun encryptedScooterLogsInOnlyAfterThePowerButton() {
        val scooter = ScooterStandIn(Kind.ENCRYPTED)
        // After 8 s the encrypted kind is still waiting at the login prompt, because the button
        // has not been pressed yet.
        val screen = connected(scooter, ms = 8_000)
        screen.assertShows("NACIŚNIJ przycisk zasilania")
        screen.assertShows("Naciśnij przycisk zasilania na hulajnodze")
        scooter.pressPowerButton()
        // Login finishes within 5 s of the press, and then the same telemetry as the plain kind
        // appears.
        screen.idle(5_000)
        screen.assertShows("protokół Ninebot (szyfrowany)")
        screen.assertShows("80 %")
    }

    @Test
    fun xiaomiScooterIsReadAfterTheNinebotProbes() {
        val screen = connected(ScooterStandIn(Kind.XIAOMI, name = "MIScooter2401"), ms = 30_000)
        screen.assertShows("protokół Xiaomi")
        screen.assertShows("76 %")
    }

    @Test
    fun failedConnectionsAreExplained() {
        val silent = connected(ScooterStandIn(Kind.SILENT), ms = 30_000)
        silent.assertShows("Nie połączono: Połączenie jest, ale hulajnoga milczy")
        // The first activity is taken down before the second connected() call builds a new Screen.
        silent.controller.pause().stop().destroy()

        val other = connected(ScooterStandIn(Kind.NO_UART, name = "Opaska", address = "C0:11:22:33:44:55"))
        other.click("Raport tego telefonu")
        other.assertShows("To urządzenie to nie hulajnoga")
    }

    @Test
    fun droppedLinkComesBackByItself() {
        val scooter = ScooterStandIn()
        val screen = connected(scooter)
        // inRange is cleared before drop(), so reconnect attempts in the next 5 s fail and the
        // screen shows the out-of-range state.
        scooter.inRange = false
        scooter.drop()
        screen.idle(1_000)
        screen.assertShows("Poza zasięgiem")
        screen.idle(4_000)
        scooter.inRange = true
        screen.idle(2_000)
        screen.assertShows("protokół Ninebot (jawny)")
    }

    @Test
    fun savedScooterConnectsWithoutAScan() {
        // No Screen exists here, so the main looper is run directly through Screen.idleLooper.
        val scooter = ScooterStandIn().install(app)
        ScooterPrefs(app).apply { address = scooter.address; name = scooter.name }
        val link = ScooterLink(app)
        assertTrue(link.connectSaved())
        Screen.idleLooper(3_000)
        assertTrue(link.ready.value)
        assertEquals(80, link.battery.value)
    }

    @Test
    fun settingsDumpShowsAChangedRegister() {
        val scooter = ScooterStandIn()
        val screen = connected(scooter)
        screen.click("Raport tego telefonu")
        screen.click("Zapisz stan")
        screen.idle(2_000)
        // The register changes on the scooter side between the snapshot and the compare, so the
        // diff must show 0 becoming 5.
        scooter.registers[0x7B] = 5
        screen.click("Wykryj zmiany")
        screen.idle(2_000)
        screen.assertShows("rejestr 0x7B: 0x0000 → 0x0005")
    }
}
