/*
 * Shared format checks: UUID-shaped handles, identifiers of 1–200 characters starting
 * alphanumeric, and purchase tokens of 1–4096 printable non-space ASCII characters.
 */
package chat.mural.core

private const val MAX_MINUTE_MS = 86_400_000L
val minuteUUID = Regex("""[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}""")
val minuteIdentifier = Regex("""[A-Za-z0-9][A-Za-z0-9._:-]{0,199}""")

fun validPurchaseToken(value: String): Boolean =
    value.length in 1..4096 && value.all { it.code in 0x21..0x7e }
