package chat.mural.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Which output a talk's audio takes (device types as AudioDeviceInfo numbers them). */
class AudioRouteTest {
    private fun pick(current: Int?, vararg available: Int) = selectCommunicationDevice(current, available.toList()) { it }

    @Test fun headsetsBeforeBluetoothBeforeSpeakerAndNeverTheEarpiece() {
        assertEquals(7, pick(7, 2, 3, 7))
        assertEquals(3, pick(2, 2, 7, 3))
        assertEquals(22, pick(1, 1, 2, 26, 22))
        assertEquals(26, pick(9, 1, 2, 26))
        assertEquals(2, pick(null, 1, 2))
        assertNull(pick(1, 1))
        assertEquals("A", selectCommunicationDevice("a", listOf("A"), { x, y -> x.equals(y, true) }) { 8 })
    }

    @Test fun legacySpeakerphoneOnlyWithoutHeadsetOrSco() {
        assertTrue(shouldUseLegacySpeakerphone(listOf(1, 2), false))
        assertFalse(shouldUseLegacySpeakerphone(listOf(1, 2), true))
        listOf(3, 4, 11, 22, 23).forEach { assertFalse(shouldUseLegacySpeakerphone(listOf(2, it), false)) }
    }
}
