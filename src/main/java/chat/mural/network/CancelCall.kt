/*
 * Handler that cancels the wrapped OkHttp call, ignoring any cause given.
 */
package chat.mural.network

import okhttp3.Call

internal class CancelCall(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) { call.cancel() }
}
