@file:JvmName("ZoneTrackerKt")

package poc.crowdlight

/**
 * Is a cue firing at [fireAtNanos] a new one? True when there is no previous fire time or
 * the previous one lies more than one second earlier.
 */
fun isNewCue(previousFireNanos: Long?, fireAtNanos: Long): Boolean =
    previousFireNanos == null || fireAtNanos - previousFireNanos > 1_000_000_000L
