package chat.mural.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import chat.mural.core.CaptionWords

/**
 * The caption with each word that has a lookup form made clickable; [onWord] receives that lookup
 * form. Segments without a lookup pass through as plain text.
 */
fun captionLinks(caption: String, languageID: String, onWord: (String) -> Unit): AnnotatedString =
    buildAnnotatedString {
        for (segment in CaptionWords.segments(caption, languageID)) {
            val lemma = segment.lookup
            // A segment with no lookup form stays plain text, with no link.
            if (lemma == null) {
                append(segment.text)
            } else {
                // The tag and the click callback both carry the lookup form, so onWord gets the
                // lemma rather than the displayed word.
                withLink(LinkAnnotation.Clickable(tag = lemma, linkInteractionListener = { onWord(lemma) })) {
                    append(segment.text)
                }
            }
        }
    }
