/*
 * Serializable provider flags; any flag absent from decoded input stays false.
 */
package chat.mural.core

import kotlinx.serialization.Serializable

@Serializable
data class AccountProviders(
    val googleAndroid: Boolean = false,
    val demo: Boolean = false,
    val email: Boolean = false,
)
