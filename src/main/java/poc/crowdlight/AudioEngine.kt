/*
 * Connects the microphone to the decoders: start opens a mono float AudioRecord at 48 000 Hz and
 * reads it on its own thread; every block goes to one Decoder per profile and, when a file is
 * given, to a WavWriter. Listener callbacks arrive on that thread.
 */
package poc.crowdlight

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File

class AudioEngine(
    private val context: Context,
    private val profiles: List<Profile>,
    private val listener: Listener,
    private val audioFile: File?,
) {
    interface Listener {
        fun onStarted(info: String)
        fun onError(message: String)
        fun onLevel(profile: Profile, db: Double)
        /** [arrivalNanos]: System.nanoTime time at which the frame's chirp reached the microphone. */
        fun onFrame(profile: Profile, event: DecodeEvent, arrivalNanos: Long)
    }

    companion object {
        const val SAMPLE_RATE = 48_000
        /** Samples per read: about 21 ms. */
        private const val READ_SAMPLES = 1024
    }

    @Volatile private var running = false
    private var recorder: AudioRecord? = null
    private var thread: Thread? = null

    fun start() {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            listener.onError("Microphone permission is missing")
            return
        }
        val minBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT)
        val bufferBytes = maxOf(minBytes, READ_SAMPLES * 4 * 4)
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_FLOAT, bufferBytes)
        } catch (e: Exception) {
            listener.onError("Microphone unavailable: ${e.message}")
            return
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            listener.onError("Microphone could not be opened")
            return
        }
        try {
            rec.startRecording()
            check(rec.recordingState == AudioRecord.RECORDSTATE_RECORDING)
        } catch (e: Exception) {
            rec.release()
            listener.onError("Microphone could not be started")
            return
        }
        val wav = audioFile?.let { WavWriter(it, SAMPLE_RATE) }
        recorder = rec
        running = true
        thread = Thread({ read(rec, wav) }, "AudioEngine").apply { start() }
        listener.onStarted("$SAMPLE_RATE Hz, buffer ${bufferBytes / 4} samples")
    }

    private fun read(rec: AudioRecord, wav: WavWriter?) {
        var samplesRead = 0L
        var readEndNanos = 0L
        // A sample's arrival time counts back from the end of the read that delivered it.
        val decoders = profiles.map { p ->
            Decoder(SAMPLE_RATE, p,
                { e -> listener.onFrame(p, e, readEndNanos - (samplesRead - e.arrivalSample) * 1_000_000_000L / SAMPLE_RATE) },
                { db -> listener.onLevel(p, db) })
        }
        val buf = FloatArray(READ_SAMPLES)
        try {
            while (running) {
                val n = rec.read(buf, 0, buf.size, AudioRecord.READ_BLOCKING)
                if (n < 0) {
                    if (running) listener.onError("Microphone read failed (error $n)")
                    break
                }
                readEndNanos = System.nanoTime()
                samplesRead += n
                wav?.write(buf, n)
                decoders.forEach { it.process(buf, n) }
            }
        } finally {
            wav?.close()
        }
    }

    /** Ends the reading thread, releases the microphone and closes the WAV file. */
    fun stop() {
        running = false
        val rec = recorder ?: return
        recorder = null
        rec.stop()
        thread?.join()
        thread = null
        rec.release()
    }
}
