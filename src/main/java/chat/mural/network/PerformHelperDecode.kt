/*
 * Wraps performHelperDecode as a function value with the id and search flag bound.
 */
package chat.mural.network

import kotlinx.serialization.json.JsonObject

internal class PerformHelperDecode(private val id: String, private val search: Boolean) : (JsonObject) -> APIResult {
    override fun invoke(json: JsonObject): APIResult = performHelperDecode(id, search, json)
}
