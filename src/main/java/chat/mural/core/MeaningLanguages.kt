/*
 * Lists the language names offered for meaning translation and gives a short greeting in each.
 */
package chat.mural.core

object MeaningLanguages {
    val all: List<String> = listOf(
        "English",
        "French",
        "German",
        "Spanish",
        "Norwegian",
        "Portuguese",
        "Italian",
        "Chinese (Simplified)",
        "Polish",
        "Arabic",
        "Ukrainian",
        "Serbian (Latin)",
        "Greek",
        "Tagalog (Filipino)",
        "Japanese",
        "Korean",
    )

    /**
     * The map is rebuilt on every call. "Chinese" is accepted alongside the names in all, and any
     * other unknown name falls back to "Hi!".
     */
    fun greeting(language: String): String = mapOf(
        "English" to "Hi!",
        "French" to "Salut !",
        "German" to "Hallo!",
        "Spanish" to "¡Hola!",
        "Norwegian" to "Hei!",
        "Portuguese" to "Olá!",
        "Italian" to "Ciao!",
        "Chinese (Simplified)" to "你好！",
        "Chinese" to "你好！",
        "Polish" to "Cześć!",
        "Arabic" to "مرحبًا!",
        "Ukrainian" to "Привіт!",
        "Serbian (Latin)" to "Zdravo!",
        "Greek" to "Γεια σου!",
        "Tagalog (Filipino)" to "Kumusta!",
        "Japanese" to "こんにちは！",
        "Korean" to "안녕하세요!",
    )[language] ?: "Hi!"
}
