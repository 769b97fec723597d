/*
 * Polls the hosted lease status every 500 ms until its state is "closed", then returns true.
 */
package chat.mural

import chat.mural.network.HostedAPIClient
import kotlinx.coroutines.delay

internal suspend fun HostedAPIClient.HostedLease.awaitClosed(): Boolean {
    while (true) {
        if (status().state == "closed") return true
        delay(500)
    }
}
