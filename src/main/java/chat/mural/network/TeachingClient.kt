package chat.mural.network

import kotlinx.serialization.json.JsonObject

/** What a helper call is for; the managed API admits each purpose on its own. */
enum class HelperPurpose { MEANING, TOPIC, HELP, ASSESSMENT }

/** Text calls beside a live talk: a reply (optionally to a JSON [schema], optionally searching) and a streamed meaning. */
interface TeachingClient {
    suspend fun respond(
        instructions: String,
        input: String,
        schema: JsonObject? = null,
        search: Boolean = false,
        purpose: HelperPurpose? = null,
    ): APIResult

    suspend fun streamMeaning(
        instructions: String,
        input: String,
        onText: (String) -> Unit,
    ): APIResult
}
