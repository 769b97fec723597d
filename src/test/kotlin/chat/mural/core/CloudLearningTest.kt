/*
 * Unit tests pin the rules of CloudLearningJournal and CloudLearningPage. Local items are observed
 * into pending mutations and sent in batches. Server answers are received into records under
 * version rules. Pages are validated against one account before use. The item helper derives both
 * the deleted flag and the payload from whether value is null, so one call gives either a live
 * item or a deletion.
 */
package chat.mural.core

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of CloudLearningJournal and CloudLearningPage that learning sync rests on. */
class CloudLearningTest {
    /**
     * version defaults to 0, as for locally observed items; kind defaults to "session".
     */
    private fun item(id: String, value: Int?, version: Long = 0, kind: String = "session") =
        CloudLearningItem(kind, id, version, value == null, value?.let(::JsonPrimitive))

    @Test fun batchesAreReusedUntilAnsweredThenCleared() {
        val journal = CloudLearningJournal()
        // Observes 33 items in reverse order, s32 down to s00; the batch holds 32 sorted by key,
        // so s32 waits for the next batch.
        journal.observe(List(33) { item("s%02d".format(32 - it), it) })
        val batch = journal.nextBatch()!!
        assertEquals(List(32) { "session/s%02d".format(it) }, batch.pending.map { it.mutation.key })
        // Until the batch is answered, nextBatch returns the same batch object.
        assertSame(batch, journal.nextBatch())
        // Answering every pending mutation at version 1 clears them, leaving only s32, and the
        // stored version becomes 1.
        journal.receive(batch.pending.map { item(it.mutation.id, 1, 1) }, batch)
        assertEquals(listOf("session/s32"), journal.nextBatch()!!.pending.map { it.mutation.key })
        assertEquals(1L, journal.items.getValue("session/s00").version)
    }

    @Test fun anEditMadeWhileSendingIsRebasedOntoTheAnswer() {
        val journal = CloudLearningJournal()
        journal.observe(listOf(item("a", 1)))
        val sent = journal.nextBatch()!!
        // The item is edited to 2 while the batch carrying 1 is still unanswered.
        journal.observe(listOf(item("a", 2)))
        // The answer sets version 4 with payload 1; the newer local edit stays pending on base
        // version 4 with its own payload 2, and the record keeps 2.
        journal.receive(listOf(item("a", 1, 4)), sent)
        val next = journal.nextBatch()!!.pending.single().mutation
        assertEquals(4L to JsonPrimitive(2), next.baseVersion to next.payload)
        assertEquals(JsonPrimitive(2), journal.records.single().payload)
    }

    @Test fun olderRemoteVersionsAreDroppedAndDeletionsWin() {
        val journal = CloudLearningJournal()
        // Version 3 is stored; the later version 2 is older and dropped; another version 3,
        // carrying 5, replaces it.
        journal.receive(listOf(item("a", 1, 3), item("w", 1, 3, "hiddenWord")))
        journal.receive(listOf(item("a", 2, 2)))
        assertEquals(JsonPrimitive(1), journal.items.getValue("session/a").payload)
        journal.receive(listOf(item("a", 5, 3)))
        assertEquals(JsonPrimitive(5), journal.items.getValue("session/a").payload)
        journal.markApplied()
        journal.observe(listOf(item("a", 6), item("w", 2, kind = "hiddenWord")))
        // Remote deletions at version 4 remove both records and also drop the local edits pending
        // on them.
        journal.receive(listOf(item("a", null, 4), item("w", null, 4, "hiddenWord")))
        assertTrue(journal.records.isEmpty() && journal.pending.isEmpty())
        journal.observe(listOf(item("a", 7), item("w", 3, kind = "hiddenWord")))
        // After the deletions, only the edit to the hiddenWord item is queued again; the session
        // edit is not.
        assertEquals(setOf("hiddenWord/w"), journal.pending.keys)
    }

    @Test fun pagesMustBeTheAccountsAndWellFormed() {
        // A valid page: schema 1, account "acc", one live session item and one word deletion.
        val good = CloudLearningPage(1, "acc", listOf(item("a", 1, 1), item("a", null, 1, "word")), null)
        good.validate("acc")
        // Each page breaks one rule: schema version, account, negative cursor, 101 items,
        // duplicate key, version 0, empty id, kind "note", deleted with a payload, live without
        // one, live with JsonNull.
        val bad = listOf(
            good.copy(schemaVersion = 2), good.copy(accountID = "other"), good.copy(cursor = -1),
            good.copy(items = List(101) { item("i$it", 1, 1) }), good.copy(items = listOf(item("a", 1, 1), item("a", 2, 2))),
            good.copy(items = listOf(item("a", 1, 0))), good.copy(items = listOf(item("", 1, 1))), good.copy(items = listOf(item("a", 1, 1, "note"))),
            good.copy(items = listOf(item("a", 1, 1).copy(deleted = true))), good.copy(items = listOf(item("a", null, 1).copy(deleted = false))),
            good.copy(items = listOf(CloudLearningItem("word", "a", 1, false, JsonNull))),
        )
        // Every bad page must throw IllegalArgumentException; a pass or any other exception fails
        // the test.
        bad.forEach { page -> assertTrue(runCatching { page.validate("acc") }.exceptionOrNull() is IllegalArgumentException) }
    }
}
