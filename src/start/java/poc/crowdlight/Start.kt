/*
 * The start command: runs MainActivity in Robolectric, the phone here. A WAV file named on the
 * command line (mono 16-bit PCM at 48 kHz, as "Save audio" writes it) plays as the microphone at
 * real-time pace; then the screen's texts are printed and a PNG of the screen is saved.
 *   mvn -q test-compile exec:exec -Dwav=path/to/audio.wav
 */
package poc.crowdlight

import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.system.exitProcess

/** A microphone for ShadowAudioRecord: [samples], then silence, at 48 000 samples per second of
 * real time; [fail] makes every read return an error. */
class PacedMic(private val samples: FloatArray, private val fail: Boolean = false) : ShadowAudioRecord.AudioRecordSource {
    @Volatile var startNanos = 0L
    private var delivered = 0L

    override fun readInFloatArray(buf: FloatArray, offset: Int, size: Int, isBlocking: Boolean): Int {
        if (fail) return android.media.AudioRecord.ERROR_INVALID_OPERATION
        if (startNanos == 0L) startNanos = System.nanoTime()
        var due: Long
        while (true) {
            due = (System.nanoTime() - startNanos) * AudioEngine.SAMPLE_RATE / 1_000_000_000L - delivered
            if (due >= minOf(size, 480)) break
            Thread.sleep(2)
        }
        val n = minOf(size.toLong(), due).toInt()
        for (i in 0 until n) buf[offset + i] = samples.getOrElse((delivered + i).toInt()) { 0f }
        delivered += n
        return n
    }
}

/** Runs the main looper for [ms] of real time, its clock kept in step with the real one. */
fun runRealTime(ms: Long, until: () -> Boolean = { false }) {
    val looper = shadowOf(Looper.getMainLooper())
    val realStart = System.nanoTime()
    val fakeStart = SystemClock.uptimeMillis()
    while (!until()) {
        val elapsed = (System.nanoTime() - realStart) / 1_000_000
        looper.idleFor(Duration.ofMillis(fakeStart + elapsed - SystemClock.uptimeMillis()))
        if (elapsed >= ms) break
        Thread.sleep(5)
    }
}

/** The user taps Allow (or Deny) on the permission dialog that the activity opened. */
fun answerPermissions(activity: MainActivity, allow: Boolean) {
    val request = shadowOf(activity).lastRequestedPermission
    if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
    val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        IntArray(request.requestedPermissions.size) { result })
    shadowOf(Looper.getMainLooper()).idle()
}

/** One of the activity's views, by its field name. */
fun <T> MainActivity.view(name: String): T =
    MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/** Mono 16-bit PCM samples of a WAV file, scaled to [-1, 1]. */
fun readWav(file: File): FloatArray {
    val b = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    var pos = 12
    while (pos + 8 <= b.limit()) {
        val id = String(ByteArray(4) { b.get(pos + it) }, Charsets.US_ASCII)
        val len = b.getInt(pos + 4)
        if (id == "fmt ") {
            require(b.getShort(pos + 10).toInt() == 1 && b.getShort(pos + 22).toInt() == 16) { "$file: not mono 16-bit PCM" }
            require(b.getInt(pos + 12) == AudioEngine.SAMPLE_RATE) { "$file: not ${AudioEngine.SAMPLE_RATE} Hz" }
        }
        if (id == "data") return FloatArray(minOf(len, b.limit() - pos - 8) / 2) { b.getShort(pos + 8 + 2 * it) / 32767f }
        pos += 8 + len + (len and 1)
    }
    error("$file: no data chunk")
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class StartApp {
    @Test
    fun run() {
        val wav = System.getProperty("wav").orEmpty()
        val audio = if (wav.isBlank()) FloatArray(0) else readWav(File(wav))
        ShadowAudioRecord.setSource(PacedMic(audio))
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().visible().get()
        activity.view<View>("bigButton").performClick()
        answerPermissions(activity, allow = true)
        runRealTime(maxOf(audio.size * 1000L / AudioEngine.SAMPLE_RATE + 3_000, 5_000))
        for (name in listOf("statusText", "levelText", "statsText", "logText", "bleText")) {
            println("$name:\n" + activity.view<TextView>(name).text.toString().prependIndent("  "))
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("png", "target/screen.png")).absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png")
        activity.view<View>("bigButton").performClick()
    }
}

fun main(args: Array<String>) {
    System.setProperty("wav", args.firstOrNull().orEmpty())
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
