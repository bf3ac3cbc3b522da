/*
 * Lets the audio path skip a flash that the BLE path has already scheduled for the same moment.
 * Both paths run on the main thread, so no locking is needed.
 */
package poc.crowdlight

import kotlin.math.abs

/** Recent BLE fire times (uptimeMillis base), asked by the audio path at its own fire time. */
class CueDedup {
    private val bleFires = ArrayDeque<Long>()

    /** A BLE flash is posted for [fireUptime]. */
    fun bleScheduled(fireUptime: Long) {
        bleFires.addLast(fireUptime)
    }

    /** True when a BLE flash lies within 60 ms of [fireUptime] (ZoneTracker.isDuplicate's
     * window); fire times more than 10 s older are forgotten. */
    fun shouldSkipUltrasonic(fireUptime: Long): Boolean {
        bleFires.removeAll { it < fireUptime - 10_000 }
        return bleFires.any { abs(it - fireUptime) <= 60 }
    }
}
