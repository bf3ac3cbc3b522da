package poc.crowdlight

/**
 * A decoded frame: the four fields of the 48-bit frame body.
 *
 *  • type 1–8   cue
 */
data class Frame(
    val type: Int,
    val cueId: Int,
    /** 24-bit field. For types with lengths: show offset (low 8 bits), screen length (next 8),
     *  torch length (top 8); otherwise the whole field is the show offset. */
    val showTime: Int,
    /** Low 8 bits of the frame body. */
    val fireDelta: Int,
)
