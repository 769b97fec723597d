package chat.mural.core

/**
 * A Language Module: the identity of a target language together with the guidance and copy
 * that the rest of the app interpolates for it.
 */
data class LanguageModule(
    /** The module id. */
    val id: String,
    /** The human name, interpolated into copy ("A little Carioca", "Carioca · Rio de Janeiro"). */
    val nativeName: String,
    /** The target language name in its own terms. */
    val endonym: String,
    /** The variety shown in Settings next to [nativeName]. */
    val variantName: String,
    /** The locale of the target language. */
    val locale: String,
    /** The greeting for this language. */
    val initialMessage: String,
    /** The word for "hello" in this language. */
    val greetingWord: String,
    /** Guidance on speech in the target language. */
    val pronunciationInstruction: String,
    /** Guidance on writing in the target language. */
    val spellingInstruction: String,
    /** Guidance on lemmas in the target language. */
    val messageIdentityInstruction: String,
    /** The teaching focus items of the module. */
    val proficiencyDescriptions: List<String>,
    /** The topic placeholder copy. */
    val insightPlaceholder: String,
    /** The reply used while lookup is unavailable. */
    val offlineVocabularyMessage: String,
    /** Optional per-module overrides of the shared theme catalog, keyed by theme [id]; empty keeps the shared themes. */
    val themeOverrides: Map<String, ConversationTheme> = emptyMap(),
) {
    /** The module's theme catalog: the shared [Themes] with any per-module [themeOverrides] applied by id. */
    val themes: List<ConversationTheme>
        get() = Themes.shared.map { themeOverrides[it.id] ?: it }

    /** The default title, e.g. "A little Carioca". */
    val defaultTitle: String get() = "A little $nativeName"

    /** The talk title, e.g. "A little everyday Carioca". */
    val talkTitle: String get() = "A little everyday $nativeName"

    /** The Settings line, e.g. "Carioca · Rio de Janeiro, Brazil". */
    val settingsTitle: String get() = "$nativeName · $variantName"
}
