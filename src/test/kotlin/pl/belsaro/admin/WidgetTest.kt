/*
 * Checks the home-screen widget, its settings activity, ScooterWidgetService and the battery
 * notifications, with no MainActivity running. Widgets are placed through Robolectric's
 * AppWidgetManager shadow, and their views are read back by id. Button presses are followed
 * through to the service by hand, because starting a service from a PendingIntent only records the
 * intent. Scooter details come from ScooterPrefs, which savedScooter fills before the widget is
 * drawn.
 */
package pl.belsaro.admin

import android.Manifest
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import pl.belsaro.admin.stubs.ScooterStandIn

/** The home-screen widget, its settings, the background service and the notifications. */
class WidgetTest : AppTest() {
    private val manager get() = AppWidgetManager.getInstance(app)

    /**
     * Views are rebuilt on every update, so getViewFor always returns the layout from the most
     * recent update.
     */
    private fun placeWidget(): Int = shadowOf(manager).run {
        setAlwaysRecreateViewsDuringUpdate(true)
        createWidget(ScooterWidget::class.java, R.layout.widget_scooter)
    }

    private fun text(id: Int, view: Int) = shadowOf(manager).getViewFor(id)!!.findViewById<TextView>(view)!!.text.toString()
    private fun visible(id: Int, view: Int) = shadowOf(manager).getViewFor(id)!!.findViewById<View>(view)!!.visibility == View.VISIBLE
    /**
     * The layout counts as compact when the title text is smaller than 15.
     */
    private fun compact(id: Int) = shadowOf(manager).getViewFor(id)!!.findViewById<TextView>(R.id.s_title)!!.textSize < 15f

    /** Presses a widget button: its PendingIntent starts the service, which then runs its command. */
    private fun press(id: Int, view: Int) {
        // The click only records a service start, so the recorded intent is used to build the
        // service and run its command.
        shadowOf(manager).getViewFor(id)!!.findViewById<View>(view)!!.performClick()
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(ScooterWidgetService::class.java, intent).create().startCommand(0, 1)
        // Five seconds of looper time lets the command connect, write and redraw the widget.
        Screen.idleLooper(5_000)
    }

    private fun savedScooter(): ScooterStandIn {
        grantBluetooth()
        // Grants Bluetooth and saves the scooter's address and name, so the service has a scooter
        // to connect to.
        return ScooterStandIn().install(app).also { ScooterPrefs(app).apply { address = it.address; name = it.name } }
    }

    @Test
    fun widgetShowsStoredTelemetryInTheLayoutThatFits() {
        ScooterPrefs(app).apply {
            address = "D0:1A:2B:3C:4D:5E"; name = "Moja E2"; battery = 64; speed = 18.0; mileage = 1234.5
            // updatedAt is set to now, so the reading counts as recent when the widget is drawn.
            range = 20.0; updatedAt = System.currentTimeMillis()
        }
        val id = placeWidget()
        assertEquals("Moja E2", text(id, R.id.s_title))
        assertEquals("64 %", text(id, R.id.s_battery))
        // Matches 20 km of range at 18 km/h: 66.7 min, shown as 1 h 7 min.
        assertEquals("Czas jazdy: około 1 h 7 min", text(id, R.id.s_time))
        assertEquals("Przebieg\n1234.5 km", text(id, R.id.s_mileage))
        assertEquals("Zasięg\n20.0 km", text(id, R.id.s_range))
        // No link is open, so the status reports the scooter out of range along with the time of
        // the last reading.
        assertTrue(text(id, R.id.s_status).startsWith("Poza zasięgiem · ostatni odczyt"))
        assertFalse(compact(id))
        shadowOf(manager).getViewFor(id)!!.findViewById<View>(R.id.s_title)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // A minimum height of 200 gives the compact layout.
        manager.updateAppWidgetOptions(id, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 200) })
        ScooterWidget.updateAll(app)
        assertTrue(compact(id))
        manager.updateAppWidgetOptions(id, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 400) })
        // At height 400 the stored "compact" option still wins over the size.
        ScooterWidgetOptions(app, id).size = "compact"
        ScooterWidget.updateAll(app)
        assertTrue(compact(id))
    }

    @Test
    fun settingsActivityStoresLayoutAndPartsAndRedraws() {
        val id = placeWidget()
        val settings = Robolectric.buildActivity(ScooterWidgetConfigActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        // Collects the settings views level by level: each level's child views make the next
        // level, until a level is empty.
        val views = generateSequence(listOf<View>(settings.window.decorView)) { level ->
            level.flatMap { v -> if (v is android.view.ViewGroup) (0 until v.childCount).map(v::getChildAt) else emptyList() }
                .ifEmpty { null }
        }.flatten().toList()
        views.filterIsInstance<RadioButton>().first { it.text == "Kompaktowy" }.performClick()
        views.filterIsInstance<CheckBox>().first { it.text == "Zasięg" }.performClick()
        views.filterIsInstance<Button>().first { it.text == "Zapisz" }.performClick()
        assertEquals("compact", ScooterWidgetOptions(app, id).size)
        assertFalse(ScooterWidgetOptions(app, id).visible("range"))
        assertTrue(compact(id))
        assertFalse(visible(id, R.id.s_range))
        assertTrue(visible(id, R.id.s_mileage))
        // The result intent must return the same widget id the activity was opened with.
        assertEquals(id, shadowOf(settings).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun buttonsUnlockAndLockTheScooterWithTheAppClosed() {
        val scooter = savedScooter()
        val id = placeWidget()
        press(id, R.id.s_unlock)
        assertEquals(0x71 to 1, scooter.writes.last())
        assertTrue(text(id, R.id.s_status).endsWith("Odblokuj: potwierdzone ✓"))
        press(id, R.id.s_lock)
        assertEquals(0x70 to 1, scooter.writes.last())
        assertTrue(text(id, R.id.s_status).endsWith("Zablokuj: potwierdzone ✓"))
        // After both commands no link stays active.
        assertNull(ScooterHub.active)
    }

    @Test
    fun refreshStoresNewTelemetry() {
        val scooter = savedScooter().apply { battery = 55; speedKmh = 9.0 }
        val id = placeWidget()
        press(id, R.id.s_gauge)
        assertEquals(55, ScooterPrefs(app).battery)
        assertEquals(9.0, ScooterPrefs(app).speed!!, 0.01)
        assertEquals("55 %", text(id, R.id.s_battery))
        // The mileage comes from the scooter, not from anything stored before.
        assertEquals(1234.567, ScooterPrefs(app).mileage!!, 0.001)
        assertEquals(scooter.address, ScooterPrefs(app).address)
    }

    @Test
    fun monitoringKeepsReadingUntilStopped() {
        val scooter = savedScooter()
        val live = Robolectric.buildService(ScooterWidgetService::class.java,
            Intent(app, ScooterWidgetService::class.java).setAction(ScooterWidget.A_LIVE)).create().startCommand(0, 1)
        // The first 3 s connect; the speed change is then read within 2 s.
        Screen.idleLooper(3_000)
        scooter.speedKmh = 15.0
        Screen.idleLooper(2_000)
        assertEquals(15.0, ScooterPrefs(app).speed!!, 0.01)
        val ongoing = shadowOf(live.get()).lastForegroundNotification
        assertEquals("Zatrzymaj", ongoing.actions.single().title)
        // The notification's stop action is sent back to the same service instance.
        shadowOf(ongoing.actions.single().actionIntent).savedIntent.let { stop ->
            live.withIntent(stop).startCommand(0, 2)
        }
        assertFalse(ScooterHub.liveService)
        assertNull(ScooterHub.active)
        scooter.speedKmh = 5.0
        Screen.idleLooper(3_000)
        // After the stop, the later speed change is no longer stored.
        assertEquals(15.0, ScooterPrefs(app).speed!!, 0.01)
    }

    @Test
    fun batteryAlertFiresOncePerThresholdUntilTheBatteryRoseAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val nm = shadowOf(manager)
        val posted = mutableListOf<String>()
        for (pct in listOf(30, 20, 19, 10, 9, 24, 25, 20)) {
            // The list is cleared each round, so firstOrNull sees only what this reading posted.
            manager.cancelAll()
            ScooterBatteryNotifier.check(app, pct, 5.0, false)
            nm.allNotifications.firstOrNull()?.let { posted += it.extras.getString("android.title")!! }
        }
        // 19 and 9 post nothing more; after the battery rises to 24 and 25, a drop to 20 alerts
        // again.
        assertEquals(listOf("Hulajnoga: bateria 20 %", "Hulajnoga: bateria 10 %", "Hulajnoga: bateria 20 %"), posted)
    }
}
