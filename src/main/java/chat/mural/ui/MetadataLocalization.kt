package chat.mural.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import chat.mural.R
import org.json.JSONObject

/**
 * Not synchronized. It is filled once per language on first use and never cleared.
 */
private val metadataCopies = mutableMapOf<String, JSONObject>()

/**
 * Interface-locale overlay for metadata text: under a Korean or Japanese interface, [text] is looked
 * up in the bundled copy for that language (loaded once and cached), falling back to [text] itself.
 */
@Composable
fun localizedMetadata(text: String): String {
    // Only the first locale in the list is consulted.
    val language = LocalConfiguration.current.locales[0].language
    val context = LocalContext.current
    // Any other language returns early, before any resource is read.
    val resource = when (language) {
        "ko" -> R.raw.interface_ko
        "ja" -> R.raw.interface_ja
        else -> return text
    }
    val overlay = metadataCopies.getOrPut(language) {
        context.resources.openRawResource(resource).bufferedReader().use { JSONObject(it.readText()) }
    }
    // A key missing from the overlay falls back to the original text.
    return overlay.optString(text, text)
}
