package pl.belsaro.admin

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** Otwieranie aplikacji z widżetu. */
object StatusWidget {
    /** PendingIntent, który otwiera MainActivity z zakładką [tab]. */
    fun open(ctx: Context, code: Int, tab: String): PendingIntent =
        PendingIntent.getActivity(
            ctx, code,
            Intent(ctx, MainActivity::class.java).putExtra("tab", tab).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
}
