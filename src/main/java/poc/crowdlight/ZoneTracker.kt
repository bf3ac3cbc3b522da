/*
 * Infers which zone the phone is in from the RSSI of overheard beacons, and separately filters
 * repeated cue firings. heard stores per-zone samples. Every query (heard, zone, shows) runs
 * update, which drops samples older than windowMs, takes each zone's maximum RSSI and applies the
 * switching rules. Hysteresis is kept in candidate and candidateSince. isDuplicate uses its own
 * queue, independent of the zone state.
 */
package poc.crowdlight

import kotlin.collections.ArrayDeque

/**
 * Inferred zone membership from overheard beacon cues.
 *
 * Rules:
 *   • The phone belongs to the zone whose beacons it hears strongest (highest RSSI within
 *     a sliding window).
 *   • Once attached, another zone takes over only if it beats the current zone by
 *     [marginDb] for at least [holdMs]. If the current zone is no longer heard, the
 *     strongest zone takes over at once.
 *   • With no beacons heard within the window, the zone falls back to 0.
 *   • Zone 0 = venue-wide: a cue with no zone applies in every zone.
 *
 * Pure logic, no platform dependencies.
 */
class ZoneTracker(
    private val windowMs: Long = 2_000,
    private val marginDb: Int = 6,
    private val holdMs: Long = 3_000,
) {
    /**
     * Each deque is in arrival order, which lets pruning stop at the first sample still inside the
     * window. Zone 0 is never stored.
     */
    private val heardAt = mutableMapOf<Int, ArrayDeque<Pair<Long, Int>>>() // zone -> (t, rssi)
    private var current = 0
    /**
     * A candidate of 0 means no zone is currently waiting out the hold time.
     */
    private var candidate = 0
    private var candidateSince = 0L

    /** One overheard cue from the given zone at the given RSSI. */
    fun heard(beaconZone: Int, rssi: Int, nowMs: Long) {
        if (beaconZone != 0) heardAt.getOrPut(beaconZone) { ArrayDeque() }.addLast(nowMs to rssi)
        update(nowMs)
    }

    /** The zone the phone currently believes it is in (0 when none). */
    fun zone(nowMs: Long): Int { update(nowMs); return current }

    /** Should a cue for [cueZone] play here? Venue-wide cues always; others only in the current zone. */
    fun shows(cueZone: Int, nowMs: Long): Boolean = cueZone == 0 || cueZone == zone(nowMs)

    private val recent = ArrayDeque<Pair<CueKey, Long>>() // (identity, t)

    /** True if the same cue was already seen within 60 ms of [fireAtMs]; entries older than
     * 10 s are forgotten. */
    fun isDuplicate(key: CueKey, fireAtMs: Long): Boolean {
        // Pruning only removes from the front and stops at the first entry within 10 s of
        // fireAtMs.
        while (recent.isNotEmpty() && recent.first().second < fireAtMs - 10_000) recent.removeFirst()
        // For example, with the same key first seen at 1000 ms, a firing at 1050 ms is a
        // duplicate, while one at 1061 ms is not.
        val dup = recent.any { it.first == key && kotlin.math.abs(it.second - fireAtMs) <= 60 }
        // Duplicates are not recorded, so the 60 ms tolerance stays anchored to the first recorded
        // sighting.
        if (!dup) recent.addLast(key to fireAtMs)
        return dup
    }

    private fun strongest(nowMs: Long): Map<Int, Int> {
        val out = mutableMapOf<Int, Int>()
        for ((zone, samples) in heardAt) {
            // Zones whose deque becomes empty stay in the map but contribute no entry to the
            // result.
            while (samples.isNotEmpty() && samples.first().first < nowMs - windowMs) samples.removeFirst()
            samples.maxOfOrNull { it.second }?.let { out[zone] = it }
        }
        return out
    }

    private fun update(nowMs: Long) {
        val s = strongest(nowMs)
        // When nothing is heard within the window, the tracker resets to zone 0 and clears any
        // candidate.
        val best = s.maxByOrNull { it.value } ?: run { current = 0; candidate = 0; return }
        val cur = s[current]
        // Not attached, or the current zone is no longer heard: take the strongest zone at once.
        if (current == 0 || cur == null) { current = best.key; candidate = 0; return }
        // For example, with the current zone at −70 dBm and another at −63 dBm, the lead of 7 ≥ 6
        // starts or continues a candidacy.
        if (best.key != current && best.value >= cur + marginDb) {
            if (candidate != best.key) { candidate = best.key; candidateSince = nowMs }
            // candidateSince is set on the first qualifying update, so the switch happens on a
            // later update at least holdMs after it. With holdMs = 0 the switch is immediate.
            if (nowMs - candidateSince >= holdMs) { current = best.key; candidate = 0 }
        } else {
            // Any update where the lead drops below marginDb, or the current zone is itself
            // strongest, restarts the hold from scratch.
            candidate = 0
        }
    }
}

/**
 * Is a cue firing at [fireAtNanos] a new one? True when there is no previous fire time or
 * the previous one lies more than one second earlier.
 */
fun isNewCue(previousFireNanos: Long?, fireAtNanos: Long): Boolean =
    previousFireNanos == null || fireAtNanos - previousFireNanos > 1_000_000_000L
