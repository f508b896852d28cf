/*
 * Checks the contact form, the queued scooter report, the admin panel and app updates against a
 * ReportServerStandIn on a local port. start() points ReportApi.server at that server, and the
 * @After method closes it. The app's network work runs off the main thread, so tests wait with
 * Screen.waitFor, which checks the real clock while idling the looper, instead of a fixed idle.
 */
package pl.belsaro.admin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pl.belsaro.admin.stubs.ReportServerStandIn
import pl.belsaro.admin.stubs.ScooterStandIn

/** Reports, contact, admin panel and updates, from MainActivity against the server stand-in. */
class ServerTest : AppTest() {
    private var server: ReportServerStandIn? = null

    /**
     * With port 0 the system picks a free port; the first argument is the text the admin tests
     * type to log in.
     */
    private fun start(port: Int = 0) = ReportServerStandIn("tajne", port, buildMs = 200).also {
        server = it
        ReportApi.server = it.url
    }

    @After
    fun stop() { server?.close() }

    /**
     * The archive holds a single gradle file and is used both as the upload and as the published
     * build.
     */
    private fun zip(): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry("app/build.gradle")); it.write("android {}".toByteArray()) }
    }.toByteArray()

    /**
     * 5.1 s of idling passes the 5 s splash.
     */
    private fun started(): Screen = Screen().apply { idle(5_100) }

    @Test
    fun contactMessageReachesTheServerAndAShortOneIsRefused() {
        val server = start()
        val screen = started()
        screen.click("Kontakt")
        screen.type("Opis błędu", "abcd")
        screen.click("Wyślij")
        // Four characters are refused, because the form needs at least five.
        screen.assertShows("Opisz błąd (co najmniej 5 znaków).")
        screen.type("Twoje imię", "Ola")
        screen.type("Opis błędu", "Hamulec piszczy")
        screen.click("Wyślij")
        // Both conditions are awaited, because the toast appears only after the server has stored
        // the message.
        screen.waitFor("the message") { server.messages.isNotEmpty() && lastToast() != null }
        assertEquals("Hamulec piszczy", server.messages.single()["message"])
        assertEquals("Ola", server.messages.single()["name"])
        assertEquals("Zgłoszenie wysłane. Dziękujemy!", lastToast())
    }

    @Test
    fun scooterReportIsSentLaterWhenTheServerWasAway() {
        // A free port is taken and then released, so nothing listens there and the first report
        // cannot be delivered.
        val port = ServerSocket(0).use { it.localPort }
        ReportApi.server = "http://127.0.0.1:$port/api"
        val scooter = ScooterStandIn()
        connected(scooter).controller.pause().stop().destroy()
        Thread.sleep(500)
        // The server comes up on that port only after the first activity is destroyed and half a
        // second of real time has passed.
        val server = start(port)
        val screen = Screen()
        // A new Screen must send the queued report on its own, with no further clicks.
        screen.waitFor("the queued report") { server.scooterReports.isNotEmpty() }
        val report = server.scooterReports.first()
        assertEquals(scooter.address, report["address"])
        assertTrue(report["message"]!!.contains("Protokół: "))
    }

    @Test
    fun adminPanelLogsInListsGroupsAndDeletes() {
        val server = start()
        runBlocking {
            ReportApi.send("Ola", "E2 Pro", "telefon", "Nie łączy się")
            ReportApi.sendScooter(ScooterReportFields.create("s1", "NBScooter E2 Pro", "D0:1A:2B:3C:4D:5E", "Stan: A\nszczegóły"))
            // The second address differs only in letter case, yet both reports must appear as one
            // group with count 2.
            ReportApi.sendScooter(ScooterReportFields.create("s2", "NBScooter E2 Pro", "d0:1a:2b:3c:4d:5e", "Stan: B"))
        }
        val screen = started()
        screen.click("Admin")
        screen.type("Hasło administratora", "zle")
        screen.click("Zaloguj")
        screen.waitFor("the refusal") { screen.shows("Złe hasło") }
        screen.type("Hasło administratora", "tajne")
        screen.click("Zaloguj")
        screen.waitFor("the scooter reports") { screen.shows("D0:1A:2B:3C:4D:5E · NBScooter E2 Pro (2)") }
        // A report's details are hidden until its first line is clicked.
        assertFalse(screen.shows("szczegóły"))
        screen.click("Stan: A")
        screen.assertShows("Stan: A\nszczegóły")
        screen.click("Zgłoszenia")
        screen.assertShows("Ola · E2 Pro", "Nie łączy się")
        screen.click("Usuń")
        screen.waitFor("the deletion") { server.messages.isEmpty() && !screen.shows("Nie łączy się") }
    }

    @Test
    fun uploadedZipIsBuiltAndPublished() {
        val server = start()
        val screen = started()
        screen.click("Admin")
        screen.type("Hasło administratora", "tajne")
        screen.click("Zaloguj")
        screen.waitFor("the panel") { screen.shows("Aplikacja") }
        screen.click("Aplikacja")
        // Before the upload the server reports version 1.9 (8), and the build must raise it to
        // 1.10 (9).
        screen.waitFor("the published version") { screen.shows("Opublikowana wersja: 1.9 (8)") }
        screen.type("Co nowego?", "Nowy licznik")
        screen.click("Wybierz ZIP i opublikuj")
        // The file picker is answered by hand with a content URI whose stream is the zip.
        val pick = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val uri = Uri.parse("content://downloads/projekt.zip")
        shadowOf(app.contentResolver).registerInputStream(uri, zip().inputStream())
        shadowOf(screen.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The build is given up to two minutes, checked every 2 s of looper time.
        screen.waitFor("the build", timeoutMs = 120_000, step = 2_000) { screen.shows("Opublikowana wersja: 1.10 (9)") }
        assertEquals("Nowy licznik", server.published.notes)
    }

    @Test
    fun newerVersionOnlyIsOfferedThenDownloadedAndInstalled() {
        val server = start()
        val old = started()
        old.idle(2_000)
        Thread.sleep(300)
        old.idle()
        // With nothing newer published, no update dialog appears.
        assertFalse(old.shows("Nowa wersja ToCyk"))
        old.controller.pause().stop().destroy()

        server.publish("Szybsze łączenie", zip())
        val screen = Screen()
        screen.idle(5_900)
        // 5.9 s after a fresh start the dialog is still absent; it only appears later, once the
        // check has run.
        assertFalse(screen.shows("Nowa wersja ToCyk"))
        screen.waitFor("the update dialog") { screen.shows("Nowa wersja ToCyk 1.10") }
        screen.assertShows("Szybsze łączenie")
        screen.click("Aktualizuj")
        // The start's notification permission request is also among the started activities.
        screen.waitFor("the installer") { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer is given a content URI for the APK named after build 9.
        assertEquals("content://pl.belsaro.tocyk.update/updates/tocyk-9.apk", install.data.toString())
        // The file saved in the cache must match the published bytes exactly.
        assertTrue(app.cacheDir.resolve("updates/tocyk-9.apk").readBytes().contentEquals(server.published.file))
    }
}
