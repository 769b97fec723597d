package chat.mural.network

import android.content.Context
import android.os.Build
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextLanguage
import chat.mural.core.Passage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// On-device language identification over a passage's own text, backed by the
// platform's TextClassificationManager.detectLanguage.
//
// Available only on Android 10+ (API 29).
// On older versions `detect` returns null.
class LanguageDetector(private val context: Context) {
    data class Hypothesis(val languageID: String, val confidence: Double)

    suspend fun detect(text: String): Hypothesis? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        /**
         * Detection runs on Dispatchers.Default because TextClassifier calls must stay off the
         * main thread.
         */
        return withContext(Dispatchers.Default) {
            // A missing service yields null, the same as an old API level.
            val classifier = context.getSystemService(TextClassificationManager::class.java)
                ?.textClassifier
                ?: return@withContext null
            val result = classifier.detectLanguage(
                TextLanguage.Request.Builder(text).build(),
            )
            // An empty result yields null rather than letting getLocale(0) fail.
            if (result.localeHypothesisCount == 0) return@withContext null
            // Hypotheses are ordered by descending confidence, so index 0 is the most likely
            // locale.
            val top = result.getLocale(0)
            Hypothesis(
                languageID = normalizeLanguageID(top.language),
                confidence = result.getConfidenceScore(top).toDouble(),
            )
        }
    }

    companion object {
        // Only passages longer than 70 characters that were not the last
        // redirected one are checked.
        fun shouldCheck(passage: Passage?, lastRedirectedPassageID: String?): Boolean {
            val passage = passage ?: return false
            return passage.text.length > 70 &&
                    passage.id != lastRedirectedPassageID
        }

        // Lowercases the code and maps Norwegian "no" to "nb".
        fun normalizeLanguageID(code: String): String {
            // Lowercasing first lets "NO" map to "nb" too, and "EN" becomes "en".
            val lowered = code.lowercase()
            return if (lowered == "no") "nb" else lowered
        }
    }
}
