/*
 * Renders the scooter's current ride card. Its finish action closes the ride and shows a short
 * toast saying whether the ride was saved.
 */
package pl.belsaro.admin

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

internal class ScooterRideItem(private val link: ScooterLink, private val miles: Boolean,
                              private val ctx: Context)
    : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) {
        val ride by link.ride
        val onFinish = remember(link, ctx) {
            {
                // A null result from finishRide means nothing was stored, and the toast then
                // reports the ride as too short.
                val saved = link.finishRide() != null
                Toast.makeText(ctx, if (saved) "Przejazd zapisany w historii" else
                    "Przejazd był za krótki, nie zapisano", Toast.LENGTH_SHORT).show()
                Unit
            }
        }
        RideCard(ride, miles, onFinish)
    }
}
