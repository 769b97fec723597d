/*
 * Keeps one theme catalog per server origin, loaded from private shared preferences at
 * construction and published through a StateFlow, with null if nothing is stored or decoding
 * fails. refresh fetches the origin's /v1/themes endpoint at most once every 30 seconds and only
 * accepts a 200 response of bounded size. It then stores and publishes the fetched catalog only
 * when its revision is higher than the current one. A mutex held with tryLock makes overlapping
 * refresh calls return at once instead of queuing.
 */
package chat.mural.network

import android.content.Context
import android.os.SystemClock
import chat.mural.core.ThemeCatalog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class CloudThemes(context: Context, private val origin: String) {
    private val storage = context.getSharedPreferences("sayni-cloud-themes-v1", Context.MODE_PRIVATE)
    private val current = MutableStateFlow(
        runCatching {
            storage.getString(origin, null)?.toByteArray()?.let(ThemeCatalog::decode)
        }.getOrNull()
    )
    val catalog: StateFlow<ThemeCatalog?> = current.asStateFlow()
    private val lock = Mutex()
    /**
     * Long.MIN_VALUE means no check has happened yet, so the first refresh is never throttled.
     */
    private var lastCheck = Long.MIN_VALUE
    /**
     * Redirects are not followed, so a 3xx response ends the refresh at the status check.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    suspend fun refresh() {
        // The early return sits before the try, so finally only unlocks a mutex this call actually
        // acquired.
        if (!lock.tryLock()) return
        try {
            val now = SystemClock.elapsedRealtime()
            if (lastCheck != Long.MIN_VALUE && now - lastCheck < 30_000) return
            // The timestamp is set before the request, so a failed fetch still blocks retries for
            // 30 seconds.
            lastCheck = now
            withContext(Dispatchers.IO) {
                val request = Request.Builder().url("${origin.trimEnd('/')}/v1/themes")
                // A 304 reply to this header is not 200, so the refresh ends without changes.
                current.value?.let { request.header("If-None-Match", "\"themes-${it.revision}\"") }
                http.newCall(request.build()).execute().use { response ->
                    if (response.code != HttpURLConnection.HTTP_OK) return@withContext
                    val body = response.body ?: return@withContext
                    if (body.contentLength() > 512 * 1024) return@withContext
                    val source = body.source()
                    val buffer = Buffer()
                    // Read in chunks, stopping at most one byte past the 512 KiB limit.
                    while (buffer.size <= 512 * 1024 && source.read(buffer, minOf(8 * 1024L, 512 * 1024 + 1 - buffer.size)) != -1L) {}
                    val bytes = buffer.readByteArray()
                    val fetched = ThemeCatalog.decode(bytes)
                    // With no catalog the baseline is 0. If the stored revision is 7, a fetched
                    // revision of 7 is ignored and 8 replaces it.
                    if (fetched.revision > (current.value?.revision ?: 0L)) {
                        // commit writes synchronously before the new catalog is published.
                        storage.edit().putString(origin, String(bytes)).commit()
                        current.value = fetched
                    }
                }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (e: Exception) {
        } finally {
            lock.unlock()
        }
    }
}
