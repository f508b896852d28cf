/*
 * Passes the stored ride list and the link's current ride to RideHistory, and wires the clear
 * action to the ride store.
 */
package pl.belsaro.admin

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Dziennik przejazdów z opcją wyczyszczenia historii. */
@Suppress("FunctionName")
@Composable
internal fun LazyItemScope.RideHistoryItem(
    history: List<ScooterRide>,
    link: ScooterLink,
    miles: Boolean,
    ctx: Context
) {
    val ride = link.ride.value
    RideHistory(history, ride, miles, {
        ScooterRideStore(ctx).clearHistory()
        // After clearing, the version counter goes up by one, for example from 3 to 4, so readers
        // of that counter see a changed value.
        link.historyVersion.value = link.historyVersion.value + 1
    })
}
