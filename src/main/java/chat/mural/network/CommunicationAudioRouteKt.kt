@file:JvmName("CommunicationAudioRouteKt")

package chat.mural.network

// Keeps the current device unless it is the earpiece (1) or built-in speaker (2); otherwise prefers
// wired/USB headsets, then Bluetooth/hearing-aid devices, then the built-in speaker.
fun <T> selectCommunicationDevice(
    current: T?,
    available: List<T>,
    sameDevice: (T, T) -> Boolean = { left, right -> left == right },
    typeOf: (T) -> Int,
): T? {
    // A saved device is kept only if it is still available.
    val sticky = current
        ?.let { saved -> available.firstOrNull { sameDevice(it, saved) } }
        ?.takeIf { typeOf(it) !in listOf(2, 1) }
    // The earpiece is never returned. With no match this is null.
    return sticky
        ?: available.firstOrNull { typeOf(it) in listOf(3, 4, 22) }
        ?: available.firstOrNull { typeOf(it) in listOf(7, 26, 23) }
        ?: available.firstOrNull { typeOf(it) == 2 }
}

// True when no headset-like output is available and Bluetooth SCO is off.
fun shouldUseLegacySpeakerphone(
    availableTypes: List<Int>,
    bluetoothScoOn: Boolean,
): Boolean = !bluetoothScoOn && availableTypes.none { it in listOf(3, 4, 22, 11, 23) }
