/*
 * Feeds synthetic frames and noise to a single Decoder and checks the events it reports: field
 * values and arrival sample for both profiles, repair of a damaged symbol, reporting of a bad CRC,
 * and silence on noise.
 */
package poc.crowdlight

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Random

class DecoderTest {
    private fun decode(p: Profile, audio: FloatArray): List<DecodeEvent> {
        val events = mutableListOf<DecodeEvent>()
        // Trailing silence is added, and the whole array is processed in one call; level reports
        // are ignored.
        val all = audio + silence(1.5)
        Decoder(FS, p, { events += it }, {}).process(all, all.size)
        return events
    }

    @Test
    fun cleanFrameDecodesWithItsFieldsAndArrival() {
        for (p in listOf(Protocol.PROFILES[0], Protocol.LEGACY_A8)) {
            val e = decode(p, silence(0.25) + frameAudio(p, 5, 0x234, 0x061403, 200)).single()
            assertTrue(p.name, e.crcOk && !e.repaired)
            assertEquals(Frame(5, 0x234, 0x061403, 200), e.frame)
            // The reported arrival lies within 5 samples of the frame's start after 0.25 s of
            // silence.
            assertEquals(0.25 * FS, e.arrivalSample.toDouble(), 5.0)
        }
    }

    @Test
    fun damagedSymbolIsRepairedAndBadCrcIsReported() {
        val p = Protocol.PROFILES[0]
        val fixed = decode(p, frameAudio(p, 1, 101, 500, 100, damaged = 7)).single()
        assertTrue(fixed.crcOk && fixed.repaired)
        assertEquals(101, fixed.frame.cueId)
        val bad = decode(p, frameAudio(p, 1, 101, 500, 100, badCrc = true)).single()
        assertTrue(!bad.crcOk)
    }

    @Test
    fun noiseGivesNoFrame() {
        val r = Random(7)
        // Seeded Gaussian noise (σ 0.1, 3 s) keeps the test repeatable.
        assertEquals(0, decode(Protocol.PROFILES[0], FloatArray(3 * FS) { (r.nextGaussian() * 0.1).toFloat() }).size)
    }
}
