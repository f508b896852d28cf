package pl.belsaro.admin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

object ScooterBatteryNotifier {
    private const val CH = "scooter_battery"
    /**
     * The ID is fixed, so a later threshold replaces the earlier notification instead of stacking.
     */
    private const val ID = 79

    /**
     * Powiadomienie systemowe, gdy bateria hulajnogi spadnie do 20 % lub 10 %. Jedno na próg, dopóki bateria
     * nie wzrośnie do progu + [ScooterBatteryAlert.REARM_MARGIN]. Stan odpalonych progów jest zapisywany po
     * każdym sprawdzeniu, niezależnie od powiadomienia. Kanał o priorytecie HIGH z wibracją.
     */
    fun check(ctx: Context, percent: Int?, rangeKm: Double?, miles: Boolean) {
        val store = ScooterRideStore(ctx)
        val fired = store.batteryFired
        val r = ScooterBatteryAlert.check(percent, fired)
        // State is saved before the permission and manager checks. A threshold reached while
        // notifications are blocked stays latched and is not shown later.
        if (r.fired != fired) store.batteryFired = r.fired          // re-arm/latch po KAŻDYM sprawdzeniu (nie tylko przy notify)
        val threshold = r.notifyAt ?: return                        // nic do pokazania
        val p = ScooterBattery.percent(percent) ?: return           // notifyAt != null oznacza, że odczyt był
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Creating an existing channel again is allowed on every call, but it does not change the
        // importance or vibration once the channel exists.
        nm.createNotificationChannel(NotificationChannel(CH, "Bateria hulajnogi", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Ostrzeżenie przy 20 % i 10 % baterii"; enableVibration(true) })
        // Without a launch intent the notification has no tap action.
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        val pi = open?.let { PendingIntent.getActivity(ctx, 790, it,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) }
        val n = Notification.Builder(ctx, CH)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(ScooterBatteryAlert.title(p))          // title korzysta z TEGO samego p co warunek progu
            .setContentText(ScooterBatteryAlert.text(threshold, rangeKm, miles))
            .setAutoCancel(true)
            .apply { if (pi != null) setContentIntent(pi) }
            .build()
        // A rejected post is dropped silently, and the threshold is already stored as fired.
        try { nm.notify(ID, n) } catch (_: SecurityException) {}
    }
}
