/*
 * Draws every placed scooter home-screen widget from values stored in ScooterPrefs. Each widget
 * gets the full or compact layout, and sections are hidden according to its own
 * ScooterWidgetOptions. updateAll is the single drawing path for system callbacks and other
 * callers, and it can store a new status text first. The unlock, lock and refresh buttons send
 * actions to ScooterWidgetService through foreground-service PendingIntents. The settings button
 * opens the config activity for that widget.
 */
package pl.belsaro.admin

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews

import java.text.DateFormat
import java.util.Date

/** Tekstowy / kompaktowy widget hulajnogi, dobierany do dostępnej wysokości i ustawień. */
class ScooterWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) = updateAll(ctx)
    override fun onDisabled(ctx: Context) {
        // onDisabled runs after the last widget is removed. The service keeps running while a
        // screen is still attached to ScooterHub.
        if (!ScooterHub.screenAttached) ctx.stopService(Intent(ctx, ScooterWidgetService::class.java))
    }
    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, options: Bundle) =
        updateAll(ctx)

    companion object {
        const val A_UNLOCK = "unlock"
        const val A_LOCK = "lock"
        const val A_REFRESH = "refresh"
        const val A_LIVE = "live"
        const val A_STOP = "stop"

        // Adding 300 gives request codes 301 to 303. These do not depend on the widget id, so all
        // widgets share the same three intents.
        private fun action(ctx: Context, a: String, code: Int): PendingIntent {
            val i = Intent(ctx, ScooterWidgetService::class.java).setAction(a)
            return PendingIntent.getForegroundService(
                ctx, code + 300, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        fun updateAll(ctx: Context, status: String? = null) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, ScooterWidget::class.java))
            // When no widget is placed the method returns here, and a passed status is not saved.
            if (ids.isEmpty()) return
            val prefs = ScooterPrefs(ctx)
            status?.let { prefs.lastStatus = it }
            for (id in ids) {
                val opt = mgr.getAppWidgetOptions(id)
                // A missing, zero or negative height counts as 380. Under "auto", a reported
                // height of 250 selects compact.
                val minH = opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 380).takeIf { it > 0 } ?: 380
                val cfg = ScooterWidgetOptions(ctx, id)
                // "compact" always forces the compact layout and "large" always forces the full
                // one. Any other value falls back to the 300 height threshold.
                val compact = cfg.size == "compact" || (cfg.size != "large" && minH < 300)
                val rv = RemoteViews(ctx.packageName, if (compact) R.layout.widget_scooter_compact else R.layout.widget_scooter)

                // GONE also frees the space the view would take.
                fun show(view: Int, visible: Boolean) = rv.setViewVisibility(view, if (visible) View.VISIBLE else View.GONE)
                // The single "battery" option controls both the text row and the bar.
                show(R.id.s_battery_row, cfg.visible("battery"))
                show(R.id.s_battery_bar, cfg.visible("battery"))
                show(R.id.s_time, cfg.visible("time"))
                show(R.id.s_mileage, cfg.visible("mileage"))
                show(R.id.s_range, cfg.visible("range"))
                show(R.id.s_actions, cfg.visible("buttons"))
                show(R.id.s_ride, cfg.visible("ride"))
                // The ride text is set even when the view is hidden.
                rv.setTextViewText(R.id.s_ride, ScooterRideRules.widgetLine(ScooterRideStore(ctx).current, prefs.miles))

                // Request code id + 1000 gives each widget its own settings intent. With a shared
                // code, FLAG_UPDATE_CURRENT would overwrite the widget-id extra.
                val settings = Intent(ctx, ScooterWidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                rv.setOnClickPendingIntent(R.id.s_settings, PendingIntent.getActivity(
                    ctx, id + 1000, settings, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

                rv.setTextViewText(R.id.s_title, prefs.name ?: "Hulajnoga")
                // An updatedAt of 0 means no reading has been stored yet.
                val t = if (prefs.updatedAt > 0) DateFormat.getTimeInstance(DateFormat.MEDIUM).format(Date(prefs.updatedAt)) else "—"
                // A missing address takes priority, then a live connection. Otherwise the last
                // reading time is shown as out of range.
                rv.setTextViewText(R.id.s_status, when {
                    prefs.address == null -> "Połącz raz w aplikacji"
                    ScooterHub.active?.connected?.value == true -> "Odczyt $t · ${prefs.lastStatus}"
                    else -> "Poza zasięgiem · ostatni odczyt $t"
                })
                rv.setImageViewBitmap(R.id.s_gauge, ScooterGauge.bitmap(ctx, prefs.speed, prefs.miles, true))
                rv.setTextViewText(R.id.s_battery, ScooterBattery.percent(prefs.battery)?.let { "$it %" } ?: "—")
                // When the percent is unknown the bar shows 0 while the text shows a dash.
                rv.setProgressBar(R.id.s_battery_bar, 100, ScooterBattery.percent(prefs.battery) ?: 0, false)
                rv.setTextViewText(R.id.s_time, "Czas jazdy: " + ScooterBattery.duration(ScooterBattery.minutes(prefs.range, prefs.speed)))
                rv.setTextViewText(R.id.s_mileage, "Przebieg\n" + (prefs.mileage?.let { Units.dist(it, prefs.miles) } ?: "—"))
                rv.setTextViewText(R.id.s_range, "Zasięg\n" + (prefs.range?.let { Units.dist(it, prefs.miles) } ?: "—"))
                rv.setOnClickPendingIntent(R.id.s_unlock, action(ctx, A_UNLOCK, 1))
                rv.setOnClickPendingIntent(R.id.s_lock, action(ctx, A_LOCK, 2))
                rv.setOnClickPendingIntent(R.id.s_gauge, action(ctx, A_REFRESH, 3))
                rv.setOnClickPendingIntent(R.id.s_title, StatusWidget.open(ctx, 0, "tab0"))
                // updateAppWidget replaces the whole view, so every value and click handler is set
                // again on each pass.
                mgr.updateAppWidget(id, rv)
            }
        }
    }
}
