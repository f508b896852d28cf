/*
 * Suspends the calling coroutine until the deferred reply is completed, then returns it.
 */
package pl.belsaro.admin

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitAskReply(deferred: CompletableDeferred<NinebotFrame.Reply>): NinebotFrame.Reply =
    deferred.await()
