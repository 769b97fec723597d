/*
 * Turns text with bold markers and bracketed links into an AnnotatedString by walking regex
 * matches in order and copying the text between them unchanged.
 */
package chat.mural.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import chat.mural.core.SourceLink

/** `**bold**` and `[label](url)` over plain text; a link whose URL is not safe keeps only its label. */
private val INLINE_MARKDOWN = Regex("""\[([^\]]+)]\(([^)\s]+)\)|\*\*(.+?)\*\*""")

fun inlineMarkdown(text: String): AnnotatedString = buildAnnotatedString {
    var cursor = 0
    for (match in INLINE_MARKDOWN.findAll(text)) {
        // Copies the unmatched text between the previous match and this one.
        append(text.substring(cursor, match.range.first))
        // Groups from the branch that did not match come back empty, so a link match has an empty
        // bold and a bold match has an empty label and url.
        val (label, url, bold) = match.destructured
        val safeUrl = SourceLink(label, url).safeUrl()
        when {
            bold.isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(bold) }
            safeUrl != null ->
                withLink(
                    LinkAnnotation.Url(
                        safeUrl,
                        styles = TextLinkStyles(SpanStyle(color = MuralColors.orange)),
                    ),
                ) { append(label) }
            else -> append(label)
        }
        // range.last is inclusive, hence the +1; for "**b**" at 0 the cursor moves to 5.
        cursor = match.range.last + 1
    }
    // Appends what follows the last match, or the whole text when nothing matched.
    append(text.substring(cursor))
}
