/*
 * Writes a mono 16-bit little-endian PCM WAV file incrementally. Construction truncates the file
 * and reserves 44 header bytes. write converts float samples in chunks, and close fills in the
 * RIFF, fmt and data header using the byte count accumulated by write, then closes the file. The
 * header stays zeroed until close runs.
 */
package poc.crowdlight

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Streams mono 16-bit PCM samples at [sampleRate] to a WAV file. */
class WavWriter(file: File, private val sampleRate: Int) {
    private val out = RandomAccessFile(file, "rw")
    private var dataBytes = 0L
    /**
     * 8192 bytes holds 4096 samples, so each write of the file covers at most that many samples.
     */
    private val buffer = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN)

    init {
        out.setLength(0)
        out.write(ByteArray(44)) // header placeholder, patched on close
    }

    /**
     * Converts the first count samples of the array.
     */
    fun write(samples: FloatArray, count: Int) {
        var i = 0
        while (i < count) {
            buffer.clear()
            while (i < count && buffer.remaining() >= 2) {
                // Samples are clamped to [−1, 1], scaled by 32767 and truncated toward zero.
                buffer.putShort((samples[i].coerceIn(-1f, 1f) * 32767f).toInt().toShort()); i++
            }
            out.write(buffer.array(), 0, buffer.position())
            dataBytes += buffer.position()
        }
    }

    fun close() {
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF chunk size is the file length minus 8: 36 header bytes after it plus the data.
        h.put("RIFF".toByteArray()); h.putInt(36 + dataBytes.toInt())
        h.put("WAVE".toByteArray())
        h.put("fmt ".toByteArray()); h.putInt(16)
        h.putShort(1) /* PCM */; h.putShort(1) /* mono */
        // Byte rate is sampleRate × 2 and block align is 2, since there is one channel of 2-byte
        // samples.
        h.putInt(sampleRate); h.putInt(sampleRate * 2); h.putShort(2); h.putShort(16)
        h.put("data".toByteArray()); h.putInt(dataBytes.toInt())
        out.seek(0); out.write(h.array()); out.close()
    }
}
