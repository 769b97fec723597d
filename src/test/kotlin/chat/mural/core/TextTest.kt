package chat.mural.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Joining captions into passages, splitting them into words and pinyin, and source links. */
class TextTest {
    @Test fun joinSpacesOnlyNewSentences() {
        val cases = listOf(
            listOf("I met Dr.", "Smith") to "I met Dr. Smith", listOf("J.", "Smith") to "J.Smith", listOf("Bien.", "Él") to "Bien. Él",
            listOf("Done!", "Next") to "Done! Next", listOf("So…", "Now") to "So… Now",
            listOf("end.", "next") to "end.next", listOf("Hi", "There") to "HiThere", listOf("Ok.", "", "Go") to "Ok. Go",
        )
        cases.forEach { (parts, text) -> assertEquals(text, Passage.join(parts)) }
    }

    @Test fun legacyJoinSpacesWordsButNotPunctuationOrHan() {
        val cases = listOf(
            listOf("hello", "world") to "hello world", listOf("hello", ",") to "hello,", listOf("(", "a") to "(a",
            listOf("a ", "b") to "a b", listOf("你", "好") to "你好", listOf("hello", "你") to "hello 你",
            listOf("。", "你") to "。你", listOf("𠀀", "好") to "𠀀好", listOf("", "x", "y") to "x y",
        )
        cases.forEach { (parts, text) -> assertEquals(text, Passage.legacyJoin(parts)) }
    }

    @Test fun transcriptMergesCloseFragmentsOfOneSpeaker() {
        fun f(id: String, start: Int, end: Int = start, typed: Boolean = false) =
            Fragment(id, if (id[0] == 'a') Speaker.assistant else Speaker.user, id, startMS = start, endMS = end, typed = typed)
        val fragments = listOf(
            f("u1", 0, 1_000), f("a1", 1_200, 2_000), f("u2", 3_200, 3_500), f("a2", 1_500, 1_600),
            f("u3", 5_701, 6_000), f("u4", 6_100, typed = true), f("u6", 6_200), f("u5", 6_200),
        )
        assertEquals(
            listOf(listOf("u1", "u2"), listOf("a1", "a2"), listOf("u3"), listOf("u4"), listOf("u6", "u5")),
            Transcript.passages(fragments).map { passage -> passage.fragments.map { it.id } },
        )
    }

    @Test fun captionSegmentsCarryTrimmedLookupForms() {
        assertEquals(
            listOf("¡Hola," to "Hola", " " to null, "C++" to "C++", "  " to null, "(sí)." to "sí", " " to null, "--" to null, " " to null, "$5" to null),
            CaptionWords.segments("¡Hola, C++  (sí). -- $5", "es").map { it.text to it.lookup },
        )
        val japanese = CaptionWords.segments("日本語を話します。", "ja")
        assertEquals("日本語を話します。", japanese.joinToString("") { it.text })
        assertEquals(CaptionSegment("。", null), japanese.last())
        assertEquals(japanese.filter { it.text != "。" }.map { it.text }, japanese.mapNotNull { it.lookup })
        assertEquals(emptyList<CaptionSegment>(), CaptionWords.segments("", "ja"))
    }

    @Test fun pinyinOnlyFromTokensThatRejoinTheText() {
        val reader = object : HanReader {
            override fun words(text: String) = text.filter { it != ' ' }.map(Char::toString)
            override fun reading(word: String) = mapOf("绿" to " LV4 ", "行" to "").getOrDefault(word, "$word!")
        }
        assertEquals("lü4 行 好", MandarinPinyin.reading("绿行好", reader))
        assertNull(MandarinPinyin.reading("绿 行", reader))
        listOf(reader, null).forEach { assertEquals(listOf(CaptionSegment("绿 行", null)), CaptionWords.segments("绿 行", "zh", it)) }
    }

    @Test fun onlyHttpLinksWithAHostAreSafe() {
        assertEquals("https://example.org/a?b=1", SourceLink("", "https://example.org/a?b=1").safeUrl())
        assertEquals("HTTP://example.org", SourceLink("", "HTTP://example.org").safeUrl())
        listOf("javascript:alert(1)", "ftp://example.org", "https:///path", "http://exa mple.org").forEach {
            assertNull(SourceLink("", it).safeUrl())
        }
    }
}
