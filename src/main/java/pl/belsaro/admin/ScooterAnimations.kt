/*
 * Draws a 112 dp status graphic for a scooter Bluetooth connection, with an icon and two captions
 * below it. While not connected it shows a rotating arc, and once connected it shows a fading,
 * expanding ring and a pulsing icon. One progress value between 0 and 1 drives the arc angle, the
 * ring's radius and alpha, and the icon scale. When the system animator scale is zero, that value
 * is fixed at 0.4, so the frame stays still.
 */
package pl.belsaro.admin

import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BluetoothSearching
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun scooterMotionEnabled(): Boolean {
    val context = LocalContext.current
    // The result is cached per context, so a change to the setting during composition is not seen
    // until the context changes; an unset value defaults to 1, and any positive scale counts as
    // enabled.
    return remember(context) {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f
        ) > 0f
    }
}

@Composable
fun ScooterBluetoothAnimation(connected: Boolean = false) {
    val motionEnabled = scooterMotionEnabled()
    // The transition exists only when motion is enabled; progress climbs linearly from 0 to 1 over
    // 1800 ms and then jumps back to 0.
    val progress = if (motionEnabled) {
        rememberInfiniteTransition(label = "Bluetooth").animateFloat(
            0f,
            1f,
            infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Restart),
            label = "Skanowanie"
        ).value
    } else {
        // This fixed value gives an arc start of 144°, a ring at 0.79 of the radius with alpha
        // 0.6, and an icon scale of 1.032.
        0.4f
    }
    val primary = MaterialTheme.colorScheme.primary
    val outline = MaterialTheme.colorScheme.outlineVariant
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(Modifier.size(112.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                // Using 0.44 of the smaller side keeps the stroke inside the canvas; a 112 dp box
                // gives a radius of about 49 dp.
                val radius = size.minDimension * 0.44f
                drawCircle(outline, radius, style = Stroke(3.dp.toPx()))
                if (connected) {
                    // The ring grows from 65% to 100% of the radius while fading out; at progress
                    // 0.5 it sits at 82.5% with alpha 0.5.
                    drawCircle(
                        primary.copy(alpha = 1f - progress),
                        radius * (0.65f + 0.35f * progress),
                        style = Stroke(3.dp.toPx())
                    )
                } else {
                    // An open 85° arc whose start angle makes one full turn per cycle; the offset
                    // and size place its bounding square on the circle drawn above.
                    drawArc(
                        primary,
                        progress * 360f,
                        85f,
                        false,
                        Offset(size.width / 2f - radius, size.height / 2f - radius),
                        Size(radius * 2f, radius * 2f),
                        style = Stroke(4.dp.toPx(), cap = StrokeCap.Round)
                    )
                }
            }
            // The icon has no content description, and it scales by up to 8% only when connected.
            Icon(
                if (connected) Icons.Filled.PowerSettingsNew else Icons.Filled.BluetoothSearching,
                null,
                Modifier
                    .size(44.dp)
                    .scale(if (connected) 1f + progress * 0.08f else 1f),
                tint = primary
            )
        }
        // Both captions switch on the same flag as the graphic.
        Text(
            if (connected) "Naciśnij przycisk zasilania na hulajnodze"
            else "Szukam hulajnogi przez Bluetooth",
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            if (connected) "Czekam na potwierdzenie parowania" else "Urządzenia w pobliżu",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
