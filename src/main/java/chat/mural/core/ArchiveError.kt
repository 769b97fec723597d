/*
 * Exception type with exactly four shared instances, one per Kind, since the private constructor
 * blocks creating others.
 */
package chat.mural.core

/** Archive failure, identified by its [kind]. */
class ArchiveError private constructor(val kind: Kind) : Exception() {
    enum class Kind { TOO_LARGE, UNSUPPORTED_VERSION, UNSUPPORTED_LANGUAGE, INVALID }

    /**
     * Each instance is built once, so its stack trace comes from companion initialisation, not
     * from where it is thrown.
     */
    companion object {
        val TOO_LARGE: ArchiveError = ArchiveError(Kind.TOO_LARGE)
        val UNSUPPORTED_VERSION: ArchiveError = ArchiveError(Kind.UNSUPPORTED_VERSION)
        val UNSUPPORTED_LANGUAGE: ArchiveError = ArchiveError(Kind.UNSUPPORTED_LANGUAGE)
        val INVALID: ArchiveError = ArchiveError(Kind.INVALID)
    }
}
