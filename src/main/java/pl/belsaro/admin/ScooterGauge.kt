/*
 * Draws a speed gauge onto a new ARGB bitmap: a track arc, an accent arc sized by speed, nine
 * ticks, the speed text, its unit, and end labels. Colors come from the context's resources, and
 * the speed string comes from ScooterLiveRules.displaySpeed. Compact mode makes the bitmap smaller
 * and shifts the canvas left by 120, so the same drawing coordinates stay centered.
 */
package pl.belsaro.admin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.cos
import kotlin.math.sin

/** Renders the live speed gauge as a bitmap. */
object ScooterGauge {
    const val MAX_KMH = 20.0

    fun bitmap(
        ctx: Context,
        speedKmh: Double?,
        miles: Boolean,
        compactBounds: Boolean = false,
    ): Bitmap {
        val width = if (compactBounds) 480 else 720
        val height = if (compactBounds) 304 else 360
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        if (compactBounds) canvas.translate(-120f, 0f)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val accent = ctx.getColor(R.color.scooter_accent)
        val track = ctx.getColor(R.color.scooter_track)
        val text = ctx.getColor(R.color.scooter_text)
        val muted = ctx.getColor(R.color.scooter_muted)

        p.style = Paint.Style.STROKE
        p.strokeWidth = 18f
        p.strokeCap = Paint.Cap.ROUND
        // Rect centered at (360,247) with radius 215, and the ticks below use the same center; a
        // 180° start with a 180° sweep draws the upper half-circle.
        val rect = RectF(145f, 32f, 575f, 462f)
        p.color = track
        canvas.drawArc(rect, 180f, 180f, false, p)

        // Null, NaN, infinite or negative speed becomes null, so the arc sweeps zero.
        val valid = speedKmh?.takeIf { it.isFinite() && it >= 0.0 }
        p.color = accent
        // Sweep is speed/20 of 180°: 10 km/h gives 90°, and values over 20 clamp to 180°.
        canvas.drawArc(
            rect,
            180f,
            ((valid ?: 0.0) / MAX_KMH * 180).coerceIn(0.0, 180.0).toFloat(),
            false,
            p,
        )

        p.strokeWidth = 3f
        // Nine ticks, 22.5° apart, from left (π) to right (2π), inside the arc.
        for (i in 0..8) {
            val angle = Math.PI + i * Math.PI / 8
            p.color = muted
            canvas.drawLine(
                (360 + 183 * cos(angle)).toFloat(),
                (247 + 183 * sin(angle)).toFloat(),
                (360 + 193 * cos(angle)).toFloat(),
                (247 + 193 * sin(angle)).toFloat(),
                p,
            )
        }

        p.style = Paint.Style.FILL
        p.textAlign = Paint.Align.CENTER
        p.color = text
        p.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        p.textSize = 100f
        canvas.drawText(
            ScooterLiveRules.displaySpeed(valid, miles),
            360f,
            215f,
            p,
        )
        p.textSize = 30f
        p.color = muted
        canvas.drawText(if (miles) "mph" else "km/h", 360f, 263f, p)
        p.textSize = 24f
        canvas.drawText("0", 140f, 286f, p)
        // 12 mph is roughly the 20 km/h maximum.
        canvas.drawText(if (miles) "12" else "20", 580f, 286f, p)
        return bitmap
    }
}
