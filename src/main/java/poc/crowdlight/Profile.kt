/*
 * Describes one parameter set for the audio cue signal and derives from it the carrier frequencies
 * for each symbol, the symbol count, the frame duration and the occupied band. Every derived value
 * is recomputed on each access from the constructor fields and the bank and tone constants in
 * Protocol.
 */
package poc.crowdlight

/**
 * A decoding profile: chirp sweep, tone block and symbol timing, plus the CRC width that
 * follows the 48-bit body.
 *
 * [symbolSeconds] is how long each symbol is sent.
 */
data class Profile(
    val name: String,
    val chirpF0: Double,
    val chirpF1: Double,
    /**
     * Tone block per symbol = 4 carriers at toneBase + (j·4 + (i mod 4))·toneStep for
     * j in 0..3, where i is the symbol's position; 16 carriers over all 4 banks.
     */
    val toneBase: Double,
    val toneStep: Double,
    val symbolSeconds: Double,
    val description: String,
    /** CRC width: 16 selects CRC-16, anything else CRC-8. */
    val crcBits: Int = 16,
) {
    /**
     * Each symbol carries 2 bits, so the 48 body bits plus the CRC give 32 symbols with CRC-16 and
     * 28 with CRC-8.
     */
    val symbolCount get() = (crcBits + Protocol.BODY_BITS) / 2

    /** The 4 carrier frequencies for symbol [i] (one per Gray value). */
    fun tonesForSymbol(i: Int): DoubleArray {
        // The bank cycles with symbol position, so consecutive symbols use disjoint carrier sets.
        val bank = i % Protocol.BANKS
        return DoubleArray(Protocol.TONES_PER_BANK) { j ->
            toneBase + (j * Protocol.BANKS + bank) * toneStep
        }
    }

    /** Chirp + gap + all symbols. */
    val frameSeconds get() = symbolCount * symbolSeconds + (Protocol.CHIRP_SECONDS + Protocol.GAP_SECONDS)

    /** The frequency band this profile's audio occupies (chirp sweep + tone block) with a
     *  500 Hz margin on each side. */
    val bandLow get() = minOf(chirpF0, toneBase) - 500.0
    /**
     * The highest carrier is index 15 (j = 3, bank 3). For profile C that is 19 775 Hz, below
     * chirpF1, so bandHigh = 20 300 Hz and bandLow = 17 300 Hz.
     */
    val bandHigh get() = maxOf(chirpF1, toneBase + 15 * toneStep) + 500.0
}
