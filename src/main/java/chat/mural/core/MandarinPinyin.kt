/*
 * Gets tokens from a HanReader and joins their readings into one spaced string. Reader output is
 * accepted only if the token texts join back to exactly the input. Otherwise tokens() returns the
 * whole text as one token with null pinyin, and words() returns null. The default reader is
 * volatile, so a reader set on one thread is seen by others.
 */
package chat.mural.core

import java.text.Normalizer

/** Mandarin pinyin readings obtained from a [HanReader]. */
object MandarinPinyin {
    /** Default reader used when none is passed. */
    @Volatile var reader: HanReader? = null

    fun tokens(text: String, reader: HanReader? = this.reader): List<MandarinPronunciationToken> {
        if (text.isEmpty()) return emptyList()
        reader?.pronunciationTokens(text)?.takeIf { tokens ->
            tokens.joinToString("") { it.text } == text
        }?.let { readings ->
            return readings.map { token ->
                val pinyin = token.pinyin?.let(::normalize)
                    ?.takeUnless { it.isEmpty() || containsHan(it) }
                token.copy(pinyin = pinyin)
            }
        }
        return listOf(MandarinPronunciationToken(text, null))
    }

    fun words(text: String, reader: HanReader? = this.reader): List<String>? {
        val reader = reader ?: return null
        return reader.words(text).takeIf { it.joinToString("") == text }
    }

    fun reading(text: String, reader: HanReader? = this.reader): String? {
        val tokens = tokens(text, reader)
        // Null when no token has pinyin. Otherwise tokens without pinyin contribute their original
        // text.
        if (tokens.none { it.pinyin != null }) return null
        return buildString {
            for (token in tokens) {
                val piece = token.pinyin ?: token.text
                // A space goes in only between two letters or digits, so "nǐ" and "hǎo" give "nǐ
                // hǎo", while "nǐ" and "，" give "nǐ，".
                if (isNotEmpty() &&
                    piece.isNotEmpty() &&
                    Character.isLetterOrDigit(codePointBefore(length)) &&
                    Character.isLetterOrDigit(piece.codePointAt(0))
                ) {
                    append(' ')
                }
                append(piece)
            }
        }
    }

    fun containsHan(text: String): Boolean = text.codePoints().anyMatch { cp ->
        (cp in 0x3400..0x4DBF) ||
            (cp in 0x4E00..0x9FFF) ||
            (cp in 0xF900..0xFAFF) ||
            (cp in 0x20000..0x2FA1F) ||
            (cp in 0x30000..0x3347F)
    }

    /**
     * Lowercases, turns typed 'v' into 'ü', and NFC-composes combining tone marks.
     */
    private fun normalize(latin: String): String = Normalizer
        .normalize(latin.lowercase().replace('v', 'ü'), Normalizer.Form.NFC)
        .trim()
}
