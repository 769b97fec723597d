package chat.mural.core

/**
 * A Language Module: the identity of a target language together with the guidance and copy
 * that the rest of the app interpolates for it.
 */
data class LanguageModule(
    /** The module id. */
    val id: String,
    /** The human name, interpolated into copy ("A little Carioca", "Carioca · Rio de Janeiro"). */
    val name: String,
    /** The target language name in its own terms. */
    val nativeName: String,
    /** The variety shown in Settings next to [name]. */
    val variety: String,
    /** The locale of the target language. */
    val locale: String,
    /** The greeting for this language. */
    val greeting: String,
    /** The word for "hello" in this language. */
    val greetingWord: String,
    /** Guidance on speech in the target language. */
    val speechGuidance: String,
    /** Guidance on writing in the target language. */
    val writingGuidance: String,
    /** Guidance on lemmas in the target language. */
    val lemmaGuidance: String,
    /** The teaching focus items of the module. */
    val teachingFocus: List<String>,
    /** The topic placeholder copy. */
    val topicPlaceholder: String,
    /** The reply used while lookup is unavailable. */
    val lookupUnavailableReply: String,
    /** Optional per-module overrides of the shared theme catalog, keyed by theme [id]; empty keeps the shared themes. */
    val themeOverrides: Map<String, ConversationTheme> = emptyMap(),
) {
    /** The module's theme catalog: the shared [Themes] with any per-module [themeOverrides] applied by id. */
    val themes: List<ConversationTheme>
        get() = Themes.shared.map { themeOverrides[it.id] ?: it }

    /** The default title, e.g. "A little Carioca". */
    val defaultTitle: String get() = "A little $name"

    /** The talk title, e.g. "A little everyday Carioca". */
    val talkTitle: String get() = "A little everyday $name"

    /** The Settings line, e.g. "Carioca · Rio de Janeiro, Brazil". */
    val settingsTitle: String get() = "$name · $variety"
}
