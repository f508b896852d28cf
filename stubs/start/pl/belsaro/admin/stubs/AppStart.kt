// The README's start command: launches MainActivity as Android launches it, here under Robolectric,
// with the stand-ins from stubs/ running (the report server on the loopback address, one scooter
// within Bluetooth reach), waits out the splash, then prints the texts on the screen and writes a PNG
// of it (target/screen.png, or the path in -Dscreen.png).
package pl.belsaro.admin.stubs

import android.os.Looper
import androidx.activity.compose.frameNanos
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.belsaro.admin.MainActivity
import pl.belsaro.admin.ReportApi
import pl.belsaro.admin.TrackerService

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        ReportServerStandIn(System.getProperty("tocyk.password", "admin")).use { server ->
            ReportApi.server = server.url
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(*TrackerService.permissions())
            ScooterStandIn().install(app)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val looper = shadowOf(Looper.getMainLooper())
            looper.idleFor(Duration.ofMillis(MainActivity.SPLASH_MS + 100))
            activity.scene!!.render(frameNanos())
            looper.idle()
            val png = activity.scene!!.render(frameNanos()).encodeToData()!!.bytes
            val out = File(System.getProperty("screen.png", "target/screen.png")).absoluteFile
            out.writeBytes(png)
            println("== Report server stand-in: ${server.url}")
            println("== On the screen:")
            activity.scene!!.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
                .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
                .forEach { println("  $it") }
            println("== Screenshot: $out")
        }
    }
}
