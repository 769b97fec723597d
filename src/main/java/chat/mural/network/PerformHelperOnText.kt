/*
 * Suspending action that hands the result's text to onText.
 */
package chat.mural.network

internal class PerformHelperOnText(
    private val onText: (String) -> Unit,
    private val result: APIResult,
) {
    suspend operator fun invoke() {
        onText(result.text)
    }
}
