/*
 * Splits text into words, reads each word, and pairs the two into pronunciation tokens.
 */
package chat.mural.core

interface HanReader {
    fun words(text: String): List<String>

    fun reading(word: String): String

    /**
     * Words without Han characters get a null reading, so reading is only called for Han words.
     */
    fun pronunciationTokens(text: String): List<MandarinPronunciationToken> =
        words(text).map { word ->
            MandarinPronunciationToken(
                word,
                if (MandarinPinyin.containsHan(word)) reading(word) else null,
            )
        }
}
