package chat.mural.core

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's Chinese reader: listed phrases read from the list, ambiguous ones and the rest by ICU. */
@RunWith(RobolectricTestRunner::class)
class IcuHanReaderTest {
    @Test fun phraseListFirstThenIcu() {
        assertEquals("wǒmen qù yínháng", MandarinPinyin.reading("我们去银行", IcuHanReader))
        assertEquals("xíng", IcuHanReader.reading("行"))
        assertEquals(
            listOf("他们" to "他们", "在" to "在", "哪里" to "哪里", "？" to null),
            CaptionWords.segments("他们在哪里？", "zh", IcuHanReader).map { it.text to it.lookup },
        )
        assertEquals(listOf("为什么", "行"), HanWords.merge(listOf("为", "什", "么", "行"), MandarinPhraseReadings.words))
    }
}
