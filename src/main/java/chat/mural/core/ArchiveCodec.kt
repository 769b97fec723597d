/*
 * Turns an Archive into UTF-8 JSON bytes and back, checking size, schema version and languages on
 * the way in.
 */
package chat.mural.core

import kotlinx.serialization.json.Json

/** The archive's JSON form, as exported, imported and stored. */
object ArchiveCodec {
    const val MAX_BYTES = 150_000_000

    /**
     * Defaults are written so an export carries every field, and unknown keys are skipped so a
     * file with extra fields still decodes.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    fun encode(archive: Archive): ByteArray = json.encodeToString(Archive.serializer(), archive).toByteArray(Charsets.UTF_8)

    /**
     * Throws [ArchiveError]: TOO_LARGE over [MAX_BYTES], UNSUPPORTED_VERSION for a schema other
     * than 2, UNSUPPORTED_LANGUAGE for a talk in a language the registry lacks, INVALID otherwise.
     */
    fun decode(bytes: ByteArray): Archive {
        // Size is checked before the bytes become a string, so oversized input is refused without
        // being parsed.
        if (bytes.size > MAX_BYTES) throw ArchiveError.TOO_LARGE
        val archive = try {
            json.decodeFromString(Archive.serializer(), bytes.toString(Charsets.UTF_8))
        } catch (_: Exception) {
            // Every parse or shape error becomes INVALID, so callers only ever see ArchiveError.
            throw ArchiveError.INVALID
        }
        if (archive.schemaVersion != 2) throw ArchiveError.UNSUPPORTED_VERSION
        if (archive.sessions.any { LanguageRegistry.get(it.languageID) == null }) throw ArchiveError.UNSUPPORTED_LANGUAGE
        return archive
    }
}
