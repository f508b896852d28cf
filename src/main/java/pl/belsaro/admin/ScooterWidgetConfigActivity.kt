/*
 * Configuration screen for one widget instance, built in code rather than from a layout. It shows
 * a radio choice of layout size and one checkbox per section, filled from ScooterWidgetOptions.
 * Saving writes the choices back, redraws all widgets and returns RESULT_OK with the widget id.
 */
package pl.belsaro.admin

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

class ScooterWidgetConfigActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setting a cancelled result first means that leaving without saving reports cancellation
        // to the widget host.
        setResult(RESULT_CANCELED)
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return }
        val options = ScooterWidgetOptions(this, id)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 24, 32, 24) }
        fun label(t: String) = TextView(this).apply { text = t; textSize = 22f }.also { root.addView(it) }
        label("Układ widżetu hulajnogi")
        // Indexes line up with the radio labels, so index 1 means "compact".
        val sizes = listOf("auto", "compact", "large")
        val group = RadioGroup(this).apply {
            listOf("Dopasuj do miejsca", "Kompaktowy", "Duży licznik").forEachIndexed { i, n ->
                addView(RadioButton(this@ScooterWidgetConfigActivity).apply { this.id = i + 1; text = n; isChecked = options.size == sizes[i] })
            }
        }
        root.addView(group)
        // Each checkbox is paired with its option key so that saving can write it back.
        val checks = listOf("battery" to "Bateria", "time" to "Czas jazdy", "mileage" to "Przebieg", "range" to "Zasięg", "ride" to "Bieżący przejazd", "buttons" to "Zablokuj / Odblokuj").map { (key, name) ->
            CheckBox(this@ScooterWidgetConfigActivity).apply { text = name; isChecked = options.visible(key); root.addView(this) } to key
        }
        root.addView(Button(this).apply { text = "Zapisz"; setOnClickListener {
            // With nothing checked the id is -1, which gives i = -2, and getOrElse falls back to
            // "auto".
            val i = group.checkedRadioButtonId - 1
            options.size = sizes.getOrElse(i) { "auto" }
            checks.forEach { (v, k) -> options.setVisible(k, v.isChecked) }
            // Widgets are redrawn before finishing so the new options show at once.
            ScooterWidget.updateAll(this@ScooterWidgetConfigActivity)
            setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)); finish()
        } })
        setContentView(ScrollView(this).apply { addView(root) })
    }
}
