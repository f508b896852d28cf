/*
 * Keeps one widget's layout size and section visibility in a shared preferences file. Keys are
 * prefixed with the widget id, for example "7_size" or "7_battery". The defaults are "auto" and
 * visible.
 */
package pl.belsaro.admin

import android.content.Context
import android.content.SharedPreferences

class ScooterWidgetOptions(ctx: Context, private val id: Int) {
    private val prefs: SharedPreferences = ctx.getSharedPreferences("scooter_widgets", Context.MODE_PRIVATE)
    var size: String
        get() = prefs.getString("${id}_size", "auto") ?: "auto"
        set(v) = prefs.edit().putString("${id}_size", v).apply()
    fun visible(k: String) = prefs.getBoolean("${id}_$k", true)
    fun setVisible(k: String, v: Boolean) = prefs.edit().putBoolean("${id}_$k", v).apply()
}
