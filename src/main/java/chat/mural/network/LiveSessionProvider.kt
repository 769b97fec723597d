/*
 * Abstracts creating a live session from a request, returning connection details or throwing the
 * listed API-client or hosted failures.
 */
package chat.mural.network

interface LiveSessionProvider {
    @Throws(
        APIClient.APIException.InvalidResponse::class,
        APIClient.APIException.MissingKey::class,
        HostedFailure.InvalidRequest::class,
        HostedFailure.InvalidResponse::class,
    )
    suspend fun createLiveSession(request: LiveSessionRequest): LiveSessionConnection
}
