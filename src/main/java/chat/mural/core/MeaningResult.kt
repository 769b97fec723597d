/*
 * Holds generated text plus input and output token counts, defaulting to zero.
 */
package chat.mural.core

data class MeaningResult(
    val text: String,
    val inputTokens: Int = 0,
    val outputTokens: Int = 0,
)
