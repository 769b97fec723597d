package chat.mural.core

/** What [LearningEngine.project] derives from the assessed talks of one language. */
data class LearnerState(
    val level: Int,
    val assessmentCount: Int,
    val nextGoal: String,
    val capabilities: List<String>,
    val words: List<WordState>,
)

/** One word's recall: [stage] 0 to 3; [lastSeen] and [due] in seconds since 2001-01-01 UTC. */
data class WordState(
    val key: String,
    val lemma: String,
    val meaning: String,
    val form: String,
    val quote: String,
    val stage: Int,
    val understandingCount: Int,
    val independentCount: Int,
    val lastSeen: Double,
    val due: Double,
)
