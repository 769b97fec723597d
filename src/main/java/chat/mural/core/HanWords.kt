/*
 * Turns a list of text segments into dictionary words by looking ahead a few segments and keeping
 * the longest joined match.
 */
package chat.mural.core

object HanWords {
    // Greedily joins up to four adjacent segments into the longest known word.
    fun merge(segments: List<String>, words: Set<String>): List<String> {
        val result = mutableListOf<String>()
        var index = 0
        while (index < segments.size) {
            // Near the end fewer segments remain, so the look-ahead shrinks; with one segment left
            // the loop below does not run.
            val longestCount = minOf(4, segments.size - index)
            // If nothing matches, the single segment is kept as it is, even when it is not in
            // words.
            var count = 1
            var word = segments[index]
            // Tries the longest join first; e.g. segments 中,国,人 with words {中国}: 中国人 misses, 中国
            // hits, giving 中国 and then 人.
            for (length in longestCount downTo 2) {
                val candidate = segments
                    .subList(index, index + length)
                    .joinToString("")
                if (words.contains(candidate)) {
                    count = length
                    word = candidate
                    break
                }
            }
            result.add(word)
            index += count
        }
        return result
    }
}
