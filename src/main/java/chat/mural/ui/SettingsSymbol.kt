/*
 * Lists five settings symbols, and declaration order fixes each ordinal.
 */
package chat.mural.ui

enum class SettingsSymbol {
    ACCOUNT,
    KEY,
    EXPORT,
    IMPORT,
    HISTORY,
}
