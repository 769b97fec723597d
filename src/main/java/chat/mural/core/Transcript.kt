package chat.mural.core

/** Merges fragments into passages: same speaker, close together in time.
 * Typed fragments are never merged with their neighbours. */
object Transcript {
    fun passages(fragments: List<Fragment>): List<Passage> {
        val result = mutableListOf<Passage>()
        // Sorting by index as well keeps input order for fragments with equal start times.
        for (f in fragments.withIndex().sortedWith(compareBy({ it.value.startMS }, { it.index })).map { it.value }) {
            // Merges into the speaker's latest passage, even if other speakers' passages come
            // after it.
            val mergeIdx = result.indexOfLast { it.speaker == f.speaker }
            if (mergeIdx >= 0) {
                val last = result[mergeIdx]
                // Overlapping fragments give a negative gap, so they still merge.
                val close = f.startMS - last.endMS <= 2200
                if (close && !f.typed && !last.fragments.last().typed) {
                    result[mergeIdx] = last.copy(fragments = last.fragments + f)
                    continue
                }
            }
            result.add(Passage(id = f.id, speaker = f.speaker, fragments = listOf(f)))
        }
        return result.sortedBy { it.startMS }
    }
}
