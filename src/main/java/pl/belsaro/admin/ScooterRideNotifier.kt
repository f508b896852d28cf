/*
 * Posts the end-of-ride summary notification for a ScooterRide. summary checks notification
 * permission, registers its own channel and builds a tap intent to the app's launcher activity
 * when one exists. It then shows the ScooterRideRules.summary text, adding the top speed only to
 * the expanded view.
 */
package pl.belsaro.admin

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Powiadomienie „podsumowanie przejazdu" we własnym kanale — treść idzie przez
 * ScooterRideRules.summary, uzupełniona o max prędkość.
 */
object ScooterRideNotifier {
    private const val CH = "scooter_ride"
    /**
     * Fixed notification ID, so each new summary replaces the previous one instead of stacking.
     */
    private const val ID = 80

    fun summary(ctx: Context, r: ScooterRide, miles: Boolean) {
        // From Android 13 without POST_NOTIFICATIONS granted it returns silently; earlier versions
        // skip this runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CH, "Podsumowanie przejazdu", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "Dystans, czas i bateria po zakończeniu jazdy" }
        )
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
            PendingIntent.getActivity(ctx, 800, it, PendingIntent.FLAG_IMMUTABLE or
                PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val body = ScooterRideRules.summary(r, miles)
        // Skipped when maxKmh is zero or negative, so a ride without speed readings shows no top
        // speed.
        val extra = if (r.maxKmh > 0) "\nNajszybciej: ${Units.speed(r.maxKmh, miles)}" else ""
        val b = Notification.Builder(ctx, CH)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Przejazd zakończony")
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body + extra))
            .setAutoCancel(true)
        if (open != null) b.setContentIntent(open)
        // Swallows SecurityException so a denied post doesn't crash the caller.
        try { nm.notify(ID, b.build()) } catch (_: SecurityException) {}
    }
}
