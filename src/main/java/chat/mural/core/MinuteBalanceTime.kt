/*
 * Rounds milliseconds up to whole seconds and checks for positive time.
 */
package chat.mural.core

object MinuteBalanceTime {
    fun roundedSeconds(milliseconds: Long): Long {
        val clipped = milliseconds.coerceAtLeast(0L)
        // 1001 ms gives 2; negatives give 0.
        return clipped / 1_000L + if (clipped % 1_000L == 0L) 0L else 1L
    }

    fun isEligible(milliseconds: Long): Boolean = milliseconds > 0L
}
