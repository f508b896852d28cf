package pl.belsaro.admin

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.activity.compose.frameNanos
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Drives MainActivity as a user would: what its screen shows, and clicks and typing on it. */
class Screen {
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    /** Lets Android's main looper (and so the app's coroutines and Robolectric's clock) run for [ms]. */
    fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        render()
        shadowOf(Looper.getMainLooper()).idle()
        render()
    }

    fun render() = activity.scene!!.render(frameNanos())

    /** The user answers Android's permission dialog, granting or denying all that it asks. */
    fun answerPermissions(grant: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("no permission dialog is open")
        val names = request.intent.getStringArrayExtra(NAMES)!!
        if (grant) shadowOf(app).grantPermissions(*names)
        val results = IntArray(names.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(NAMES, names).putExtra(RESULTS, results))
        idle()
    }

    companion object {
        private const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        private const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

        fun idleLooper(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Waits on the real clock (for work off the main thread), idling the main looper meanwhile. */
    fun waitFor(what: String, timeoutMs: Long = 20_000, step: Long = 100, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen: ${texts()}" }
            Thread.sleep(20)
            idle(step)
        }
    }

    fun nodes(): List<SemanticsNode> = activity.scene!!.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }

    private fun SemanticsNode.strings(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .map(AnnotatedString::text) + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.strings() }

    fun shows(text: String) = texts().any { it.contains(text) }

    fun assertShows(vararg wanted: String) = wanted.forEach { org.junit.Assert.assertTrue("\"$it\" not in ${texts()}", shows(it)) }

    private fun find(text: String) = nodes().lastOrNull { n -> n.strings().any { it.contains(text) } && SemanticsActions.OnClick in n.config }
        ?: error("nothing clickable shows \"$text\"; screen: ${texts()}")

    fun click(text: String, settle: Boolean = true) {
        find(text).config[SemanticsActions.OnClick].action!!.invoke()
        if (settle) idle()
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        val field = nodes().first { n -> n.strings().any { it.contains(label) } && SemanticsActions.SetText in n.config }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}

val app: android.app.Application get() = org.robolectric.RuntimeEnvironment.getApplication()

fun grantBluetooth() = shadowOf(app).grantPermissions(*TrackerService.permissions())

/** Starts the app, waits out the splash, scans and taps [scooter]; then idles [ms] for its protocol search. */
fun connected(scooter: pl.belsaro.admin.stubs.ScooterStandIn, ms: Long = 3_000): Screen {
    grantBluetooth()
    scooter.install(app)
    val screen = Screen()
    screen.idle(5_100)
    screen.click("Szukaj hulajnogi")
    scooter.advertise(app)
    screen.idle()
    screen.click(scooter.address)
    screen.idle(ms)
    return screen
}

fun lastToast(): String? = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()

/** Each test starts as a fresh app process would: nothing connected, no screen, no monitoring. */
@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner::class)
abstract class AppTest {
    @org.junit.Before
    fun freshProcess() {
        ScooterHub.active = null
        ScooterHub.screenAttached = false
        ScooterHub.liveService = false
    }
}
