/*
 * Holds input, output and search counts, each defaulting to zero when omitted.
 */
package chat.mural.network

data class APIUsage(
    val input: Int = 0,
    val output: Int = 0,
    val searches: Int = 0
)
