package chat.mural.network

// Close failures are deliberately ignored.
internal suspend fun closeLater(lease: LiveSessionLease) {
    // Only Exception subclasses are swallowed; an Error still reaches the caller.
    try { lease.requestClose() } catch (_: Exception) {}
}
