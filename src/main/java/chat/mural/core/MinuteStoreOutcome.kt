/*
 * Result kinds that a MinuteStoreEvent can report.
 */
package chat.mural.core

enum class MinuteStoreOutcome {
    OPENED,
    PURCHASES_UPDATED,
    CANCELED,
    UNAVAILABLE,
    ALREADY_OWNED,
    FAILED,
}
