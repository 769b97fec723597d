/*
 * Represents one speaker's passage as an ordered list of fragments and derives its text, revision
 * key and time span from them. The text is built by folding fragment texts left to right through
 * join, which adds a space only at a sentence boundary. legacyJoin instead spaces between most
 * adjacent non-space, non-punctuation characters.
 */
package chat.mural.core

import kotlinx.serialization.Serializable

@Serializable
public data class Passage(
    val id: String,
    val speaker: Speaker,
    val fragments: List<Fragment>,
) {
    public val text: String get() = join(fragments.map(Fragment::text))
    /**
     * Any change to a fragment's revision, or any added or reordered fragment, changes this key.
     */
    public val revisionKey: String get() = fragments.joinToString(",") { "${it.id}:${it.revision}" }
    /**
     * Uses the first fragment's start rather than the minimum, while endMS uses the maximum end;
     * both are 0 with no fragments.
     */
    public val startMS: Int get() = fragments.firstOrNull()?.startMS ?: 0
    public val endMS: Int get() = fragments.maxOfOrNull(Fragment::endMS) ?: 0

    public companion object {
        // Inserts a space only where a new sentence starts after terminal punctuation.
        fun join(parts: List<String>): String = parts.fold("") { acc, part ->
            val next = part.takeIf { it.isNotEmpty() }?.codePointAt(0)
            val previous = acc.lastOrNull()
            // Drops the final mark, then collects the letters before it: "Hi Dr." then "Smith"
            // gives "Dr", length 2, so "Hi Dr. Smith", while "J." then "Smith" gives "J.Smith".
            val previousWord = acc.dropLast(1).takeLastWhile { it.isLetter() }
            val sentenceSpace = when {
                next == null || !Character.isUpperCase(next) -> false
                previous == '!' || previous == '?' || previous == '…' -> true
                // A single letter before the dot is treated as an abbreviation or initial.
                previous == '.' -> previousWord.length > 1
                else -> false
            }
            acc + (if (sentenceSpace) " " else "") + part
        }

        internal fun legacyJoin(parts: List<String>): String = parts.fold("") { acc, part ->
            val next = part.takeIf { it.isNotEmpty() }?.codePointAt(0)
            // codePointBefore reads a whole surrogate pair, so characters outside the Basic
            // Multilingual Plane are tested as one code point.
            val previous = acc.takeIf { it.isNotEmpty() }?.codePointBefore(acc.length)
            when {
                // The first part is kept as is; after that, "hello" then "world" gives "hello
                // world", but "hello" then "," gives "hello,".
                acc.isEmpty() -> part
                previous != null && next != null &&
                    !Character.isWhitespace(previous) && !Character.isSpaceChar(previous) &&
                    !Character.isWhitespace(next) && !Character.isSpaceChar(next) &&
                    !isPunctuation(next) &&
                    !isUnspacedBoundary(previous, next) -> "$acc $part"
                else -> acc + part
            }
        }

        // True where no space belongs between the two code points: after an opening mark,
        // or before a Han character that follows Han text, CJK symbols or full-width forms.
        private fun isUnspacedBoundary(last: Int, first: Int): Boolean {
            fun han(c: Int): Boolean =
                c in 0x3400 until 0x4DC0 || c in 0x4E00 until 0xA000 ||
                    c in 0xF900 until 0xFB00 || c in 0x20000 until 0x323B0

            val type = Character.getType(last)
            val opening = type == Character.START_PUNCTUATION.toInt() ||
                type == Character.INITIAL_QUOTE_PUNCTUATION.toInt()
            return opening || (han(first) &&
                (han(last) || last in 0x3000 until 0x3040 || last in 0xFF00 until 0xFFF0))
        }

        private fun isPunctuation(c: Int): Boolean {
            val type = Character.getType(c)
            return type == Character.CONNECTOR_PUNCTUATION.toInt() ||
                type == Character.DASH_PUNCTUATION.toInt() ||
                type == Character.START_PUNCTUATION.toInt() ||
                type == Character.END_PUNCTUATION.toInt() ||
                type == Character.INITIAL_QUOTE_PUNCTUATION.toInt() ||
                type == Character.FINAL_QUOTE_PUNCTUATION.toInt() ||
                type == Character.OTHER_PUNCTUATION.toInt()
        }
    }
}
