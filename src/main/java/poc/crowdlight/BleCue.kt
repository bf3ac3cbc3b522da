package poc.crowdlight

/** One received beacon packet; times are on the elapsedRealtimeNanos clock. */
data class BleCue(
    val beaconZone: Int,
    val rssi: Int,
    /** A presence packet only tells which zone's beacon is near; it carries no cue. */
    val presence: Boolean,
    val cueZone: Int,
    val cueId: Int,
    val fireAtElapsedNanos: Long,
    val rxElapsedNanos: Long,
    /** Action index 0–19, as Protocol.screenAction and torchAction read it. */
    val effect: Int,
    /** Opaque ARGB. */
    val color: Int,
    val screenLenMs: Int,
    val torchLenMs: Int,
)
