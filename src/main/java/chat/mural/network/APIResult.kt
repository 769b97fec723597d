/*
 * Bundles a reply's text with its source links and usage counts.
 */
package chat.mural.network

import chat.mural.core.SourceLink

data class APIResult(
    val text: String,
    val sources: List<SourceLink>,
    val usage: APIUsage
)
