/*
 * Renders the body of a notices dialog: a header row holding a title and a close button, above a
 * scrolling list of text blocks. The blocks come from a State, and each one is drawn with a title
 * style when it is a heading and with body text otherwise.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import chat.mural.R

/**
 * Takes the State rather than its value, so the read happens inside the list builder and changes
 * to the blocks reach the list.
 */
@Composable
internal fun NoticesDialogContent(
    blocks: State<List<NoticeBlock>>,
    onDismiss: () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(start = 20.dp, top = 12.dp, end = 8.dp),
        ) {
            // Weight 1 gives the title all the width the button leaves, keeping the button at the
            // end; the heading semantics mark it for accessibility navigation.
            Text(
                text = stringResource(R.string.settings_open_source_notices),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier
                    .weight(1f)
                    .semantics { heading() },
            )
            // Dismissal is left to the caller through onDismiss.
            MuralTextButton(onClick = onDismiss) {
                Text(text = stringResource(R.string.action_close))
            }
        }
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .testTag("notices-list"),
            contentPadding = PaddingValues(20.dp),
        ) {
            // No keys are given, so items are tracked by position; an empty list shows only the
            // header.
            items(blocks.value) { block ->
                Text(
                    text = block.text,
                    modifier = Modifier.defaultMinSize(minHeight = 48.dp),
                    style = if (block.isHeading) {
                        MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
                    } else {
                        MaterialTheme.typography.bodyMedium
                    },
                )
            }
        }
    }
}
