// Stand-in for WebRTC's DataChannel (io.github.webrtc-sdk:android 125.6422.07), test and start time
// only. Its messages travel over a loopback TCP socket, each a 4-byte length and the bytes
// (chat.mural.stubs.DataChannelWire); the peer at the other end is chat.mural.stubs.RealtimePeer.
package org.webrtc

import chat.mural.stubs.DataChannelWire
import java.io.IOException
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService

class DataChannel internal constructor(private val label: String, private val signaling: ExecutorService) {
    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    class Init {
        @JvmField var ordered = true
        @JvmField var negotiated = false
        @JvmField var id = -1
    }

    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    @Volatile
    private var state = State.CONNECTING
    @Volatile
    private var observer: Observer? = null
    @Volatile
    private var socket: Socket? = null

    fun label(): String = label
    fun state(): State = state

    fun registerObserver(observer: Observer) {
        this.observer = observer
    }

    fun unregisterObserver() {
        observer = null
    }

    /** Sends one message; false unless the channel is open, as WebRTC answers. */
    fun send(buffer: Buffer): Boolean {
        val socket = socket ?: return false
        if (state != State.OPEN) return false
        val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.duplicate().get(it) }
        return try {
            synchronized(this) { DataChannelWire.write(socket.getOutputStream(), bytes) }
            true
        } catch (e: IOException) {
            false
        }
    }

    fun close() {
        val socket = socket
        if (state == State.CLOSED) return
        change(State.CLOSING)
        runCatching { socket?.close() }
        change(State.CLOSED)
    }

    /**
     * Frees nothing in this stub; in WebRTC it frees the native channel, and later calls on it
     * throw IllegalStateException.
     */
    fun dispose() {}

    /** Opens the channel on the connected socket and reads the peer's messages until it closes. */
    internal fun attach(socket: Socket) {
        if (state != State.CONNECTING) return socket.close()
        this.socket = socket
        change(State.OPEN)
        Thread({
            try {
                val input = socket.getInputStream()
                while (true) {
                    val bytes = DataChannelWire.read(input) ?: break
                    // Every message arrives with binary false because send drops the sender's
                    // flag, whereas WebRTC keeps the flag each message was sent with.
                    post { observer?.onMessage(Buffer(ByteBuffer.wrap(bytes), false)) }
                }
            } catch (e: IOException) {
            }
            if (state != State.CLOSED) change(State.CLOSED)
        }, "webrtc-data-$label").apply { isDaemon = true }.start()
    }

    private fun change(next: State) {
        state = next
        post { observer?.onStateChange() }
    }

    /** Runs [block] where the observer's callbacks run; after the factory is disposed, nowhere. */
    private fun post(block: () -> Unit) {
        runCatching { signaling.execute(block) }
    }
}
