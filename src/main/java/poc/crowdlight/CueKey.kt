package poc.crowdlight

/** A decoded crowd command. */
data class CueKey(
    val zone: Int,
    val effect: Int,
    val color: Int,
    val screenLenMs: Int,
    val torchLenMs: Int
)
