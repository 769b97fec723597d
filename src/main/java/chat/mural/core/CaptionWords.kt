/*
 * Splits caption text into CaptionSegment pieces, each carrying its text and a lookup form that is
 * null when it has no letter. "ja" walks word boundaries, "zh" asks MandarinPinyin.words with the
 * given reader, and every other ID splits into alternating whitespace and non-whitespace runs. The
 * ja and default paths share segment and lookupForm, while zh keeps each word whole as its lookup
 * form.
 */
package chat.mural.core

import java.text.BreakIterator
import java.util.Locale

/**
 * Splits caption text into segments: Japanese by word boundaries, Chinese by
 * MandarinPinyin words, other languages into whitespace and non-whitespace runs.
 * Segments containing a letter carry a lookup form.
 */
object CaptionWords {
    fun segments(text: String, languageID: String, reader: HanReader? = MandarinPinyin.reader): List<CaptionSegment> {
        if (languageID == "ja") {
            val iterator = BreakIterator.getWordInstance(Locale.JAPANESE)
            iterator.setText(text)
            val pieces = ArrayList<CaptionSegment>()
            // Each gap between consecutive boundaries, including spaces and punctuation, becomes a
            // segment, so joining the pieces gives back the text.
            var start = iterator.first()
            var end = iterator.next()
            while (end != BreakIterator.DONE) {
                pieces += segment(text.substring(start, end))
                start = end
                end = iterator.next()
            }
            return pieces
        }
        if (languageID == "zh") {
            if (text.isEmpty()) return emptyList()
            // When no words come back, the whole text becomes one segment with no lookup form.
            val words = MandarinPinyin.words(text, reader) ?: return listOf(CaptionSegment(text, null))
            return words.map { word ->
                CaptionSegment(word, word.takeIf { it.codePoints().anyMatch { code -> Character.isLetter(code) } })
            }
        }
        val segments = ArrayList<CaptionSegment>()
        val run = StringBuilder()
        text.forEach { character ->
            if (run.isNotEmpty() && run.last().isWhitespace() != character.isWhitespace()) {
                segments += segment(run.toString())
                run.clear()
            }
            run.append(character)
        }
        if (run.isNotEmpty()) segments += segment(run.toString())
        return segments
    }

    private fun segment(text: String): CaptionSegment =
        CaptionSegment(text, lookupForm(text).takeIf { it.codePoints().anyMatch(Character::isLetter) })

    // Trims whitespace and punctuation from both ends.
    private fun lookupForm(text: String): String {
        var start = 0
        var end = text.length - 1
        var started = false
        // Start first skips leading separators; once a non-separator is found, end moves back over
        // trailing ones, so "(ok!)" gives "ok". An all-separator text pushes start past end and
        // yields an empty string, which segment turns into no lookup form.
        while (start <= end) {
            val index = if (started) end else start
            val character = text[index]
            val separator = character.isWhitespace() || isPunctuation(character)
            if (!started && separator) start += 1
            else if (!started) started = true
            else if (separator) end -= 1
            else break
        }
        return text.substring(start, end + 1)
    }

    /**
     * Symbol categories such as currency or math signs are not counted here, so they stay in the
     * lookup form.
     */
    private fun isPunctuation(character: Char): Boolean = when (Character.getType(character).toByte()) {
        Character.CONNECTOR_PUNCTUATION,
        Character.DASH_PUNCTUATION,
        Character.START_PUNCTUATION,
        Character.END_PUNCTUATION,
        Character.INITIAL_QUOTE_PUNCTUATION,
        Character.FINAL_QUOTE_PUNCTUATION,
        Character.OTHER_PUNCTUATION -> true
        else -> false
    }
}
