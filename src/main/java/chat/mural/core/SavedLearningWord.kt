package chat.mural.core

import java.util.UUID
import kotlinx.serialization.Serializable

/** A word the learner looked up and kept, with the meaning it was shown with. */
@Serializable
data class SavedLearningWord(
    val id: String = UUID.randomUUID().toString(),
    val languageID: String,
    val text: String,
    val meaning: String,
    val savedAt: Double = nowSeconds(),
)
