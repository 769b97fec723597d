/*
 * Chooses how a call's audio is routed. The functions are generic over the device type, so callers
 * supply the identity and type lookups: LiveTransport passes AudioManager devices on Android S and
 * later, and output types before that. For example, a current built-in speaker with a USB headset
 * available yields the headset, while a list holding only an earpiece yields null.
 */
package chat.mural.network

import android.media.AudioDeviceInfo

// Keeps the current device unless it is the earpiece or built-in speaker; otherwise prefers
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
        ?.takeIf { typeOf(it) !in listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) }
    // The earpiece is never returned. With no match this is null.
    return sticky
        ?: available.firstOrNull { typeOf(it) in listOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET) }
        ?: available.firstOrNull { typeOf(it) in listOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_HEARING_AID) }
        ?: available.firstOrNull { typeOf(it) == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
}

// True when no headset-like output is available and Bluetooth SCO is off.
fun shouldUseLegacySpeakerphone(
    availableTypes: List<Int>,
    bluetoothScoOn: Boolean,
): Boolean = !bluetoothScoOn && availableTypes.none {
    // Bluetooth types are not in this list; an active SCO link is what keeps the speaker off for
    // them. Example: outputs [TYPE_BUILTIN_SPEAKER] with SCO off give true, and adding
    // TYPE_USB_DEVICE gives false.
    it in listOf(
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_HEARING_AID,
    )
}
