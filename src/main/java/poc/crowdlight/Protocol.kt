/*
 * Holds the wire constants and the receive-side codec of the cue protocol. toneIndicesToFrame
 * packs received Gray symbols into one 64-bit value, splits it into the 48-bit body and the
 * trailing CRC, checks the CRC with crc8 or crc16 as the profile selects, and unpacks the body
 * into a Frame. The remaining helpers read frame fields as action indices, screen and torch
 * lengths, show offsets and colour slots. chirp builds the sync sweep for a profile.
 */
package poc.crowdlight

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Wire constants and codec of the audio cue protocol.
 *
 * Frame bit layout:
 *   body[6] = type 4 | cueId 12 | showTime 24 | fireDelta 8
 *   frame   = body ++ CRC over body (crcBits wide), sent MSB first as Gray-coded 2-bit symbols.
 */
object Protocol {
    const val TIME_UNIT = 0.01
    /** Frame type of a plain cue. */
    const val TYPE_CUE = 1
    const val BODY_BITS = 48
    const val CHIRP_SECONDS = 0.05
    const val GAP_SECONDS = 0.01
    /** Raised-cosine fade at each chirp edge. */
    const val RAMP_SECONDS = 0.002

    const val BANKS = 4           // symbol i uses tone bank i % BANKS
    const val TONES_PER_BANK = 4  // = 2 bits per symbol
    const val STROBE_HZ = 10

    /** Gray code → 2-bit value. */
    private val GRAY_INV = intArrayOf(0, 1, 3, 2)

    /** Active decoding profiles. */
    val PROFILES = listOf(
        Profile("C", chirpF0 = 17_800.0, chirpF1 = 19_800.0, toneBase = 17_900.0,
            toneStep = 125.0, symbolSeconds = 0.040,
            description = "17.8–19.8 kHz · 40 ms"),
    )
    /**
     * The first version's profile (CRC-8, 20 ms/symbol).
     */
    val LEGACY_A8 = Profile("A8", chirpF0 = 17_800.0, chirpF1 = 19_800.0, toneBase = 17_900.0,
        toneStep = 125.0, symbolSeconds = 0.020, crcBits = 8, description = "first version")

    /**
     * The type field is 4 bits wide, so 0 and 9–15 are not cues.
     */
    fun isCue(type: Int) = type in 1..8

    // Action geometry: action = screen * 5 + torch.
    const val SCREEN_FLASH = 0; const val SCREEN_HOLD = 1; const val SCREEN_STROBE = 3; const val SCREEN_NONE = 2
    /**
     * Torch modes take values 0–4, which is why an action packs screen × 5 + torch into the range
     * 0–19.
     */
    const val TORCH_NONE = 0; const val TORCH_FLASH = 1; const val TORCH_ON = 2; const val TORCH_OFF = 3; const val TORCH_STROBE = 4
    /** 50 ms per length unit. */
    const val LEN_UNIT_MS = 50
    /** Does a frame of this type carry screen/torch lengths in its showTime? */
    fun hasLengths(type: Int) = type >= 5

    /**
     * Action index: the type's bank times 5 plus the torch mode from cueId bits 9–11,
     * capped at 4.
     */
    fun actionOfFrame(type: Int, cueId: Int): Int =
        ((type - 1) % BANKS) * 5 + ((cueId shr 9) and 7).coerceAtMost(4)

    /**
     * Any action outside 0–19 decodes as screen 0 and torch 0. For example, action 17 gives screen
     * 3 (strobe) and torch 2 (on).
     */
    fun screenAction(action: Int): Int = if (action in 0..19) action / 5 else 0
    fun torchAction(action: Int): Int = if (action in 0..19) action % 5 else 0

    /** Screen segment length in **milliseconds** (units of [LEN_UNIT_MS]; 0 for types without lengths). */
    fun screenLenMs(f: Frame): Int =
        if (hasLengths(f.type)) ((f.showTime shr 8) and 255) * LEN_UNIT_MS else 0
    /** Torch segment length in **milliseconds** (units of [LEN_UNIT_MS]; 0 for types without lengths). */
    fun torchLenMs(f: Frame): Int =
        if (hasLengths(f.type)) ((f.showTime shr 16) and 255) * LEN_UNIT_MS else 0
    /** Show offset in units of [TIME_UNIT]: the low 8 bits of showTime for types with lengths,
     * otherwise the whole showTime. */
    fun showUnits(f: Frame): Int = if (hasLengths(f.type)) f.showTime and 255 else f.showTime

    /** Colour slot from the low nine cueId bits. */
    fun colourIndexOfFrame(cueId: Int, colours: Int): Int = (cueId and 511) % colours

    /** CRC-8, polynomial 0x07, initial value 0. */
    fun crc8(data: ByteArray): Int {
        // Bits are processed MSB first. The `and 0xFF` after each shift keeps the register at 8
        // bits.
        var crc = 0
        for (b in data) {
            crc = crc xor (b.toInt() and 0xFF)
            for (i in 0 until 8) {
                crc = (if ((crc and 0x80) != 0) (crc shl 1) xor 0x07 else crc shl 1) and 0xFF
            }
        }
        return crc
    }

    /** CRC-16/CCITT, polynomial 0x1021, initial value 0xFFFF. */
    fun crc16(data: ByteArray): Int {
        // Each byte is XORed into the high byte of the 16-bit register. The mask after each shift
        // drops the bit that is shifted out.
        var crc = 0xFFFF
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            for (i in 0 until 8) {
                crc = (if ((crc and 0x8000) != 0) (crc shl 1) xor 0x1021 else crc shl 1) and 0xFFFF
            }
        }
        return crc
    }

    /** Decodes received Gray symbols into a frame and whether its CRC matched. */
    fun toneIndicesToFrame(indices: IntArray, profile: Profile): Pair<Frame, Boolean> {
        // Two bits are shifted in per symbol. With 32 symbols the Long is exactly full, and any
        // extra leading symbols are shifted out. An index outside 0–3 throws from GRAY_INV.
        var full = 0L
        var crcOk = false
        for (index in indices) {
            // Gray decoding maps index 2 to value 3 and index 3 to value 2. Indices 0 and 1 map to
            // themselves.
            full = (full shl 2) or GRAY_INV[index].toLong()
        }
        // The shift is unsigned because with 64 bits the sign bit may be set. A signed shift would
        // smear it into the body.
        val value = full ushr profile.crcBits
        val body = ByteArray(6)
        for (i in 0 until 6) {
            // The body is serialised big-endian: byte 0 holds bits 40–47 (type and the top of
            // cueId).
            body[i] = ((value ushr ((5 - i) * 8)) and 0xFFL).toInt().toByte()
        }
        // The received CRC is the low crcBits bits of the accumulated value.
        val sent = (full and ((1L shl profile.crcBits) - 1L)).toInt()
        // Exactly 16 selects CRC-16 and every other width uses CRC-8, matching Profile.crcBits.
        if ((if (profile.crcBits == 16) crc16(body) else crc8(body)) == sent) {
            crcOk = true
        }
        // The frame is built even when the CRC fails, so callers must check the returned flag.
        // Field positions are: type bits 44–47, cueId 32–43, showTime 8–31, fireDelta 0–7.
        val frame = Frame(
            ((value ushr 44) and 0xFL).toInt(),
            ((value ushr 32) and 0xFFFL).toInt(),
            ((value ushr 8) and 0xFFFFFFL).toInt(),
            (value and 0xFFL).toInt(),
        )
        return frame to crcOk
    }

    /** Linear chirp from chirpF0 to chirpF1 over [CHIRP_SECONDS], with faded edges. */
    fun chirp(fs: Int, profile: Profile, quadrature: Boolean = false): DoubleArray {
        // At fs = 48 000 this gives n = 2400 samples and a fade of r = 96 samples at each end.
        val n = (fs * CHIRP_SECONDS).roundToInt()
        val sweep = (profile.chirpF1 - profile.chirpF0) / CHIRP_SECONDS
        val r = (fs * RAMP_SECONDS).toInt()
        val out = DoubleArray(n)
        for (i in 0 until n) {
            val t = i.toDouble() / fs
            // The phase is the integral of f0 + sweep·t, so the instantaneous frequency rises
            // linearly and reaches chirpF1 at CHIRP_SECONDS. For profile C the sweep is 2000 /
            // 0.05 = 40 000 Hz/s.
            val phase = (profile.chirpF0 * t + sweep * 0.5 * t * t) * (2.0 * PI)
            val fade = when {
                i < r -> 0.5 - cos(i * PI / r) * 0.5
                // The end ramp mirrors the start ramp by counting samples back from the last one.
                i >= n - r -> 0.5 - cos((n - 1 - i) * PI / r) * 0.5
                else -> 1.0
            }
            // The quadrature variant is the same sweep shifted by a quarter cycle (−cos instead of
            // sin).
            out[i] = (if (quadrature) -cos(phase) else sin(phase)) * fade
        }
        return out
    }
}
