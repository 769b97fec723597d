/*
 * Implements TeachingClient by forwarding each request to client.helper with the lease owner's
 * account ID and the lease's session ID. Streamed meaning requests fix schema to null, search off
 * and purpose MEANING, and pass onText through.
 */
package chat.mural.network

import kotlinx.serialization.json.JsonObject

internal class HostedLeaseTeaching(
    private val client: HostedAPIClient,
    private val lease: HostedAPIClient.HostedLease,
) : TeachingClient {
    /**
     * A null purpose throws HostedFailure.InvalidRequest before helper is ever called.
     */
    override suspend fun respond(
        instructions: String,
        input: String,
        schema: JsonObject?,
        search: Boolean,
        purpose: HelperPurpose?,
    ): APIResult = client.helper(
        lease.owner.accountID,
        lease.sessionID,
        instructions,
        input,
        schema,
        search,
        purpose ?: throw HostedFailure.InvalidRequest,
    )

    override suspend fun streamMeaning(
        instructions: String,
        input: String,
        onText: (String) -> Unit,
    ): APIResult = client.helper(
        lease.owner.accountID,
        lease.sessionID,
        instructions,
        input,
        schema = null,
        search = false,
        purpose = HelperPurpose.MEANING,
        onText = onText,
    )
}
