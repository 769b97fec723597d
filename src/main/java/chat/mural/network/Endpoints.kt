/*
 * Each getter reads its system property on every access, so a property set after start applies to
 * the next request built.
 */
package chat.mural.network

import chat.mural.BuildConfig

/**
 * Where the app's hosts are: the build's values, unless a system property points elsewhere (the
 * tests and the start command point them at the stand-ins in stubs/).
 */
object Endpoints {
    val managedOrigin: String get() = System.getProperty("mural.managedOrigin") ?: BuildConfig.MANAGED_API_ORIGIN
    val openAIBase: String get() = System.getProperty("mural.openAIBase") ?: "https://api.openai.com"
}
