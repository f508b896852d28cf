/*
 * Drives MainActivity through Screen to check the main screen's user flows: scan permission and
 * result order, lock confirmation, mode, light, cruise and unit changes, ride recording and
 * history, disconnecting, and the model list. Most tests start from connected(), which passes the
 * splash and taps the scooter, and then read the scooter's writes and registers to confirm that
 * each click reached it. The toasts and notifications that report each result are checked too.
 */
package pl.belsaro.admin

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pl.belsaro.admin.stubs.ScooterStandIn

/** The main screen's jobs, started from MainActivity against the scooter stand-in. */
class ScreenTest : AppTest() {
    @Test
    fun scanAsksForPermissionsThenListsTheBestMatchFirst() {
        // The other device has the stronger signal (−40 against −80) but must still be listed
        // after the scooter.
        val other = ScooterStandIn(ScooterStandIn.Kind.NO_UART, name = "Opaska", address = "C0:11:22:33:44:55", rssi = -40).install(app)
        val scooter = ScooterStandIn(rssi = -80).install(app)
        val screen = Screen()
        screen.idle(5_100)
        // The notification request from startup is answered first, so the Bluetooth request
        // becomes the next dialog.
        screen.answerPermissions(grant = false) // notifications
        screen.click("Szukaj hulajnogi")
        val asked = shadowOf(screen.activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(android.Manifest.permission.BLUETOOTH_SCAN))
        screen.answerPermissions(grant = true)
        screen.assertShows("Zatrzymaj szukanie", "Szukam hulajnogi przez Bluetooth")
        other.advertise(app)
        scooter.advertise(app)
        screen.idle()
        val texts = screen.texts()
        // The scooter's address must be present and come before the other device's address.
        assertTrue(texts.toString(), texts.indexOf(scooter.address) in 0 until texts.indexOf(other.address))
        screen.idle(1_000)
        // The card is found by a node whose only text is the address; one second of idling lets
        // its drawing settle first.
        val card = screen.nodes().first { it.config.getOrNull(SemanticsProperties.Text)?.single()?.text == scooter.address }.boundsInRoot
        val picture = org.jetbrains.skia.Bitmap.makeFromImage(screen.render())
        // The pixel checked is 6 px inside the card's left edge, at its vertical centre.
        assertEquals("the best match's card is drawn", 0xFF2A3A12.toInt(), picture.getColor(card.left.toInt() + 6, card.center.y.toInt()))
    }

    @Test
    fun lockAsksFirstAndCommandsShowTheirResults() {
        val scooter = ScooterStandIn()
        val screen = connected(scooter)
        screen.click("Odblokuj")
        screen.idle(1_000)
        assertEquals("Odblokuj: potwierdzone ✓", lastToast())
        // The first Zablokuj only opens a confirmation, so at this point only the earlier unlock
        // write exists.
        screen.click("Zablokuj")
        screen.assertShows("Zablokować hulajnogę?")
        assertEquals(listOf(0x71 to 1), scooter.writes)
        // This click hits the dialog's button, which is the last clickable match, and only then is
        // the lock write sent.
        screen.click("Zablokuj")
        screen.idle(1_000)
        assertEquals("Zablokuj: potwierdzone ✓", lastToast())
        assertEquals(0x70 to 1, scooter.writes.last())
    }

    @Test
    fun modeLightCruiseAndUnitsChangeOnTheScooter() {
        val scooter = ScooterStandIn().apply { speedKmh = 16.1 }
        val screen = connected(scooter)
        screen.click("Eco")
        screen.idle(5_000)
        // The mode register receives the same sequence that NinebotFrame.modePath(1, 3) returns.
        assertEquals(listOf(2, 0, 3), scooter.writes.filter { it.first == 0x75 }.map { it.second })
        assertEquals("Tryb Eco: potwierdzone odczytem ✓ (3 kroki)", lastToast())
        screen.click("Światło")
        screen.click("Tempomat")
        screen.idle(3_000)
        assertEquals(1, scooter.registers[0x7A])
        assertEquals(1, scooter.registers[0x7C])
        assertTrue(ScooterPrefs(app).light && ScooterPrefs(app).cruise)
        screen.click("Mile na wyświetlaczu")
        screen.idle(3_000)
        assertEquals(0x10, scooter.registers[0x7D])
        assertTrue(ScooterPrefs(app).miles)
        // 16.1 km/h / 1.609344 = 10.0, so the speed now shows in mph.
        screen.assertShows("Prędkość: 10 mph")
    }

    @Test
    fun rideIsCountedSavedShownInHistoryAndCleared() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val scooter = ScooterStandIn().apply { speedKmh = 20.0 }
        val screen = connected(scooter)
        // 14 steps of 5 s each add 0.025 km of mileage per step at 20 km/h, enough to record a
        // ride.
        repeat(14) {
            scooter.mileageKm += 0.025
            screen.idle(5_000)
        }
        screen.assertShows("Ten przejazd", "Zakończ teraz")
        screen.click("Zakończ teraz")
        assertEquals("Przejazd zapisany w historii", lastToast())
        // The ride summary is read from the notification posted with id 80.
        val summary = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification(80)
        assertEquals("Przejazd zakończony", summary.extras.getString("android.title"))
        assertTrue(summary.extras.getString("android.text")!!.startsWith("0.3 km"))
        screen.click("Historia przejazdów")
        screen.assertShows("Kilometry w tym tygodniu", "Ten tydzień", "0.3 km · 1×")
        screen.click("Usuń całą historię")
        // The first click opens the delete confirmation and the second confirms it.
        screen.click("Usuń")
        screen.assertShows("Brak zapisanych przejazdów")
    }

    @Test
    fun disconnectReturnsToScanning() {
        val screen = connected(ScooterStandIn())
        screen.click("Rozłącz")
        screen.assertShows("Szukaj hulajnogi")
    }

    @Test
    fun supportedModelsAreListed() {
        val screen = Screen()
        screen.idle(5_100)
        screen.click("Obsługiwane modele")
        screen.assertShows("• Segway E2 Pro", "🔥", "• Ninebot F20")
    }
}
