/*
 * Result of decoding one chirp-led frame: correlation score, CRC outcome, repair flag and weakest
 * symbol margin.
 */
package poc.crowdlight

data class DecodeEvent(
    /** Sample index of the decoded chirp's estimated start. */
    val arrivalSample: Long,
    val matchScore: Double,
    val frame: Frame,
    val crcOk: Boolean,
    val repaired: Boolean,
    /** Smallest symbol-decode margin (dB) — raw confidence indicator. */
    val worstMarginDb: Double
)
