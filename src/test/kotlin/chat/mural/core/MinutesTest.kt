package chat.mural.core

import chat.mural.network.HostedFailure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of hosted minutes, helper retries, continuing a talk and store offers. */
class MinutesTest {
    private fun balance(balance: Long = 60_000, reserved: Long = 0, available: Long = balance - reserved, paid: PaidConversationBalance? = null, presentation: MuralMinutesPresentation? = null) =
        MinuteBalance("milliseconds", "connected-conversation-time", balance, reserved, available, paid, presentation)

    @Test fun balanceInvariantsReadinessAndStart() {
        val paid = PaidConversationBalance(true, "1500", 90_000)
        val shown = MuralMinutesPresentation(0, true, true, 90_000, "ready")
        listOf(
            { MinuteBalance("seconds", "connected-conversation-time", 0, 0, 0) }, { balance(1L shl 53) }, { balance(10, 11) }, { balance(10, 2, 9) },
            { balance(0, paid = paid, presentation = shown.copy(freeAvailableMilliseconds = 1)) },
            { balance(0, paid = paid.copy(availableNanoUSD = "0"), presentation = shown) },
            { balance(0, paid = paid, presentation = shown.copy(paidEstimatedMilliseconds = 1)) },
            { balance(0, presentation = shown.copy(hasPurchasedRemainder = false)) },
            { balance(0, paid = paid, presentation = shown.copy(paidSupported = false)) },
        ).forEach { build -> assertTrue(runCatching(build).exceptionOrNull() is IllegalArgumentException) }
        assertEquals(40_000L, balance(60_000, 20_000, paid = paid).readinessMilliseconds)
        assertEquals(90_000L, balance(5_000, 5_000, paid = paid).readinessMilliseconds)
        assertEquals(0L, balance(0, paid = paid.copy(available = false)).readinessMilliseconds)
        assertTrue(balance(0, paid = paid).canStartConversation)
        assertFalse(balance(60_000, presentation = shown.copy(freeAvailableMilliseconds = 60_000, availabilityReason = "blocked"), paid = paid).canStartConversation)
        assertTrue(balance(0, paid = paid, presentation = shown).canStartConversation)
        assertFalse(balance(0).canStartConversation)
    }

    @Test fun onlyConfirmedRefusalsRetry() {
        fun retry(status: Int, code: String, retryable: Boolean?, after: Long? = null) =
            HostedFailure.Http(status, code, retryable, after).let { HostedHelperRetry.canRetryAtBoundary(it) to HostedHelperRetry.automaticDelay(it) }
        assertEquals(true to null, retry(409, "helper_session_window_closed", null, 2_000))
        assertEquals(false to null, retry(409, "helper_session_funding_unavailable", false))
        assertEquals(false to null, retry(409, "helper_session_limit", true, 2_000))
        assertEquals(false to null, retry(500, "helper_budget_exhausted", true, 2_000))
        assertEquals(true to 1_000L, retry(429, "helper_session_limit", true, 1_000))
        assertEquals(true to 60_000L, retry(429, "helper_session_limit", true, 60_000))
        listOf(null to 2_000L, true to 999L, true to 90_000L, true to null).forEach { (retryable, after) ->
            assertEquals(true to null, retry(429, "helper_session_limit", retryable, after))
        }
        assertEquals(true to null, retry(429, "helper_concurrency_limit", true, 2_000))
        assertFalse(HostedHelperRetry.canRetryAtBoundary(HostedFailure.Unconfirmed))
    }

    @Test fun onlyTimeLimitedTalksOfTheAccountContinue() {
        fun talk(reason: String? = "Time limit", language: String = "es", ended: Double? = 1.0) =
            SessionRecord(id = "s", languageID = language, endedAt = ended, endReason = reason)
        val checkpoint = ConversationContinuationCheckpoint("s", "acc")
        assertEquals("s", checkpoint.recover(listOf(talk("Reserved conversation time ended")), "acc", "es")?.id)
        listOf(talk("Ended"), talk(null), talk(language = "fr"), talk(ended = null)).forEach { assertNull(checkpoint.recover(listOf(it), "acc", "es")) }
        assertNull(checkpoint.recover(listOf(talk()), "other", "es"))
        assertNull(ConversationContinuationCheckpoint("t", "acc").recover(listOf(talk()), "acc", "es"))
    }

    @Test fun storeOffersMatchTheListedPackExactly() {
        val pack = MinuteProduct("minutes.60", "usd", 499, 60)
        assertEquals(500_000_000L, MinuteProduct("minutes.60", "JPY", 500, 60).expectedMicros())
        val offer = MinuteStoreOffer("0f8fad5b-d9cb-469f-a165-70867728950e", "minutes.60", "USD", 4_990_000, "$4.99")
        assertTrue(offer.matches(pack))
        listOf(pack.copy(providerProduct = "minutes.120"), pack.copy(currency = "eur"), pack.copy(unitAmount = 599)).forEach { assertFalse(offer.matches(it)) }
    }
}
