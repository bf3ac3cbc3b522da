/*
 * Drives MainActivity end to end under Robolectric. Each test launches the activity and feeds the
 * microphone from a PacedMic, which delivers samples at real-time pace. Beacon packets go straight
 * into the shadow scanner's registered callback. Audio tests advance the main looper with
 * runRealTime, which keeps the looper clock in step with real sample arrival; BLE-only tests use
 * idle, which moves the looper clock at once without waiting. Results are read back through field
 * reflection (view), the root background colour, the shadow camera's torch mode, and the CSV and
 * WAV files in the external files directory.
 */
package poc.crowdlight

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.io.File
import java.time.Duration
import java.util.Locale
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Assigned by launch; fireEarlyIsClampedAndKept replaces it with a second activity, and leave
     * then tears down only that one.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, not a stored value, so after a relaunch it returns the new activity.
     */
    private val a get() = controller.get()
    /**
     * The first profile, which the readouts and CSV rows in these tests label "C".
     */
    private val p = Protocol.PROFILES[0]

    /**
     * Runs before every test, so an activity launched without listen reads silence rather than
     * whatever source a previous test left behind.
     */
    @Before fun quietMicrophone() = ShadowAudioRecord.setSource(PacedMic(FloatArray(0)))

    /**
     * Captured when JUnit creates the instance for each test, so leave can undo the Locale.GERMANY
     * set in the audio cue test.
     */
    private val locale = Locale.getDefault()

    @After fun leave() {
        // Pausing stops the engine and the scan; destroying the activity ends it before the next
        // test.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        Locale.setDefault(locale)
    }

    private fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return a
    }

    /**
     * Moves the main looper and its clock forward by ms at once; no real time passes, so the
     * PacedMic delivers nothing meanwhile.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun text(name: String) = a.view<TextView>(name).text.toString()
    /**
     * Throws if the root's background is ever anything but a ColorDrawable.
     */
    private fun background() = (a.view<View>("root").background as ColorDrawable).color
    /**
     * Depth-first search in child order: returns the first Button whose text equals label, or null
     * when none does.
     */
    private fun button(label: String, v: View = a.window.decorView): Button? = when (v) {
        is Button -> v.takeIf { it.text == label }
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { button(label, v.getChildAt(it)) }
        else -> null
    }

    /** Launches, taps the big button and allows; [audio] plays as the microphone, or [fail]s every read. */
    private fun listen(audio: FloatArray = FloatArray(0), fail: Boolean = false, before: () -> Unit = {}): PacedMic {
        // The source must be set before launch so that the AudioRecord the engine opens reads from
        // this mic.
        val mic = PacedMic(audio, fail)
        ShadowAudioRecord.setSource(mic)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        launch()
        // Runs after launch but before the tap, so checkboxes such as Save audio are set before
        // the engine starts.
        before()
        a.view<View>("bigButton").performClick()
        answerPermissions(a, allow = true)
        return mic
    }

    private fun scanner() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)

    /** One beacon packet heard now, laid out as BleListener's comment says. */
    private fun beacon(cueZone: Int, id: Int, delayTicks: Int, effect: Int = 0, rgb: Int = Color.BLUE,
                       screenUnits: Int = 4, torchUnits: Int = 0, beaconZone: Int = 1, presence: Boolean = false) {
        // Splits id and delayTicks into high and low bytes by truncation, e.g. 300 ticks gives
        // 0x01, 0x2C.
        val payload = byteArrayOf('C'.code.toByte(), 'L'.code.toByte(), if (presence) 1 else 0, beaconZone.toByte(),
            cueZone.toByte(), (id shr 8).toByte(), id.toByte(), (delayTicks shr 8).toByte(), delayTicks.toByte(),
            effect.toByte(), Color.red(rgb).toByte(), Color.green(rgb).toByte(), Color.blue(rgb).toByte(),
            screenUnits.toByte(), torchUnits.toByte())
        // One advertising structure: length 18 = 1 type byte + 2 company-id bytes + 15 payload
        // bytes; type 0xFF marks manufacturer data, and 0xFF 0xFF is COMPANY_ID.
        val record = ScanRecord.parseFromBytes(byteArrayOf(18, -1, -1, -1) + payload)
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        // single() requires exactly one registered scan. The timestamp is elapsedRealtimeNanos
        // now, so the cue fires delayTicks × 10 ms after this moment.
        scanner().scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
            ScanResult(device, record, -60, SystemClock.elapsedRealtimeNanos()))
        // Runs the main-looper work that the callback posted, without advancing time.
        idle()
    }

    /** Real time (System.nanoTime) at which the background first turns [color], within [ms]. */
    private fun whenBackground(color: Int, ms: Long): Long {
        // Polls every few milliseconds of real time, so the returned time is at most a few
        // milliseconds after the actual change.
        runRealTime(ms) { background() == color }
        assertEquals(color, background())
        return System.nanoTime()
    }

    /**
     * single() demands exactly one CSV file; drop(1) discards its header line.
     */
    private fun csvRows() = File(a.getExternalFilesDir(null)!!, "").listFiles { f -> f.name.endsWith(".csv") }!!
        .single().readLines().drop(1)

    @Test
    fun startAndStopListening() {
        listen()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_SCAN),
            shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        idle()
        // 6000 samples is AudioEngine's bufferBytes / 4, i.e. 24 000 bytes, above its 16 384-byte
        // floor of READ_SAMPLES × 4 × 4.
        assertTrue(text("statusText"), text("statusText").endsWith("Listening · 48000 Hz, buffer 6000 samples"))
        assertEquals("BLE: scanning…", text("bleText"))
        assertEquals(1, scanner().scanCallbacks.size)
        // The CSV file already exists at this point (single() would fail otherwise), but it holds
        // no rows.
        assertEquals(emptyList<String>(), csvRows())
        button("Stop")!!.performClick()
        assertNull(a.view<Any?>("engine"))
        assertEquals(0, scanner().scanCallbacks.size)
        assertTrue(text("statusText").endsWith(" · stopped"))
        // No permission dialog this time, because the permissions are already granted.
        a.view<View>("bigButton").performClick()
        assertEquals(1, scanner().scanCallbacks.size)
        controller.pause()
        assertNull(a.view<Any?>("engine"))
        assertEquals(0, scanner().scanCallbacks.size)
        // flashes still queued at Stop never fire: an audio cue and a BLE strobe without length
        controller.resume()
        ShadowAudioRecord.setSource(PacedMic(silence(0.3) + frameAudio(p, 1, 102, 0, 250)))
        a.view<View>("bigButton").performClick()
        // 300 ticks puts the BLE fire time 3 s after the packet.
        beacon(cueZone = 0, id = 1, delayTicks = 300, effect = Protocol.SCREEN_STROBE * 5, screenUnits = 0)
        // The stats line reaches 1/30 once the audio frame has been decoded.
        runRealTime(3_000) { text("statsText").contains("C    1/30") }
        button("Stop")!!.performClick()
        // The background must stay black for 2.5 s after Stop, even though both cues were still
        // pending when Stop was tapped.
        runRealTime(2_500) { background() != Color.BLACK }
        assertEquals(Color.BLACK, background())
    }

    @Test
    fun refusedPermissionShowsTheMessageAndStartsNothing() {
        launch()
        a.view<View>("bigButton").performClick()
        answerPermissions(a, allow = false)
        assertEquals("Microphone (and Bluetooth, for BLE) permission is needed.", text("statusText"))
        assertEquals("Please allow the microphone and nearby devices, then tap Start", text("bigStatus"))
        assertNull(a.view<Any?>("engine"))
        assertEquals("Start", a.view<Button>("bigButton").text)
        // No file is created when the user refuses, so the CSV log only appears once listening
        // starts.
        assertEquals(0, a.getExternalFilesDir(null)!!.listFiles()!!.size)
    }

    @Test
    fun audioCueFlashesAtItsFireTimeAndFillsTheReadouts() {
        // type 5: screen flash with lengths; screen 6 × 50 ms; cue 102 → palette slot 4 (magenta)
        val cue = frameAudio(p, 5, 102, 6 shl 8, 250)
        Locale.setDefault(Locale.GERMANY)   // decimal comma on screen, never in the CSV
        // The second frame is corrupted on purpose; it must still be logged as BAD and must not
        // flash.
        val mic = listen(silence(0.3) + cue + silence(0.2) + frameAudio(p, 1, 103, 0, 250, badCrc = true))
        val lit = whenBackground(Color.MAGENTA, 4_000)
        // Expected lit time: first read + 0.3 s of leading silence + 2.5 s, less 50 ms, allowing
        // 40 ms either way.
        val due = mic.startNanos + 300_000_000L + 2_500_000_000L - 50_000_000L
        assertTrue("lit ${(lit - due) / 1e6} ms off", abs(lit - due) < 40_000_000L)
        // Screen length 6 × 50 = 300 ms: still magenta at about 250 ms, black by about 350 ms.
        runRealTime(250)
        assertEquals(Color.MAGENTA, background())
        whenBackground(Color.BLACK, 100)
        runRealTime(2_000) { csvRows().size == 2 }
        // With the German locale the level shows decimal commas, e.g. 17,8.
        assertTrue(text("levelText"), Regex("C band 17,8–19,8 kHz: +-[0-9,]+ dBFS").matches(text("levelText")))
        assertTrue(text("statsText"), text("statsText").contains("C    1/30"))
        assertTrue(text("logText"), text("logText").startsWith("C ok  cue  102  match"))
        val rows = csvRows().map { it.split(",") }
        // Exactly eight fields per row shows that no decimal comma leaked into the CSV.
        assertEquals(listOf(8, 8), rows.map { it.size })
        // Fields 1, 3 and 5 hold the profile, the cue id and the CRC result.
        assertEquals(listOf("C", "102", "ok"), rows[0].let { listOf(it[1], it[3], it[5]) })
        assertEquals(listOf("C", "103", "BAD"), rows[1].let { listOf(it[1], it[3], it[5]) })
        button("Reset")!!.performClick()
        assertTrue(text("statsText").contains("C    0/30"))
        assertEquals("", text("logText"))
    }

    @Test
    fun microphoneFailureShowsAndStops() {
        // Every read returns ERROR_INVALID_OPERATION (-3), so AudioEngine's read loop reports it
        // and ends.
        listen(fail = true)
        runRealTime(1_000) { a.view<Any?>("engine") == null }
        assertEquals("Microphone read failed (error -3)", text("statusText"))
        assertEquals("Microphone read failed (error -3)", text("bigStatus"))
        assertEquals("Start", a.view<Button>("bigButton").text)
    }

    @Test
    fun bleCueFlashesInItsZoneOnly() {
        listen()
        // A presence packet from a zone-2 beacon puts this phone in zone 2.
        beacon(cueZone = 0, id = 0, delayTicks = 0, beaconZone = 2, presence = true)
        // This cue is for zone 1 and must never show red.
        beacon(cueZone = 1, id = 7, delayTicks = 100, rgb = Color.RED)
        beacon(cueZone = 2, id = 8, delayTicks = 100)
        // Same cue id resent with 800 ms left. The flash follows this newer time: lit from 750 ms,
        // 50 ms early, for 4 × 50 = 200 ms.
        beacon(cueZone = 2, id = 8, delayTicks = 80)
        // Fires 30 ms after id 8's first packet would; that is inside the 60 ms duplicate window,
        // so it is dropped.
        beacon(cueZone = 2, id = 9, delayTicks = 103) // same content as 8's first packet, same moment
        idle(80 * 10 - 50 - 5)
        assertEquals(Color.BLACK, background())
        idle(10)
        assertEquals(Color.BLUE, background())
        idle(150)
        assertEquals(Color.BLUE, background())
        idle(60)
        assertEquals(Color.BLACK, background())
        // Neither id 8's first fire time nor id 9's produces a flash.
        idle(1_000)
        assertEquals(Color.BLACK, background())
        // Only one cue is counted, with ids ranging 8–8.
        assertTrue(text("bleText"), text("bleText").startsWith("BLE cues: 1 / 1  (8–8)\nZone: 2 (strongest beacon)"))
        button("Stop")!!.performClick()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        button("Start")!!.performClick()
        assertEquals("BLE: Bluetooth is off", text("bleText"))
    }

    @Test
    fun audioCopyOfABleFlashIsSkipped() {
        val mic = listen(silence(0.3) + frameAudio(p, 1, 102, 0, 250) + silence(0.2) + frameAudio(p, 1, 102, 0, 250))
        // startNanos is set on the engine's first read; the BLE delay is computed from it.
        runRealTime(1_000) { mic.startNanos != 0L }
        // BLE cue due when the first audio cue is: its chirp plus 2.5 s
        val ticks = (mic.startNanos + 2_800_000_000L - System.nanoTime()) / 10_000_000L
        beacon(cueZone = 0, id = 1, delayTicks = ticks.toInt(), rgb = Color.RED, screenUnits = 2)
        whenBackground(Color.RED, 3_000)
        // The red flash lasts 2 × 50 = 100 ms. Black 400 ms later means the audio copy, which
        // would show magenta, was skipped.
        runRealTime(400)
        assertEquals(Color.BLACK, background())
        assertTrue(text("statsText"), text("statsText").contains("BLE copy 1"))
        // The second audio frame has no BLE flash near it, so it does flash.
        whenBackground(Color.MAGENTA, 2_500)
    }

    @Test
    fun torchFollowsCuesAndGoesOffOnLeaving() {
        // Only camera "1" reports a flash unit, so the torch state is read from that camera.
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        val cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        shadowOf(cameras).addCamera("1", camera)
        listen()
        fun torch() = shadowOf(cameras).getTorchMode("1")
        // Effect 1 is torch action 1 with screen action 0. The torch is lit from about 50 ms to
        // about 150 ms (2 × 50 ms).
        beacon(cueZone = 0, id = 1, delayTicks = 10, effect = 1, torchUnits = 2)
        idle(60); assertTrue(torch())
        idle(100); assertFalse(torch())
        // Effect 0 leaves the torch off.
        beacon(cueZone = 0, id = 2, delayTicks = 10, effect = 0)
        idle(60); assertFalse(torch())
        a.view<CheckBox>("torchCheck").isChecked = true
        // With hold actions and zero lengths, both torch and screen stay on after 60 s, until the
        // pause.
        beacon(cueZone = 0, id = 3, delayTicks = 10, effect = Protocol.SCREEN_HOLD * 5 + Protocol.TORCH_ON, screenUnits = 0)
        idle(60_000); assertTrue(torch())
        assertEquals(Color.BLUE, background())
        controller.pause()
        assertFalse(torch())
        assertEquals(Color.BLACK, background())
    }

    @Test
    fun noFlashUnitDisablesTheTorchBox() {
        launch()
        assertFalse(a.view<CheckBox>("torchCheck").isEnabled)
    }

    @Test
    fun fireEarlyIsClampedAndKept() {
        launch()
        // Six steps down from the starting value end at the 0 ms floor.
        repeat(6) { button("−10")!!.performClick() }
        assertEquals("Fire early by 0 ms", text("earlyText"))
        // 31 steps from 0 would reach 310 ms; the value stops at 300.
        repeat(31) { button("+10")!!.performClick() }
        assertEquals("Fire early by 300 ms", text("earlyText"))
        controller.pause().stop().destroy()
        // A fresh activity still shows 300 ms, so the value outlives the destroyed activity.
        launch()
        assertEquals("Fire early by 300 ms", text("earlyText"))
    }

    @Test
    fun savedAudioHoldsTheMicrophoneInput() {
        val audio = frameAudio(p, 1, 101, 0, 100)
        listen(audio) { a.view<CheckBox>("saveAudioCheck").isChecked = true }
        runRealTime(800)
        button("Stop")!!.performClick()
        val wav = a.getExternalFilesDir(null)!!.listFiles { f -> f.name.startsWith("audio_C_") }!!.single()
        val saved = readWav(wav)
        // 800 ms at 48 kHz is about 38 400 samples, and at least 30 000 must have been saved.
        assertTrue(saved.size > 30_000)
        // Past the end of the input the WAV holds silence. The 1e-4 tolerance exceeds the 16-bit
        // step of 1/32767.
        saved.forEachIndexed { i, v -> assertEquals(audio.getOrElse(i) { 0f }, v, 1e-4f) }
    }

    @Test
    fun selectingAModeRestartsTheEngineAndClearsStats() {
        listen()
        beacon(cueZone = 0, id = 1, delayTicks = 100)
        val first = a.view<Any>("engine")
        assertTrue(text("bleText").startsWith("BLE cues: 1"))
        // The last mode button picks its own profile list; this restarts with a new engine and
        // clears the BLE readout.
        a.view<List<Pair<Button, List<Profile>>>>("modeButtons").last().first.performClick()
        assertNotSame(first, a.view<Any>("engine"))
        assertEquals("", text("bleText"))
        // Still exactly one scan registered, so the restart left no extra scan running.
        assertEquals(1, scanner().scanCallbacks.size)
    }

    @Test
    fun detailsAndSimpleScreenSwap() {
        launch()
        val details = a.view<View>("details")
        val big = a.view<View>("bigButton")
        button("Details")!!.performClick()
        assertEquals(View.VISIBLE to View.GONE, details.visibility to big.visibility)
        button("Simple screen")!!.performClick()
        assertEquals(View.GONE to View.VISIBLE, details.visibility to big.visibility)
        // A long press on the big button also opens the details.
        big.performLongClick()
        assertEquals(View.VISIBLE to View.GONE, details.visibility to big.visibility)
    }
}
