package poc.crowdlight

import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

const val FS = 48_000

fun silence(seconds: Double) = FloatArray((seconds * FS).roundToInt())

/**
 * One frame as a sender plays it: chirp, gap, then per symbol the carrier of its Gray-coded 2 bits,
 * body and CRC sent MSB first. [badCrc] inverts the CRC; symbol [damaged] gets a stronger wrong
 * carrier over a weaker right one.
 */
fun frameAudio(p: Profile, type: Int, cueId: Int, showTime: Int, fireDelta: Int,
               badCrc: Boolean = false, damaged: Int = -1): FloatArray {
    val body = (type.toLong() shl 44) or (cueId.toLong() shl 32) or (showTime.toLong() shl 8) or fireDelta.toLong()
    val bytes = ByteArray(6) { (body ushr ((5 - it) * 8)).toByte() }
    var crc = if (p.crcBits == 16) Protocol.crc16(bytes) else Protocol.crc8(bytes)
    if (badCrc) crc = crc xor ((1 shl p.crcBits) - 1)
    val bits = (body shl p.crcBits) or crc.toLong()
    val chirp = Protocol.chirp(FS, p)
    val head = chirp.size + (FS * Protocol.GAP_SECONDS).roundToInt()
    val symN = p.symbolSeconds * FS
    val out = FloatArray(head + (p.symbolCount * symN).roundToInt())
    chirp.forEachIndexed { i, v -> out[i] = (0.5 * v).toFloat() }
    for (i in 0 until p.symbolCount) {
        val v = ((bits ushr (2 * (p.symbolCount - 1 - i))) and 3).toInt()
        val tones = p.tonesForSymbol(i)
        val carriers = if (i == damaged) listOf(tones[(v xor (v shr 1)) xor 1] to 0.3, tones[v xor (v shr 1)] to 0.2)
                       else listOf(tones[v xor (v shr 1)] to 0.5)
        val from = head + (i * symN).roundToInt()
        for (k in from until head + ((i + 1) * symN).roundToInt()) {
            out[k] = carriers.sumOf { (f, a) -> a * sin(2 * PI * f * (k - from) / FS) }.toFloat()
        }
    }
    return out
}
