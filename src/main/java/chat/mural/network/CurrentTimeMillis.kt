/*
 * Supplies the system wall-clock time in milliseconds as a function value.
 */
package chat.mural.network

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
