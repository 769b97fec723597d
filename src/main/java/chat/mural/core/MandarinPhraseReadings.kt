/*
 * Loads a word-to-reading table from a UTF-8 resource the first time it is needed, then splits a
 * list of text segments into pronunciation tokens by greedy longest match. Caller overrides are
 * checked before the table. A single segment that matches nothing gets the fallback reading only
 * when it contains Han characters.
 */
package chat.mural.core

import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Multi-character Mandarin words with curated readings, matched before the fallback reading.
 * A word listed with conflicting readings is kept as ambiguous (null reading).
 */
object MandarinPhraseReadings {
    /**
     * The table is built lazily on first access. A missing resource throws at that point, not when
     * the object loads.
     */
    private val phrases: Map<String, String?> by lazy {
        val out = linkedMapOf<String, String?>()
        val stream = MandarinPhraseReadings::class.java.getResourceAsStream("/mandarin/phrases.txt")
            ?: error("Required value was null.")
        BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
            reader.lineSequence().forEach { raw ->
                val line = raw.substringBefore('#').trim()
                // Text after '#' is dropped, and lines without ':' are skipped. The limit of 2
                // keeps any later colons inside the reading.
                val parts = line.split(":", limit = 2)
                if (parts.size == 2) {
                    val word = parts[0].trim()
                    // Syllables are joined without spaces before canonicalizing, so "yin hang"
                    // becomes "yinhang".
                    val reading = parts[1].trim().split(Regex("\\s+")).joinToString("").canonical()
                    // A repeated line with the same reading keeps it, and a differing one sets
                    // null. Once a word is null, any later reading differs from null, so it stays
                    // null.
                    out[word] = if (out.containsKey(word) && out[word] != reading) null else reading
                }
            }
        }
        out
    }

    fun reading(word: String): String? = phrases[word]

    /** Every listed word, ambiguous ones included. */
    val words: Set<String> get() = phrases.keys

    /**
     * Tells a listed-but-ambiguous word apart from an unlisted one, since reading() gives null for
     * both.
     */
    fun isAmbiguous(word: String): Boolean = phrases.containsKey(word) && phrases[word] == null

    fun tokens(
        segments: List<String>,
        overrides: Map<String, String>,
        fallback: (String) -> String,
    ): List<MandarinPronunciationToken> {
        val len = segments.size
        val result = mutableListOf<MandarinPronunciationToken>()
        var i = 0
        while (i < len) {
            var matchLen = 1
            var matchWord: String? = null
            var matchReading: String? = null
            // Longest run of up to 16 segments that is a known word wins.
            for (l in minOf(16, len - i) downTo 1) {
                val word = segments.subList(i, i + l).joinToString("")
                val reading = overrides[word] ?: phrases[word]
                // containsKey is used so that an ambiguous phrase still counts as a match and
                // yields a null-reading token, rather than falling through to shorter runs. With
                // ["银","行","家"], where only "银行" is listed, l=3 fails, l=2 matches and i advances
                // by 2.
                if (overrides.containsKey(word) || phrases.containsKey(word)) {
                    matchLen = l
                    matchWord = word
                    matchReading = reading
                    break
                }
            }

            if (matchWord != null) {
                result += MandarinPronunciationToken(matchWord, matchReading)
            } else {
                val word = segments[i]
                // Segments without Han characters, such as punctuation or Latin text, get a null
                // reading without calling the fallback.
                val reading = if (MandarinPinyin.containsHan(word)) fallback(word) else null
                result += MandarinPronunciationToken(word, reading)
            }
            i += matchLen
        }
        return result
    }
}
