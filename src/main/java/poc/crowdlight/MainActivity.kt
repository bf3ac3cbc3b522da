/*
 * Runs a single-screen Android test that listens for timed cues through the microphone
 * (AudioEngine) and, optionally, through BLE beacons (BleListener). At each cue's fire time it
 * flashes the screen background and, if present, the camera torch. Engine and BLE callbacks may
 * arrive on any thread, so they are posted to the main handler. There, handleFrame and handleBle
 * update statistics, write log rows and schedule a flash with postAtTime, and both paths end in
 * showCue. showCue and stopListening share the strobe and end-of-flash runnables, and
 * stopListening cancels all of them. startListening only proceeds once every needed permission is
 * granted, and select restarts a running engine before resetting the statistics.
 */
package poc.crowdlight

import android.Manifest
import android.app.Activity
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.sqrt

/**
 * Single-screen test app.
 *
 * Keep the screen facing the stage; it flashes with the music. The default
 * view is a big Start/Stop button. Details (numbers, switches) are one tap
 * behind a small button, or a long press on the big button.
 */
class MainActivity : Activity(), AudioEngine.Listener {

    /**
     * Detail-panel readouts, all created in buildUi; resetStats checks isInitialized on three of
     * them before writing.
     */
    private lateinit var statusText: TextView
    private lateinit var levelText: TextView
    private lateinit var statsText: TextView
    private lateinit var bleText: TextView
    private lateinit var logText: TextView

    // The big screen (default view)
    private lateinit var root: FrameLayout
    /**
     * Toggles listening exactly like startButton; a long press opens the details panel instead.
     */
    private lateinit var bigButton: Button
    private lateinit var bigStatus: TextView
    private lateinit var detailsButton: Button

    // Everything else (one tap away)
    private lateinit var details: ScrollView

    private lateinit var startButton: Button
    private lateinit var torchCheck: CheckBox
    private lateinit var saveAudioCheck: CheckBox

    private lateinit var bleCheck: CheckBox

    private lateinit var earlyText: TextView

    /**
     * Id of the first camera that reports a flash unit; when it is null, setTorch does nothing and
     * the torch checkbox is disabled.
     */
    private var torchId: String? = null

    /**
     * All UI and state changes run on this handler; flashes are posted with postAtTime, so their
     * times use the SystemClock.uptimeMillis base.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Non-null exactly while listening; both start/stop buttons decide what to do from this.
     */
    private var engine: AudioEngine? = null
    private var ble: BleListener? = null
    /**
     * Either the full Protocol.PROFILES list or one single profile, chosen by the mode buttons.
     */
    private var selected: List<Profile> = Protocol.PROFILES

    // Early-fire offset (ms) subtracted from every cue's scheduled time.
    // Adjust with the ±10 buttons on the Details screen; kept in prefs.
    private var fireEarlyMs = 50
    private val prefs by lazy { getSharedPreferences("settings", MODE_PRIVATE) }
    /**
     * Replaced with a fresh instance by resetStats rather than cleared.
     */
    private var bleStats = BleStats()
    private val bleFlashTokens = LinkedHashMap<Int, Any>()   // cue -> pending flash token (for rescheduling)
    private val audioFlashToken = Any()   // token of every pending audio flash (cancelled on stop)
    /**
     * Shared by both cue paths: the BLE path records its scheduled fire times and the audio path
     * asks at fire time whether to skip.
     */
    private val dedup = CueDedup()
    /**
     * Receives the beacon zone and RSSI of every BLE packet; decides which cue zones this phone
     * shows and spots content duplicates.
     */
    private val zones = ZoneTracker()

    /**
     * Each button is paired with the profile list it selects; select dims every button whose list
     * is not equal to the current one.
     */
    private val modeButtons = ArrayList<Pair<Button, List<Profile>>>()

    /**
     * One Stats per profile name; handleFrame and updateStats use getValue, so every profile they
     * see must have an entry here.
     */
    private val stats = LinkedHashMap<String, Stats>()
    /**
     * Latest dBFS per profile name; a profile that has not reported yet prints as NaN.
     */
    private val levels = LinkedHashMap<String, Double>()
    /**
     * Newest line first, capped at 12 lines by handleFrame.
     */
    private val logLines = ArrayDeque<String>()
    /**
     * New file on every start; every decoded frame, good or bad, appends one row.
     */
    private var logFile: File? = null

    /**
     * Palette for audio cues, indexed by Protocol.colourIndexOfFrame; BLE cues carry their own
     * colour.
     */
    private val flashColors = intArrayOf(
        Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.MAGENTA, Color.YELLOW, Color.CYAN,
    )

    /**
     * Posted with the screen flash length; stops any strobe and returns the background to black.
     */
    private val endScreenFlash = Runnable {
        main.removeCallbacks(strobe)
        root.setBackgroundColor(Color.BLACK)
    }
    /**
     * Torch counterpart of endScreenFlash.
     */
    private val endTorchFlash = Runnable {
        main.removeCallbacks(torchStrobe)
        setTorch(false)
    }

    // Strobe: toggles every strobeHalfMs until its callbacks are removed.
    private val strobeHalfMs = 50L
    /**
     * Set by showCue just before a screen strobe starts.
     */
    private var strobeColor = Color.WHITE

    /**
     * Reposts itself, so the background alternates between strobeColor and black every 50 ms (a
     * 100 ms cycle) until its callbacks are removed.
     */
    private val strobe = object : Runnable {
        var lit = false
        override fun run() {
            lit = !lit
            root.setBackgroundColor(if (lit) strobeColor else Color.BLACK)
            main.postDelayed(this, strobeHalfMs)
        }
    }

    /**
     * Same self-reposting toggle as strobe, switching the torch instead of the background.
     */
    private val torchStrobe = object : Runnable {
        var lit = false
        override fun run() {
            lit = !lit
            setTorch(lit)
            main.postDelayed(this, strobeHalfMs)
        }
    }

    /**
     * Keeps the screen on at full brightness. buildUi must run before findTorch, which may disable
     * torchCheck.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val attrs = window.attributes
        attrs.screenBrightness = 1f
        window.attributes = attrs

        buildUi()
        findTorch()
        resetStats()
    }

    /**
     * Leaving the activity always ends listening and clears any flash or torch.
     */
    override fun onPause() {
        super.onPause()
        stopListening()
    }

    private fun text(size: Float, mono: Boolean = false) = TextView(this).apply {
        setTextColor(Color.WHITE)
        textSize = size
        if (mono) typeface = Typeface.MONOSPACE
        setPadding(0, 8, 0, 8)
    }

    /** First cue id of a profile's test sequence: 101, 201, ... */
    private fun firstId(p: Profile) = (Protocol.PROFILES.indexOf(p) + 1) * 100 + 1

    // ---- layout -------------------------------------------------------------

    private fun buildUi() {
        // All views stack in this one FrameLayout, and its background colour is the flash surface.
        root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
        }

        // ---- details panel (hidden by default) ----
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 150, 40, 40)
        }

        // Header row: title + back to the simple screen
        panel.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(text(22f).apply { text = "Crowd Light Test" },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(Button(this@MainActivity).apply {
                text = "Simple screen"
                setOnClickListener { showDetails(false) }
            })
        })

        statusText = text(14f).apply { text = "Not listening" }
        panel.addView(statusText)

        // Mode selector
        val modeRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        ((listOf("All" to Protocol.PROFILES)) + Protocol.PROFILES.map { it.name to listOf(it) })
            .forEach { (label, profiles) ->
                val b = Button(this).apply {
                    text = label
                    setOnClickListener { select(profiles) }
                }
                // "All" comes first with the full list, then one button per profile. Because
                // select compares lists by equality, "All" is highlighted when selected equals
                // PROFILES.
                modeButtons.add(b to profiles)
                modeRow.addView(b, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
        // With a single profile the row is not shown, although its buttons are still registered.
        if (Protocol.PROFILES.size > 1) panel.addView(modeRow)

        val buttonRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        startButton = Button(this).apply {
            text = "Start"
            setOnClickListener { if (engine == null) startListening() else stopListening() }
        }
        buttonRow.addView(startButton, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        buttonRow.addView(Button(this).apply {
            text = "Reset"
            setOnClickListener { resetStats() }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        panel.addView(buttonRow)

        // Read in showCue at each flash, so toggling it affects the next cue without a restart.
        torchCheck = CheckBox(this).apply {
            text = "Flash the torch with every screen cue"
            setTextColor(Color.WHITE)
        }
        panel.addView(torchCheck)

        // Read only in startListening, so it applies to the next start.
        saveAudioCheck = CheckBox(this).apply {
            text = "Save audio (WAV, for analysis on the laptop)"
            setTextColor(Color.WHITE)
            isChecked = false
        }
        panel.addView(saveAudioCheck)

        // Also read only in startListening; changing it while listening has no effect until
        // restart.
        bleCheck = CheckBox(this).apply {
            text = "Listen to BLE beacons too"
            setTextColor(Color.WHITE)
            isChecked = true
        }
        panel.addView(bleCheck)

        // Early-fire offset: how far ahead of the decoded time each flash is
        // scheduled, in ±10 ms steps.
        fireEarlyMs = prefs.getInt("fire_early_ms", 50)
        panel.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // Stored in a field so that adjustEarly can update the label.
            earlyText = text(15f).apply { text = "Fire early by $fireEarlyMs ms" }
            addView(earlyText, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f))
            addView(Button(this@MainActivity).apply {
                text = "−10"
                setOnClickListener { adjustEarly(-10) }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(Button(this@MainActivity).apply {
                text = "+10"
                setOnClickListener { adjustEarly(10) }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        })

        levelText = text(14f, mono = true)
        statsText = text(15f, mono = true)
        logText = text(12f, mono = true)
        panel.addView(levelText)
        panel.addView(statsText)
        bleText = text(15f, mono = true)
        panel.addView(bleText)
        panel.addView(logText)

        // Hidden at first; showDetails swaps it with the big-screen views.
        details = ScrollView(this).apply {
            addView(panel)
            visibility = View.GONE
        }
        root.addView(details)

        // ---- big screen (default) ----
        val circle = (resources.displayMetrics.widthPixels * 0.55).toInt()
        bigButton = Button(this).apply {
            text = "Start"
            textSize = 34f
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.rgb(40, 40, 40))
                setStroke(6, Color.rgb(110, 110, 110))
            }
            setOnClickListener { if (engine == null) startListening() else stopListening() }
            // Returning true consumes the long press, so the click listener does not also toggle
            // listening.
            setOnLongClickListener { showDetails(true); true }
        }
        // Square layout box of 55 % of the screen width, drawn as an oval; on a 1080 px wide
        // screen that is 594 × 594 px.
        root.addView(bigButton, FrameLayout.LayoutParams(circle, circle).apply {
            gravity = Gravity.CENTER
        })

        bigStatus = text(15f).apply {
            gravity = Gravity.CENTER
            setTextColor(Color.rgb(150, 150, 150))
            text = "Tap Start, then keep this screen facing the stage"
        }
        detailsButton = Button(this).apply {
            text = "Details"
            textSize = 13f
            setTextColor(Color.rgb(150, 150, 150))
            background = GradientDrawable().apply {
                cornerRadius = 40f
                setColor(Color.rgb(25, 25, 25))
            }
            setOnClickListener { showDetails(true) }
        }
        root.addView(detailsButton, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.TOP or Gravity.END
            topMargin = 120
            rightMargin = 40
        })

        root.addView(bigStatus, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = 160
        })

        setContentView(root)
        showDetails(false)
        // Runs last because it needs modeButtons and statusText; it highlights the initial mode
        // and fills in the stats text.
        select(selected)
    }

    /**
     * Clamps to 0–300 ms and persists the result: 50 + 10 gives 60, 300 + 10 stays 300, and 0 − 10
     * stays 0. Only flashes scheduled afterwards use the new value.
     */
    private fun adjustEarly(deltaMs: Int) {
        fireEarlyMs = (fireEarlyMs + deltaMs).coerceIn(0, 300)
        prefs.edit().putInt("fire_early_ms", fireEarlyMs).apply()
        earlyText.text = "Fire early by $fireEarlyMs ms"
    }

    /**
     * The three big-screen views always share bigButton's visibility, the opposite of the details
     * panel.
     */
    private fun showDetails(show: Boolean) {
        details.visibility = if (show) View.VISIBLE else View.GONE
        bigButton.visibility = if (show) View.GONE else View.VISIBLE
        bigStatus.visibility = bigButton.visibility
        detailsButton.visibility = bigButton.visibility
    }

    /**
     * Uses the first selected profile whenever only one is selected or only one exists.
     */
    private fun describe(): String = if (selected.size == 1 || Protocol.PROFILES.size == 1) {
        "Profile ${selected[0].name}: ${selected[0].description}"
    } else {
        "All profiles (A–D) at once"
    }

    /**
     * A running engine is stopped and started again, so it picks up the new profile list and opens
     * a new log file; statistics are then cleared.
     */
    private fun select(profiles: List<Profile>) {
        selected = profiles
        modeButtons.forEach { (b, mine) -> b.alpha = if (mine == profiles) 1f else 0.4f }
        statusText.text = describe()
        if (engine != null) {
            stopListening()
            startListening()
        }
        resetStats()
    }

    // ---- listening ------------------------------------------------------------

    private fun startListening() {
        // The microphone is always required. BLE adds BLUETOOTH_SCAN on API 31 and up, or fine
        // location on older versions.
        val perms = mutableListOf(Manifest.permission.RECORD_AUDIO)
        if (bleCheck.isChecked) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) perms += Manifest.permission.BLUETOOTH_SCAN
            else perms += Manifest.permission.ACCESS_FINE_LOCATION
        }
        val missing = perms.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // Requests the missing permissions and returns; onRequestPermissionsResult calls this
        // method again after a full grant, so the check runs a second time.
        if (missing.isNotEmpty()) {
            requestPermissions(missing.toTypedArray(), 1)
            return
        }

        if (bleCheck.isChecked) {
            // BleListener may call back off the main thread, so each cue is posted to main before
            // handleBle touches state.
            ble = BleListener(this) { cue -> main.post { handleBle(cue) } }
            val err = ble?.start()
            // start() returns null on success, otherwise an error text shown to the user.
            bleText.text = if (err == null) "BLE: scanning…" else "BLE: $err"
        }

        // Name the log after the mode.
        val tag = if (selected.size == 1) selected[0].name else "all"
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // The header lists the columns in the same order as the rows that handleFrame appends.
        logFile = File(getExternalFilesDir(null), "log_${tag}_$stamp.csv").apply {
            writeText("wall_ms,profile,match,cue_id,show_time_s,status,worst_margin_db,arrival_minus_show_ms\n")
        }

        // Null when saving audio is off.
        val audioFile = if (saveAudioCheck.isChecked) {
            File(getExternalFilesDir(null), "audio_${tag}_$stamp.wav")
        } else null
        // The activity is passed twice: once as the context and once as the Listener for the
        // callbacks below.
        val eng = AudioEngine(this, selected, this, audioFile)
        eng.start()
        engine = eng

        startButton.text = "Stop"
        bigButton.text = "Stop"
        bigButton.alpha = 0.35f
        bigStatus.text = "Listening… flashes come with the music"
    }

    /**
     * Works when nothing is running, because engine and ble are null-checked. It is called from
     * the buttons, onPause, onError and select.
     */
    private fun stopListening() {
        engine?.stop(); engine = null
        ble?.stop(); ble = null
        startButton.text = "Start"
        bigButton.text = "Start"
        bigButton.alpha = 1f
        bigStatus.text = "Stopped"
        statusText.text = "${describe()} · stopped"
        // Cancels queued audio and BLE flashes, pending flash ends and both strobes, then forces the
        // background to black and the torch off.
        main.removeCallbacksAndMessages(audioFlashToken)
        bleFlashTokens.values.forEach { main.removeCallbacksAndMessages(it) }; bleFlashTokens.clear()
        main.removeCallbacks(endScreenFlash)
        main.removeCallbacks(endTorchFlash)
        main.removeCallbacks(strobe)
        main.removeCallbacks(torchStrobe)
        root.setBackgroundColor(Color.BLACK)
        setTorch(false)
    }

    /**
     * The request code is not checked, since only code 1 is used. An empty result array, as from a
     * cancelled dialog, counts as a denial.
     */
    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, perms, results)
        if (results.isNotEmpty() && results.all { it == PackageManager.PERMISSION_GRANTED }) {
            startListening()
        } else {
            statusText.text = "Microphone (and Bluetooth, for BLE) permission is needed."
            bigStatus.text = "Please allow the microphone and nearby devices, then tap Start"
        }
    }

    // ---- AudioEngine callbacks (any thread) ------------------------------------

    override fun onStarted(info: String) {
        main.post { statusText.text = "${describe()}\nListening · $info" }
    }

    /**
     * Stops on the main thread, then shows the message over the stop texts.
     */
    override fun onError(message: String) {
        main.post {
            stopListening()
            statusText.text = message
            bigStatus.text = message
        }
    }

    /**
     * Redraws one line for every selected profile, not just the one that reported.
     */
    override fun onLevel(profile: Profile, db: Double) {
        main.post {
            levels[profile.name] = db
            levelText.text = selected.joinToString("\n") { p ->
                "%s band %s: %6.1f dBFS".format(p.name, bandLabel(p), levels[p.name] ?: Double.NaN)
            }
        }
    }

    private fun bandLabel(p: Profile): String {
        // Converts the profile's chirp band from Hz to kHz; with chirpF0 = 18000 and chirpF1 =
        // 20000 it reads "18.0–20.0 kHz".
        return "%.1f–%.1f kHz".format(p.chirpF0 / 1000.0, p.chirpF1 / 1000.0)
    }

    /**
     * arrivalNanos is passed on unchanged; the main-thread delay is absorbed later by
     * scheduleFlash reading the clock.
     */
    override fun onFrame(profile: Profile, event: DecodeEvent, arrivalNanos: Long) {
        main.post { handleFrame(profile, event, arrivalNanos) }
    }

    private fun handleFrame(p: Profile, e: DecodeEvent, arrivalNanos: Long) {
        val f = e.frame
        // Show time in seconds: show units are hundredths, so 12345 units gives 123.45 s.
        val showTime = Protocol.showUnits(f) * Protocol.TIME_UNIT

        var offsetMs = Double.NaN
        // Only frames with a correct CRC and a cue type count, schedule a flash and reach the
        // on-screen log; all others are written to the CSV file as BAD.
        val isGood = e.crcOk && Protocol.isCue(f.type)
        if (isGood) {
            val s = stats.getValue(p.name)
            if (e.repaired) s.repaired++
            if (f.cueId in firstId(p) until firstId(p) + 30) {
                // Only ids in the profile's 30-id test window count, e.g. 201–230 for the second
                // profile. The set counts repeats once, giving the "/30" column.
                s.decoded.add(f.cueId)
                s.margins.add(e.worstMarginDb)
            }

            // For frames without lengths, arrival minus show time is kept for the last 30 frames.
            // updateStats shows only the spread of these values, so a constant offset between the
            // two clocks drops out.
            if (!Protocol.hasLengths(f.type)) {
                val offset = arrivalNanos / 1e9 - showTime
                offsetMs = offset * 1000.0
                s.offsets.addLast(offset)
                if (s.offsets.size > 30) s.offsets.removeFirst()
            }
            // Scheduled for every good cue, including ids outside the test window.
            scheduleFlash(s, f, arrivalNanos)

            logLines.addFirst("%s %-3s cue %4d  match %.2f  margin %5.1f dB".format(
                p.name, if (e.repaired) "fix" else "ok", f.cueId, e.matchScore, e.worstMarginDb
            ))
            if (logLines.size > 12) logLines.removeLast()
            logText.text = logLines.joinToString("\n")
        }

        // offsetMs stays NaN for bad frames and for frames that carry lengths.
        logFile?.appendText(
            "%d,%s,%.3f,%d,%.2f,%s,%.1f,%.2f\n".format(Locale.US,
                System.currentTimeMillis(), p.name, e.matchScore, f.cueId, showTime,
                if (!isGood) "BAD" else if (!e.repaired) "ok" else "fix",
                e.worstMarginDb, offsetMs,
            )
        )

        updateStats()
    }

    private fun scheduleFlash(s: Stats, f: Frame, arrivalNanos: Long) {
        // The code treats arrivalNanos as System.nanoTime time; fireDelta counts 10 ms ticks after
        // arrival.
        val fireNanos = arrivalNanos + f.fireDelta * 10_000_000L   // fireDelta is 10 ms ticks
        // Milliseconds left until the fire time, minus the early offset. With fireDelta 50, 30 ms
        // already elapsed and fireEarlyMs 50: 500 − 30 − 50 = 420 ms.
        val fireDeltaMs = (fireNanos - System.nanoTime()) / 1_000_000 - fireEarlyMs
        if (fireDeltaMs < 0) { s.late++; return }   // arrived too late to flash
        // Converts the delay to the uptimeMillis base that postAtTime uses.
        val fireUptime = SystemClock.uptimeMillis() + fireDeltaMs
        main.postAtTime({
            // Checked at fire time, so a BLE flash recorded in dedup for about the same moment
            // suppresses this audio flash, which is counted as a "BLE copy".
            if (dedup.shouldSkipUltrasonic(fireUptime)) {
                s.dupes++
                updateStats()
                return@postAtTime
            }
            showCue(
                flashColors[Protocol.colourIndexOfFrame(f.cueId, flashColors.size)],
                Protocol.actionOfFrame(f.type, f.cueId),
                Protocol.screenLenMs(f),
                Protocol.torchLenMs(f),
            )
        }, audioFlashToken, fireUptime)
    }

    // ---- BLE cues ---------------------------------------------------------------

    private fun handleBle(cue: BleCue) {
        val s = bleStats
        // Milliseconds since boot, the time base ZoneTracker is given.
        val now = SystemClock.elapsedRealtime()
        // Every packet feeds the zone tracker before any filtering, presence packets included.
        zones.heard(cue.beaconZone, cue.rssi, now)
        // Presence packets and cues for a zone this phone doesn't show are ignored.
        if (cue.presence || !zones.shows(cue.cueZone, now)) return
        // A known cue id whose fire time marks it as a new cue: forget the old entry.
        if (s.cues.contains(cue.cueId) && isNewCue(s.bestFire[cue.cueId], cue.fireAtElapsedNanos)) {
            // Drops every per-cue record for this id, including its token entry, so the code below
            // treats it as a new cue again.
            s.cues.remove(cue.cueId); s.bestFire.remove(cue.cueId)
            s.worstFire.remove(cue.cueId); s.firstRx.remove(cue.cueId)
            s.packetsPerCue.remove(cue.cueId); bleFlashTokens.remove(cue.cueId)
        }
        // An unseen id with the same content as a recent cue is a duplicate: drop it.
        if (!s.cues.contains(cue.cueId) && zones.isDuplicate(
                CueKey(cue.cueZone, cue.effect, cue.color, cue.screenLenMs, cue.torchLenMs),
                cue.fireAtElapsedNanos / 1_000_000)
        ) return
        // Counts only packets that passed the zone and duplicate filters.
        s.packets++
        val id = cue.cueId
        val fire = cue.fireAtElapsedNanos
        // True only for the first accepted packet of an id, because the set's add returns false
        // for repeats.
        val newCue = s.cues.add(id)
        s.packetsPerCue[id] = (s.packetsPerCue[id] ?: 0) + 1
        s.firstRx.putIfAbsent(id, cue.rxElapsedNanos)
        // The latest fire estimate so far; together with bestFire it gives the spread shown by
        // updateBleStats.
        s.worstFire[id] = maxOf(s.worstFire[id] ?: fire, fire)
        val best = s.bestFire[id]
        // Reschedules only when the new estimate is more than 0.5 ms earlier: with best =
        // 1,000,000,000 ns, 999,600,000 is ignored and 999,400,000 is accepted.
        if (best == null || fire < best - 500_000) {  // clearly earlier estimate: reschedule
            s.bestFire[id] = fire
            // Fire times are on the elapsedRealtimeNanos clock; the remaining delay, minus the
            // early offset, is moved onto the uptime base below.
            val fireDeltaMs = (fire - SystemClock.elapsedRealtimeNanos()) / 1_000_000 - fireEarlyMs
            val token = bleFlashTokens.getOrPut(id) { Any() }
            // One token per cue id lets this line cancel the earlier scheduled flash before a new
            // one is posted.
            main.removeCallbacksAndMessages(token)
            if (fireDeltaMs >= 0) {
                val fireUptime = SystemClock.uptimeMillis() + fireDeltaMs
                // Records the fire time so that an audio flash for the same moment can be skipped.
                dedup.bleScheduled(fireUptime)
                main.postAtTime({
                    showCue(cue.color, cue.effect, cue.screenLenMs, cue.torchLenMs)
                    bleFlashTokens.remove(id)
                }, token, fireUptime)
            } else if (newCue) {
                // Only a cue's first packet can add to the late count; later late estimates for
                // the same id do not.
                s.late++
            }
        }
        // Redraws on each new cue and on every 10th accepted packet.
        if (newCue || s.packets % 10 == 0) updateBleStats()
    }

    /**
     * The expected count assumes consecutive ids: ids 5, 6 and 8 give 8 − 5 + 1 = 4 expected and 3
     * heard.
     */
    private fun updateBleStats() {
        val s = bleStats
        if (s.cues.isEmpty()) return
        val expected = s.cues.last() - s.cues.first() + 1   // gaps = missed cues
        // skip the newest id
        val done = s.cues.filter { it < s.cues.last() }
        val spreadMs = median(done.map { (s.worstFire.getValue(it) - s.bestFire.getValue(it)) / 1e6 })
        // How long before the best fire time the first packet for the cue arrived.
        val leadMs = median(done.map { (s.bestFire.getValue(it) - s.firstRx.getValue(it)) / 1e6 })
        val perCue = median(done.map { s.packetsPerCue.getValue(it).toDouble() })
        bleText.text = buildString {
            append("BLE cues: ${s.cues.size} / $expected  (${s.cues.first()}–${s.cues.last()})\n")
            val zone = zones.zone(SystemClock.elapsedRealtime())
            // Zone 0 means no zone has been chosen, so every zone is shown.
            append(if (zone == 0) "Zone: all\n" else "Zone: $zone (strongest beacon)\n")
            append("Packets per cue: %.0f   first heard %.0f ms ahead\n".format(perCue, leadMs))
            append("Fire-time estimates spread: %.1f ms".format(spreadMs))
            if (s.late > 0) append("\nHeard too late to flash: ${s.late}")
        }
    }

    /**
     * Takes the upper middle element for even sizes, so [1, 2, 3, 4] gives 3; an empty list gives
     * NaN, which prints as "NaN".
     */
    private fun median(v: List<Double>): Double = if (v.isEmpty()) Double.NaN else v.sorted()[v.size / 2]

    private fun showCue(color: Int, action: Int, screenMs: Int, torchMs: Int) {
        val screen = Protocol.screenAction(action)
        var torch = Protocol.torchAction(action)
        // With the torch option on, a cue that changes the screen but leaves the torch untouched
        // also flashes the torch as action 1.
        if (torchCheck.isChecked && screen != Protocol.SCREEN_NONE && torch == Protocol.TORCH_NONE) {
            torch = Protocol.TORCH_FLASH
        }

        // screen (2 leaves it untouched, 3 strobes)
        if (screen != Protocol.SCREEN_NONE) {
            // Cancels the previous end and strobe, so a new cue replaces a running flash and is
            // not cut short by the old end.
            main.removeCallbacks(endScreenFlash)
            main.removeCallbacks(strobe)
            if (screen == Protocol.SCREEN_STROBE) {
                strobeColor = color
                // Reset so that the first run shows the colour rather than black.
                strobe.lit = false
                strobe.run()
            } else {
                root.setBackgroundColor(color)
            }
            // An explicit length wins. Screen action 0 defaults to 150 ms; any other action with
            // no length stays on until a later cue or stopListening.
            val lenMs = when {
                screenMs > 0 -> screenMs
                screen == Protocol.SCREEN_FLASH -> 150
                else -> 0
            }
            if (lenMs > 0) main.postDelayed(endScreenFlash, lenMs.toLong())
        }

        // torch (0 untouched, 3 off, 4 strobes)
        if (torch != Protocol.TORCH_NONE) {
            main.removeCallbacks(endTorchFlash)
            main.removeCallbacks(torchStrobe)
            when (torch) {
                Protocol.TORCH_STROBE -> { torchStrobe.lit = false; torchStrobe.run() }
                else -> setTorch(torch != Protocol.TORCH_OFF)
            }
            // Off needs no end. Torch action 1 defaults to 150 ms; other actions with no length
            // keep the torch on or strobing.
            val lenMs = when {
                torch == Protocol.TORCH_OFF -> 0
                torchMs > 0 -> torchMs
                torch == Protocol.TORCH_FLASH -> 150
                else -> 0
            }
            if (lenMs > 0) main.postDelayed(endTorchFlash, lenMs.toLong())
        }
    }

    /**
     * Margin is the upper median of the stored margins. Timing is the population standard
     * deviation of the offsets in ms and needs at least two values: 0.010 s and 0.012 s give a
     * mean of 0.011 s, a variance of 1e-6 and "1.00ms".
     */
    private fun updateStats() {
        val sb = StringBuilder()
        sb.append("    decoded  margin   timing\n")
        selected.forEach { p ->
            val s = stats.getValue(p.name)
            val margin = if (s.margins.isEmpty()) "   –   "
                         else "%5.1fdB".format(s.margins.sorted()[s.margins.size / 2])
            val timing = if (s.offsets.size < 2) "   –   "
                         else "%5.2fms".format(sqrt(s.offsets.average().let { m ->
                             s.offsets.sumOf { (it - m) * (it - m) }
                         } / s.offsets.size) * 1000.0)
            sb.append("%s   %2d/30   %s  %s".format(p.name, s.decoded.size, margin, timing))
            if (s.repaired > 0) sb.append("  fix ${s.repaired}")
            if (s.late > 0) sb.append("  late ${s.late}")
            if (s.dupes > 0) sb.append("  BLE copy ${s.dupes}")
            sb.append("\n")
        }
        sb.append("(margin = median of each cue's weakest symbol)")
        statsText.text = sb.toString()
    }

    /**
     * Called from onCreate, select and the Reset button; levels, the CSV file and any scheduled
     * flashes are left as they are.
     */
    private fun resetStats() {
        stats.clear()
        // Every profile gets a Stats, not only the selected ones, so switching the mode never hits
        // a missing key.
        Protocol.PROFILES.forEach { stats[it.name] = Stats() }
        bleStats = BleStats()
        if (::bleText.isInitialized) bleText.text = ""
        logLines.clear()
        if (::logText.isInitialized) logText.text = ""
        if (::statsText.isInitialized) updateStats()
    }

    /**
     * All maps are keyed by cue id and filled together in handleBle, so updateBleStats finds every
     * id from cues in each map.
     */
    private class BleStats {
        val cues = sortedSetOf<Int>()                    // cue ids heard
        val bestFire = LinkedHashMap<Int, Long>()        // cue -> earliest estimate
        val worstFire = LinkedHashMap<Int, Long>()       // cue -> latest estimate
        val firstRx = LinkedHashMap<Int, Long>()         // cue -> rx time of first packet
        val packetsPerCue = LinkedHashMap<Int, Int>()    // packets seen per cue
        /**
         * Accepted packets; drives the every-10th-packet redraw.
         */
        var packets = 0
        var late = 0
    }

    /**
     * Per-profile audio results: ids heard in the test window, one margin per counted frame
     * (repeats included), the last 30 timing offsets, and counts of repaired, duplicate and late
     * cues.
     */
    private class Stats {
        val decoded = sortedSetOf<Int>()
        val margins = mutableListOf<Double>()
        val offsets = ArrayDeque<Double>()
        var repaired = 0
        var dupes = 0
        var late = 0
    }

    // ---- torch ------------------------------------------------------------------

    private fun findTorch() {
        val cm = getSystemService(CameraManager::class.java)
        // Picks the first camera whose characteristics report a flash unit, in cameraIdList order.
        torchId = cm.cameraIdList.firstOrNull {
            cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        }
        if (torchId == null) torchCheck.isEnabled = false
    }

    private fun setTorch(on: Boolean) {
        val id = torchId ?: return
        // Any exception from setTorchMode, for example when the camera is in use, is swallowed, so
        // a failed toggle leaves the torch as it was.
        try {
            getSystemService(CameraManager::class.java).setTorchMode(id, on)
        } catch (_: Exception) {
            // torch busy or unavailable: ignore
        }
    }
}
