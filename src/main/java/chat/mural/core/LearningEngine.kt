/*
 * Checks model-proposed assessments against the recorded session and replays the ones that pass,
 * in time order, to build a learner state. validate drops an assessment that does not fit its
 * passage, filters its word evidence, and downgrades independent word use that had support.
 * project calls validate for each assessment and counts only the first valid one per passage. It
 * tracks the level, the latest goal and capabilities, then gives each word a stage and a due time
 * from its observations.
 */
package chat.mural.core

import java.time.Instant
import java.time.ZoneId

object LearningEngine {
    fun validate(proposal: Assessment, session: SessionRecord): Assessment? {
        if (LanguageRegistry.get(session.languageID) == null) return null
        val passage = session.passages.firstOrNull { it.id == proposal.passageID && it.speaker == Speaker.user } ?: return null
        // The revision key must match the passage's current revision, the level must be 0–5, and
        // there may be at most 12 words.
        if (passage.revisionKey != proposal.revisionKey || proposal.suggestedLevel !in 0..5 || proposal.words.size > 12) return null
        val allowed = passage.fragments.map { it.id }.toSet()
        // Proposals without a textAssemblyVersion are checked against legacyJoin text; all others
        // are checked against join text.
        val join = if (proposal.textAssemblyVersion == null) Passage::legacyJoin else Passage::join
        val fullText = join(passage.fragments.map { it.text })
        // Evidence is dropped unless it passes every check: confidence from 0.80 to 1.0 inclusive,
        // lemma of 1–99 characters, meaning of 1–179 characters, quote inside the passage, and
        // form inside the quote.
        val words = proposal.words.mapNotNull { evidence ->
            if (evidence.language != session.languageID || evidence.sourceIDs.isEmpty() ||
                !allowed.containsAll(evidence.sourceIDs) || !evidence.confidence.isFinite() ||
                evidence.confidence !in 0.80..1.0 || evidence.lemma.isEmpty() || evidence.lemma.length >= 100 ||
                evidence.meaning.isEmpty() || evidence.meaning.length >= 180 ||
                evidence.form.isEmpty() || evidence.quote.isEmpty() ||
                !fullText.containsCanonical(evidence.quote) || !evidence.quote.containsCanonical(evidence.form)
            ) return@mapNotNull null
            // The quote must also appear in the cited fragments alone, joined in passage order.
            val sourceText = join(passage.fragments.filter { it.id in evidence.sourceIDs }.map { it.text })
            if (!sourceText.containsCanonical(evidence.quote)) return@mapNotNull null
            if (evidence.kind != EvidenceKind.independent) return@mapNotNull evidence
            // An assistant passage counts only if it started no later than this passage and ended
            // less than 90_000 before it. For example, an assistant passage ending at 10_000 with
            // the user starting at 99_000 leaves a gap of 89_000, so it counts.
            val assistantRecentlyUsed = session.passages.any {
                it.speaker == Speaker.assistant && it.startMS <= passage.startMS && passage.startMS - it.endMS < 90_000 &&
                    join(it.fragments.map { fragment -> fragment.text }).containsCanonical(evidence.form)
            }
            // A visible meaning or typed fragment is enough to turn independent use into assisted
            // use.
            val supported = passage.fragments.any { it.meaningVisible || it.typed } || assistantRecentlyUsed
            if (supported) evidence.copy(kind = EvidenceKind.assisted) else evidence
        }
        // Losing every word does not reject the assessment; it is kept with an empty word list.
        return proposal.copy(nextGoal = proposal.nextGoal.take(300), capability = proposal.capability.take(160), words = words)
    }

    fun project(
        sessions: List<SessionRecord>,
        languageID: String = "nb",
        hiddenWords: List<String> = emptyList(),
        now: Double = nowSeconds(),
    ): LearnerState {
        // Each word key is compared as is against the canonical forms of hiddenWords.
        val hidden = hiddenWords.map(String::canonical).toSet()
        var level = 0
        var count = 0
        var successes = 0
        var nextGoal = "Start with a greeting and one small question. Adjust from what the learner actually says."
        val capabilityDays = mutableMapOf<String, MutableSet<String>>()
        val words = mutableMapOf<String, MutableList<Triple<WordProposal, Double, String>>>()
        for (session in sessions.filter { it.languageID == languageID }.sortedBy { it.startedAt }) {
            val assessed = mutableSetOf<String>()
            for (raw in session.assessments.sortedBy { it.createdAt }) {
                // A passage is marked only after validation, so an invalid earlier assessment does
                // not block a later valid one.
                if (raw.passageID in assessed) continue
                val assessment = validate(raw, session) ?: continue
                assessed += raw.passageID
                count += 1
                when (assessment.outcome) {
                    Outcome.success -> {
                        successes += 1
                        if (successes >= 2) {
                            // A level rises by at most one per two successes and is capped by
                            // suggestedLevel, but a success never lowers it. At level 2, a
                            // suggestion of 5 gives 3, while a suggestion of 1 leaves it at 2.
                            level = minOf(5, maxOf(level, minOf(level + 1, assessment.suggestedLevel)))
                            successes = 0
                        }
                    }
                    Outcome.breakdown -> { level = maxOf(0, level - 1); successes = 0 }
                    else -> successes = 0
                }
                if (assessment.nextGoal.isNotEmpty()) nextGoal = assessment.nextGoal
                if (assessment.outcome == Outcome.success && assessment.capability.isNotEmpty()) {
                    capabilityDays.getOrPut(assessment.capability) { mutableSetOf() } += "${dayKey(assessment.createdAt)}|${assessment.context}"
                }
                for (word in assessment.words.distinctBy { it.key }) {
                    if (word.key !in hidden) words.getOrPut(word.key) { mutableListOf() }.add(Triple(word, assessment.createdAt, assessment.context))
                }
            }
        }
        val states = words.mapNotNull { (key, observations) ->
            val latest = observations.lastOrNull() ?: return@mapNotNull null
            val independent = observations.filter { it.first.kind == EvidenceKind.independent }
            // Stage grows with independent use spread over distinct days and contexts.
            var stage = if (independent.isNotEmpty()) 1 else 0
            // Days are local calendar days from dayKey.
            if (independent.map { dayKey(it.second) }.toSet().size >= 2) stage = 2
            if (independent.map { dayKey(it.second) }.toSet().size >= 3 &&
                independent.map { it.third }.toSet().size >= 2 &&
                independent.last().second - independent.first().second >= 7 * 86_400
            ) stage = 3
            val lastIndependent = independent.lastOrNull()?.second
            // The interval per stage is 1, 1, 4 or 14 days. For example, stage 2 last used at t is
            // due at t + 345_600.
            val due = (lastIndependent ?: latest.second) + (listOf(1, 1, 4, 14)[stage] * 86_400).toDouble()
            // An overdue word drops only one stage and never falls below 1.
            if (now > due && stage > 1) stage -= 1
            val lapse = observations.lastOrNull { it.first.kind == EvidenceKind.lapse }
            // A lapse after the last independent use, or any lapse if there was none, caps the
            // stage at 1.
            if (lapse != null && lapse.second > (lastIndependent ?: Double.NEGATIVE_INFINITY)) stage = minOf(stage, 1)
            // The displayed text comes from the most recent observation.
            val representative = latest.first
            WordState(key, representative.lemma, representative.meaning, representative.form, representative.quote, stage,
                observations.count { it.first.kind == EvidenceKind.understanding }, independent.size, latest.second, due)
        }
        return LearnerState(level, count, nextGoal, capabilityDays.filterValues { it.size >= 3 }.keys.sorted(), states.sortedByDescending { it.lastSeen })
    }

    // Timestamps are seconds since 2001-01-01T00:00:00Z.
    private fun dayKey(seconds: Double): String =
        Instant.ofEpochSecond((APPLE_EPOCH_UNIX_SECONDS + seconds).toLong()).atZone(ZoneId.systemDefault()).toLocalDate().toString()
}
