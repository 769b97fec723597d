package chat.mural.core

import kotlinx.serialization.Serializable

/**
 * An assessment of one user passage. [revisionKey] is the passage's key when it was assessed;
 * [createdAt] is in seconds since 2001-01-01 UTC.
 */
@Serializable
data class Assessment(
    val passageID: String,
    val revisionKey: String,
    val textAssemblyVersion: Int? = null,
    val outcome: Outcome,
    val suggestedLevel: Int,
    val nextGoal: String = "",
    val capability: String = "",
    val context: String = "",
    val words: List<WordProposal> = emptyList(),
    val createdAt: Double = nowSeconds(),
)

/** Evidence for one word in a passage, quoted from the fragments named in [sourceIDs]. */
@Serializable
data class WordProposal(
    val language: String,
    val lemma: String,
    val meaning: String,
    val form: String,
    val quote: String,
    val kind: EvidenceKind,
    val confidence: Double,
    val sourceIDs: List<String>,
) {
    /** The lemma in NFC and lower case, so spellings that differ only in case are one word. */
    val key: String get() = lemma.canonical().lowercase()
}
