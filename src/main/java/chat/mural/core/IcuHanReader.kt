/*
 * Splits Chinese text into words and gives each a Latin reading: ICU breaks the text,
 * HanWords.merge joins pieces into listed phrases, and readings come from the phrase table or
 * transliteration.
 */
package chat.mural.core

import android.icu.text.BreakIterator
import android.icu.text.Transliterator
import java.util.Locale

/**
 * The app's [HanReader]: ICU word segments joined into the listed phrases, readings from
 * [MandarinPhraseReadings] with ICU's Han-Latin transliteration for everything else.
 */
object IcuHanReader : HanReader {
    private val latin by lazy { Transliterator.getInstance("Han-Latin") }

    override fun words(text: String): List<String> {
        val iterator = BreakIterator.getWordInstance(Locale.CHINESE)
        iterator.setText(text)
        val segments = mutableListOf<String>()
        var start = iterator.first()
        var end = iterator.next()
        // Each pair of boundaries gives one segment, spaces and punctuation included; empty text
        // gives no segments.
        while (end != BreakIterator.DONE) {
            segments += text.substring(start, end)
            start = end
            end = iterator.next()
        }
        return HanWords.merge(segments, MandarinPhraseReadings.words)
    }

    /**
     * The shared transliterator is only used under a lock on this object, so concurrent calls take
     * turns.
     */
    override fun reading(word: String): String =
        MandarinPhraseReadings.reading(word) ?: synchronized(this) { latin.transliterate(word) }
}
