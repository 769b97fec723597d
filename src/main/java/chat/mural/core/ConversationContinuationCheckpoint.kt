/*
 * Remembers a session and account so that a conversation which ended on a time limit can be found
 * again.
 */
package chat.mural.core

import kotlinx.serialization.Serializable

@Serializable
data class ConversationContinuationCheckpoint(
    val sessionID: String,
    val accountID: String
) {
    fun recover(
        sessions: List<SessionRecord>,
        accountID: String,
        languageID: String
    ): SessionRecord? {
        // A checkpoint from another account returns null without searching.
        if (this.accountID != accountID) return null
        // Takes the first session matching the ID and language that has ended with either
        // time-limit reason, otherwise null.
        return sessions.firstOrNull { session ->
            session.id == sessionID &&
                session.languageID == languageID &&
                session.endedAt != null &&
                (session.endReason == "Time limit" ||
                    session.endReason == "Reserved conversation time ended")
        }
    }
}
