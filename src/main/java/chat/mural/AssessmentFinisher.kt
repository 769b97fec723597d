/*
 * Requests an assessment for a session snapshot and passage, then merges the result into the
 * archived copy of that session and persists it.
 */
package chat.mural

import chat.mural.core.Passage
import chat.mural.core.SessionRecord

internal class AssessmentFinisher(
    private val model: MuralViewModel,
    private val snapshot: SessionRecord,
    private val passage: Passage,
) {
    suspend fun run() {
        val result = model.requestAssessment(snapshot, passage)
        // The assessment is only applied while AI consent version 1 is recorded.
        if (model.archive.preferences.aiConsentVersion != 1) {
            return
        }
        // The session is looked up again after the request returns, so the result is applied to
        // the archived copy as it is then, not to the snapshot it was made from.
        val latest = model.archive.sessions.firstOrNull { it.id == result.sessionID }
        val applied = result.applying(latest)
        // When applying yields null, nothing is saved or persisted.
        if (applied != null) {
            model.save(applied)
            // The open session is replaced with a clone only when it is the session just updated.
            if (model.session?.id == applied.id) {
                model.session = model.clone(applied)
            }
            model.persistAndWait()
        }
    }
}
