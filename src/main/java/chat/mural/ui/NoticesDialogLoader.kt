/*
 * Turns notice asset files into one flat list: per file, a heading block with its name, then one
 * block per non-blank paragraph.
 */
package chat.mural.ui

import android.content.res.AssetManager

import kotlin.text.Regex

internal suspend fun loadNoticeBlocks(assets: AssetManager): List<NoticeBlock> {
    val blocks = mutableListOf<NoticeBlock>()

    NOTICE_FILES.forEach { fileName ->
        val contents = assets.open(fileName).bufferedReader().use { it.readText() }
        // Paragraphs are separated by blank lines.
        val paragraphs = contents.split(Regex("\\n\\s*\\n"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        // The heading is added even when a file has no paragraphs.
        blocks += NoticeBlock(text = fileName, isHeading = true)
        blocks += paragraphs.map { paragraph ->
            NoticeBlock(text = paragraph, isHeading = false)
        }
    }

    return blocks
}
