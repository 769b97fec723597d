package chat.mural.core

import chat.mural.core.EvidenceKind.assisted
import chat.mural.core.EvidenceKind.independent
import chat.mural.core.EvidenceKind.lapse
import chat.mural.core.Outcome.breakdown
import chat.mural.core.Outcome.partial
import chat.mural.core.Outcome.success
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules of LearningEngine that assessment and the Words tab rest on. */
class LearningEngineTest {
    private val day = 86_400.0
    private var tick = 0
    private val pan = WordProposal("es", "pan", "bread", "pan", "pan", independent, 0.9, listOf("u3"))

    private fun user(id: String, text: String, start: Int, typed: Boolean = false, shown: Boolean = false) =
        Fragment(id, Speaker.user, text, startMS = start, typed = typed, meaningVisible = shown)

    private fun talk(said: String = "Hola", from: Int = 0, to: Int = 1_000, typed: Boolean = false, shown: Boolean = false) = SessionRecord(
        languageID = "es",
        passages = listOf(
            Passage("a", Speaker.assistant, listOf(Fragment("a1", Speaker.assistant, said, startMS = from, endMS = to))),
            Passage("u", Speaker.user, listOf(user("u1", "Yo", 100_000, typed), user("u2", "quiero", 100_500, shown = shown), user("u3", "pan", 100_900))),
        ),
    )

    private fun valid(words: List<WordProposal>, session: SessionRecord = talk(), id: String = "u", key: String = "u1:0,u2:0,u3:0", level: Int = 3, version: Int? = 1) =
        LearningEngine.validate(Assessment(id, key, version, success, level, "g".repeat(400), "c".repeat(200), words = words), session)

    private fun kind(session: SessionRecord, word: WordProposal = pan) = valid(listOf(word), session)!!.words.singleOrNull()?.kind

    @Test fun validateRejectsProposalsAndEvidence() {
        listOf(valid(listOf(pan), id = "a"), valid(listOf(pan), id = "x"), valid(listOf(pan), key = "u1:1,u2:0,u3:0"), valid(listOf(pan), level = 6),
            valid(List(13) { pan }), valid(listOf(pan), talk().copy(languageID = "xx"))).forEach { assertNull(it) }
        val kept = valid(listOf(
            pan.copy(language = "en"), pan.copy(sourceIDs = emptyList()), pan.copy(sourceIDs = listOf("u3", "a1")), pan.copy(confidence = 0.79),
            pan.copy(confidence = Double.NaN), pan.copy(quote = "pan dulce"), pan.copy(form = "queso"), pan.copy(lemma = ""),
            pan.copy(lemma = "p".repeat(100)), pan.copy(meaning = "m".repeat(180)), pan.copy(confidence = 1.0),
        ))!!
        assertEquals(listOf(pan.copy(confidence = 1.0)), kept.words)
        assertEquals(300 to 160, kept.nextGoal.length to kept.capability.length)
        val spanning = pan.copy(quote = "quiero pan", sourceIDs = listOf("u2", "u3"))
        assertEquals(listOf(1, 0, 0), listOf(valid(listOf(spanning), version = null), valid(listOf(spanning)), valid(listOf(spanning.copy(sourceIDs = listOf("u3"))), version = null)).map { it!!.words.size })
    }

    @Test fun independentUseIsDowngradedWhenSupported() {
        assertEquals(independent, kind(talk()))
        assertEquals(assisted, kind(talk(typed = true)))
        assertEquals(assisted, kind(talk(shown = true)))
        assertEquals(assisted, kind(talk("¿Quieres PAN?", to = 10_001)))
        assertEquals(independent, kind(talk("¿Quieres pan?", to = 10_000)))
        assertEquals(independent, kind(talk("¿Quieres pan?", from = 100_200, to = 101_000)))
        assertEquals(lapse, kind(talk(typed = true), pan.copy(kind = lapse)))
    }

    private fun record(outcome: Outcome = partial, level: Int = 5, days: Int = 0, context: String = "", capability: String = "", kind: EvidenceKind? = null): SessionRecord {
        val at = 700_000_000 + days * day + tick++
        val passage = Passage("u", Speaker.user, listOf(user("f", "Quiero pan", 0)))
        val words = listOfNotNull(kind?.let { pan.copy(kind = it, sourceIDs = listOf("f")) })
        return SessionRecord(languageID = "es", startedAt = at, passages = listOf(passage),
            assessments = listOf(Assessment("u", passage.revisionKey, 1, outcome, level, "", capability, context, words, at)))
    }

    private fun level(vararg outcomes: Pair<Outcome, Int>) = LearningEngine.project(outcomes.map { record(it.first, it.second) }, "es").level

    @Test fun levelRisesEveryTwoSuccessesWithinTheSuggestion() {
        assertEquals(1, level(success to 5, success to 5, success to 5))
        assertEquals(2, level(success to 5, success to 5, success to 5, success to 5, success to 1, success to 1))
        assertEquals(0, level(success to 5, success to 5, success to 5, breakdown to 5, success to 5))
        assertEquals(0, level(success to 5, partial to 5, success to 5))
        val stale = record(success).let { it.copy(assessments = listOf(it.assessments[0].copy(revisionKey = "f:9", createdAt = 1.0)) + it.assessments + it.assessments) }
        assertEquals(1, LearningEngine.project(listOf(stale), "es").assessmentCount)
    }

    @Test fun capabilitiesNeedThreeDistinctDayContexts() {
        fun listed(vararg at: Pair<Int, String>, outcome: Outcome = success) =
            LearningEngine.project(at.map { record(outcome, days = it.first, context = it.second, capability = "order") }, "es").capabilities
        assertEquals(listOf("order"), listed(0 to "cafe", 0 to "bar", 1 to "cafe"))
        assertEquals(emptyList<String>(), listed(0 to "cafe", 0 to "cafe", 1 to "cafe"))
        assertEquals(emptyList<String>(), listed(0 to "cafe", 1 to "bar", 2 to "cafe", outcome = partial))
    }

    private fun use(day: Int, context: String = "a", kind: EvidenceKind = independent) = Triple(day, context, kind)

    private fun word(vararg uses: Triple<Int, String, EvidenceKind>, late: Double = 0.0, hidden: List<String> = emptyList()): WordState? {
        val records = uses.map { record(days = it.first, context = it.second, kind = it.third) }
        return LearningEngine.project(records, "es", hidden, records.last().startedAt + late).words.singleOrNull()
    }

    @Test fun stagesGrowWithDaysAndContextsAndFallWhenOverdueOrLapsed() {
        val stage3 = arrayOf(use(0), use(1, "b"), use(7))
        assertEquals(1, word(use(0), late = 2 * day)!!.stage)
        assertEquals(2 to 4 * day, word(use(0), use(1))!!.let { it.stage to it.due - it.lastSeen })
        assertEquals(3 to 14 * day, word(*stage3)!!.let { it.stage to it.due - it.lastSeen })
        assertEquals(2, word(*stage3, late = 14 * day + 1)!!.stage)
        assertEquals(2, word(use(0), use(1), use(7))!!.stage)
        assertEquals(2, word(use(0), use(1, "b"), use(6))!!.stage)
        assertEquals(1, word(*stage3, use(8, kind = lapse))!!.stage)
        assertEquals(3, word(use(0, kind = lapse), use(1), use(2, "b"), use(8))!!.stage)
        assertEquals(0 to 0, word(use(0, kind = assisted))!!.let { it.stage to it.independentCount })
        assertNull(word(use(0), hidden = listOf("pan")))
    }
}
