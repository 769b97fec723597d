/*
 * Keeps a journal that matches locally observed learning records against a remote copy. observe
 * compares each new local list with the previous one and records a pending mutation for each
 * changed key. nextBatch groups pending mutations into one batch that stays in flight. receive
 * applies remote items, clears the pending entries that were sent and rebases the rest on the
 * remote version.
 */
package chat.mural.core

import kotlinx.serialization.Serializable

@Serializable
class CloudLearningJournal {
    var cursor: Long = 0
    val items: MutableMap<String, CloudLearningItem> = mutableMapOf()
    val pending: MutableMap<String, CloudLearningPending> = mutableMapOf()
    private var observed: Map<String, CloudLearningItem> = emptyMap()
    var inflight: CloudLearningBatch? = null

    val records: List<CloudLearningItem>
        get() = items.values.filter { !it.deleted }

    fun observe(records: List<CloudLearningItem>) {
        val current = records.associateBy { it.key }
        // Walks the union of current and previously observed keys so a removed record is seen; it
        // gets a null payload and is stored as deleted.
        current.keys.plus(observed.keys).forEach { key ->
            val old = observed[key]
            val new = current[key]
            if (CloudLearningData.comparable(old?.payload) == CloudLearningData.comparable(new?.payload)) {
                return@forEach
            }
            // A key already deleted in items is not revived by local edits unless its new kind is
            // "hiddenWord".
            if (items[key]?.deleted == true && new?.kind != "hiddenWord") {
                return@forEach
            }
            // Only the latest mutation per key is kept, based on the last received version, or 0
            // for a new key.
            pending[key] = CloudLearningPending(
                mutation = CloudLearningMutation(
                    kind = new?.kind ?: old!!.kind,
                    id = new?.id ?: old!!.id,
                    payload = new?.payload,
                    baseVersion = items[key]?.version ?: 0L,
                ),
            )
            items[key] = CloudLearningItem(
                new?.kind ?: old!!.kind,
                new?.id ?: old!!.id,
                items[key]?.version ?: 0L,
                new == null,
                new?.payload,
            )
        }
        observed = current
    }

    /**
     * The maps are copied, so later puts on this journal don't show in the copy, though the stored
     * values are the same objects.
     */
    fun snapshot(): CloudLearningJournal {
        val journal = CloudLearningJournal()
        journal.cursor = cursor
        journal.items.putAll(items)
        journal.pending.putAll(pending)
        journal.observed = observed.toMap()
        journal.inflight = inflight
        return journal
    }

    fun markApplied() {
        // Makes the current non-deleted items the baseline that the next observe compares against.
        observed = records.associateBy { it.key }
    }

    fun receive(remote: List<CloudLearningItem>, batch: CloudLearningBatch? = null) {
        remote.forEach { item ->
            val key = item.key
            // Older remote versions are skipped; an equal version is still applied.
            if (item.version < (items[key]?.version ?: 0L)) {
                return@forEach
            }
            if (item.deleted) {
                pending.remove(key)
                items[key] = item.copy(payload = null)
                return@forEach
            }
            val send = batch?.pending?.firstOrNull { it.mutation.key == key }
            // The pending entry is cleared only if its nonce matches the one sent, so a newer
            // local edit stays pending.
            if (send != null && pending[key]?.nonce == send.nonce) {
                pending.remove(key)
            }
            if (pending[key] == null) {
                items[key] = item
                return@forEach
            }
            items[key] = items.getValue(key).copy(version = item.version)
            pending[key] = pending.getValue(key).let {
                it.copy(mutation = it.mutation.copy(baseVersion = item.version))
            }
        }
        // Only a reply with the in-flight request ID frees the slot for nextBatch.
        if (batch != null && batch.requestID == inflight?.requestID) {
            inflight = null
        }
    }

    fun nextBatch(): CloudLearningBatch? {
        inflight?.let { return it }
        val selected = mutableListOf<CloudLearningPending>()
        // At most 32 mutations in key order, so 40 pending send the first 32 keys.
        for (mutation in pending.toSortedMap().values.take(32)) {
            val body = CloudLearningBatch(pending = selected + mutation).body()
            // Stop once the serialized batch body would exceed the size limit.
            if (body.toString().toByteArray().size > 4_000_000) {
                // Fails if the first mutation alone exceeds the limit.
                require(selected.isNotEmpty())
                break
            }
            selected.add(mutation)
        }
        return selected.takeIf { it.isNotEmpty() }
            ?.let { CloudLearningBatch(pending = it) }
            ?.also { inflight = it }
    }
}
