/*
 * Checks the pure helpers: Protocol's field decoding, the WAV header WavWriter leaves on close,
 * ZoneTracker's zone choice and duplicate window, and isNewCue.
 */
package poc.crowdlight

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class RulesTest {
    @Test
    fun protocolFieldHelpers() {
        assertEquals(7, Protocol.actionOfFrame(6, 2 shl 9))
        assertEquals(4, Protocol.actionOfFrame(1, 7 shl 9))
        // 17 = 3 × 5 + 2, so screen action 3 and torch action 2; out-of-range values such as 20
        // and -1 give 0.
        assertEquals(3 to 2, Protocol.screenAction(17) to Protocol.torchAction(17))
        assertEquals(0 to 0, Protocol.screenAction(20) to Protocol.torchAction(-1))
        val withLengths = Frame(5, 1, 0x040302, 0)
        // Type 5 splits 0x040302 into screen 3 × 50 = 150 ms, torch 4 × 50 = 200 ms and show units
        // 2; type 4 returns the whole field as show units.
        assertEquals(listOf(150, 200, 2),
            listOf(Protocol.screenLenMs(withLengths), Protocol.torchLenMs(withLengths), Protocol.showUnits(withLengths)))
        val plain = withLengths.copy(type = 4)
        assertEquals(listOf(0, 0, 0x040302), listOf(Protocol.screenLenMs(plain), Protocol.torchLenMs(plain), Protocol.showUnits(plain)))
        assertEquals(3, Protocol.colourIndexOfFrame(512 + 3, 7))
    }

    @Test
    fun wavHeaderIsFilledOnClose() {
        val f = File.createTempFile("wav", ".wav")
        // Only the first 3 samples are written; 9f is never stored.
        WavWriter(f, 48_000).apply { write(floatArrayOf(0.5f, -1.5f, 1f, 9f), 3); close() }
        val b = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(50, b.limit())
        // 44-byte header + 3 × 2 data bytes = 50; RIFF size = 50 − 8 = 42; byte rate = 48 000 × 2.
        assertEquals(listOf(42, 16, 48_000, 96_000, 6),
            listOf(b.getInt(4), b.getInt(16), b.getInt(24), b.getInt(28), b.getInt(40)))
        assertEquals("RIFFWAVEfmt data", String(f.readBytes().sliceArray(listOf(0, 1, 2, 3, 8, 9, 10, 11, 12, 13, 14, 15, 36, 37, 38, 39))))
        // 0.5 becomes 16383, -1.5 is clamped to -32767, and 1 becomes 32767.
        assertArrayEquals(shortArrayOf(16383, -32767, 32767), ShortArray(3) { b.getShort(44 + 2 * it) })
        f.delete()
    }

    @Test
    fun zoneSwitchNeedsMarginForHoldTime() {
        val z = ZoneTracker()
        val z5 = ZoneTracker()
        for (t in 0L..3000L step 100) {
            z.heard(1, -70, t); z.heard(2, -63, t)
            z5.heard(1, -70, t); z5.heard(2, -65, t)
            // A 7 dB lead wins zone 2 only once it has lasted to t = 3000; a 5 dB lead never
            // switches.
            assertEquals("t=$t", if (t < 3000) 1 else 2, z.zone(t))
            assertEquals(1, z5.zone(t))
        }
        assertTrue(z.shows(0, 3000) && z.shows(2, 3000) && !z.shows(1, 3000))
    }

    @Test
    fun zoneFollowsWhatIsStillHeard() {
        val z = ZoneTracker()
        z.heard(0, -40, 0)
        assertEquals(0, z.zone(0))
        z.heard(1, -50, 0); z.heard(2, -80, 1500)
        // Zone 1 is expected at 1500 ms even though the zone-0 beacon was louder.
        assertEquals(1, z.zone(1500))
        // Zone 1 was last heard at 0, so it is gone at 2001 ms; zone 2 goes the same way by 3501
        // ms, leaving 0.
        assertEquals(2, z.zone(2001))
        assertEquals(0, z.zone(3501))
    }

    @Test
    fun duplicateWindowAndNewCue() {
        val z = ZoneTracker()
        val key = CueKey(1, 0, -1, 150, 0)
        assertFalse(z.isDuplicate(key, 1000))
        assertTrue(z.isDuplicate(key, 1060))
        assertFalse(z.isDuplicate(key.copy(color = 0), 1000))
        // The hit at 1060 does not move the window: 1061 is 61 ms after 1000 and counts as new.
        assertFalse(z.isDuplicate(key, 1061))
        assertFalse(z.isDuplicate(key, 20_000))
        assertTrue(isNewCue(null, 5))
        assertFalse(isNewCue(0, 1_000_000_000))
        // Exactly 1 000 000 000 apart is not a new cue; one more is.
        assertTrue(isNewCue(0, 1_000_000_001))
    }
}
