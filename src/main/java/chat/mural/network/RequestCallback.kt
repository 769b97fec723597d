/*
 * Bridges an OkHttp callback into a suspended coroutine. A 200 response body is read with
 * client.readBounded, parsed as a JSON object, mapped by transform and used to resume the
 * continuation. I/O failures become Unconfirmed, and other exceptions become their own
 * HostedFailure or InvalidResponse.
 */
package chat.mural.network

import java.io.IOException
import java.net.HttpURLConnection
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class RequestCallback<T>(
    private val continuation: CancellableContinuation<T>,
    private val onUndelivered: (T) -> Unit,
    private val client: HostedAPIClient,
    private val transform: (JsonObject) -> T,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (continuation.isActive) continuation.resumeWithException(HostedFailure.Unconfirmed)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val result = response.use {
                if (it.code != HttpURLConnection.HTTP_OK) throw client.httpFailure(it)
                transform(client.json.parseToJsonElement(client.readBounded(it)).jsonObject)
            }
            // If the coroutine is already inactive or cancels during resumption, the value goes to
            // onUndelivered instead of being dropped.
            if (continuation.isActive) continuation.resume(result, { _, value, _ -> onUndelivered(value) })
            else onUndelivered(result)
        } catch (error: Exception) {
            val failure = error as? HostedFailure ?: HostedFailure.InvalidResponse
            // Failures that arrive after cancellation are discarded.
            if (continuation.isActive) continuation.resumeWithException(failure)
        }
    }
}
