/*
 * A cited source that only gives out its URL when the URL parses as an absolute http or https link
 * with a host, in any letter case.
 */
package chat.mural.core

import java.net.URI
import kotlinx.serialization.Serializable

@Serializable
data class SourceLink(val title: String, val url: String) {
    /** The URL when it is an absolute http(s) link with a host; any other scheme gives null. */
    fun safeUrl(): String? = runCatching { URI(url) }.getOrNull()
        ?.takeIf { (it.scheme.equals("https", true) || it.scheme.equals("http", true)) && !it.host.isNullOrEmpty() }
        ?.let { url }
}
