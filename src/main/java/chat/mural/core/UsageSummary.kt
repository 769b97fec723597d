/*
 * Totals voice seconds and search calls across session records into one summary for display.
 */
package chat.mural.core

/** Pure aggregation of session records. */
data class UsageSummary(val voiceTime: String, val searchCalls: Int) {
    companion object {
        fun of(sessions: List<SessionRecord>): UsageSummary {
            val total = sessions.sumOf { it.voiceSeconds }
            // Whole minutes and leftover seconds: a total of 125 gives "2 min 5 s", and no
            // sessions give "0 min 0 s".
            val time = "${(total / 60).toInt()} min ${total.toInt() % 60} s"
            return UsageSummary(time, sessions.sumOf { it.searchCalls })
        }
    }
}
