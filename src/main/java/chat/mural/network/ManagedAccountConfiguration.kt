package chat.mural.network

import chat.mural.BuildConfig

/** Where the managed API is, and the Google server client ID its sign-in requests name. */
class ManagedAccountConfiguration(val origin: String, val googleServerClientID: String) {
    companion object {
        /** The configuration from the settings; null only when no origin is set. */
        fun current(): ManagedAccountConfiguration? =
            Endpoints.managedOrigin.trimEnd('/').takeIf { it.isNotBlank() }?.let {
                ManagedAccountConfiguration(it, BuildConfig.GOOGLE_SERVER_CLIENT_ID)
            }
    }
}
