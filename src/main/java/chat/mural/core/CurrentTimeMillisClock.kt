/*
 * Supplies the current wall-clock time in milliseconds as a plain function value.
 */
package chat.mural.core

internal object CurrentTimeMillisClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
