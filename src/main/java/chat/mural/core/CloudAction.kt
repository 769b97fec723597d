/*
 * Closed set of actions, so a when over CloudAction can cover every case without an else.
 */
package chat.mural.core

sealed interface CloudAction {
    data object StartVoice : CloudAction
    data object Help : CloudAction
    data class SendTyped(val text: String) : CloudAction
    data class CurrentTopic(val query: String) : CloudAction

    data class Lookup(val word: String, val sentence: String) : CloudAction
}
