/*
 * Holds a text piece and its pinyin, null when unknown.
 */
package chat.mural.core

data class MandarinPronunciationToken(
    val text: String,
    val pinyin: String?,
)
