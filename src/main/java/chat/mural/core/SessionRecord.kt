package chat.mural.core

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * One talk as the archive keeps it. Times are seconds since 2001-01-01 UTC (see [nowSeconds]).
 */
@Serializable
data class SessionRecord(
    val id: String = UUID.randomUUID().toString(),
    val languageID: String,
    val startedAt: Double = nowSeconds(),
    var endedAt: Double? = null,
    var endReason: String? = null,
    var passages: List<Passage> = emptyList(),
    var assessments: List<Assessment> = emptyList(),
    var topics: List<TopicBrief> = emptyList(),
    var voiceSeconds: Double = 0.0,
    var searchCalls: Int = 0,
    val themeID: String? = null,
)
