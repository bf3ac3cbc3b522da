/*
 * Turns a stream of mono samples into decoded frames. Samples are batched into overlap-save
 * blocks, and each block is FFT-filtered three times: once for the band-passed signal and once
 * each for in-phase and quadrature chirp correlation. The band-passed output goes into a circular
 * history indexed by a running sample count. Every new sample yields a normalized correlation
 * score; track keeps the best-scoring chirp start and, a frame length later, demodulate reads the
 * symbol tones back from the history. Block prefix, history, energy and candidate all carry over
 * between process calls, so calls must supply consecutive audio.
 */
package poc.crowdlight

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Streaming acoustic decoder: band-pass → matched filter (FFT block
 * processing) → best-peak picking → per-symbol multi-tone demodulation →
 * frame decode with CRC, with one repair pass that tries runner-up tones on
 * the weakest symbols.
 */
class Decoder(
    private val fs: Int,
    private val profile: Profile,
    private val onFrame: (DecodeEvent) -> Unit,
    private val onLevel: (Double) -> Unit
) {
    companion object {
        /**
         * Odd length, so the symmetric band-pass has a whole-sample delay of 255.
         */
        private const val FIR_TAPS = 511
        /**
         * Must exceed filterLen - 1, or hop would be zero or negative.
         */
        private const val N = 8192
        /**
         * Normalized correlation score a chirp start must reach to become a candidate.
         */
        const val THRESHOLD = 0.30
        private const val REPAIR_MIN_MEDIAN_MARGIN = 6.0   // dB
        private const val REPAIR_TRIES = 4
        /**
         * Seconds trimmed from the start and end of each symbol before tone measurement; at 48000
         * Hz these are 192 and 96 samples.
         */
        private const val EDGE_SKIP_START = 0.004
        private const val EDGE_SKIP_END = 0.002
        /**
         * History must still hold a candidate's chirp start when it is demodulated, a frame length
         * or more after it was seen.
         */
        private const val HISTORY_SECONDS = 4.0
    }

    // Precomputed FFT-domain filters.
    private val fft = Fft(N)
    private val chirp = Protocol.chirp(fs, profile)
    private val chirpLen = chirp.size

    /**
     * Euclidean norm of the chirp; combined with window energy, it scales correlation into a
     * roughly 0..1 score.
     */
    private val templateNorm: Double = sqrt(chirp.fold(0.0) { a, s -> a + s * s })
    // Overlap-save: each block keeps filterLen-1 samples of prefix and yields
    // hop new filtered samples.
    private val filterLen = FIR_TAPS + chirpLen - 1
    /**
     * Valid new output samples per block; for example, a 2000-sample chirp gives filterLen 2510
     * and hop 8192 - 2509 = 5683.
     */
    private val hop = N - (filterLen - 1)
    private val firDelay = (FIR_TAPS - 1) / 2     // linear-phase group delay

    /**
     * Samples spanned by one frame; track waits this long past a candidate before demodulating it.
     */
    private val frameLen = (profile.frameSeconds * fs).roundToInt()

    private val bpRe: DoubleArray
    private val bpIm: DoubleArray
    // Band-pass combined with the time-reversed in-phase / quadrature chirp
    // (matched filter).
    private val ciRe: DoubleArray
    private val ciIm: DoubleArray
    private val cqRe: DoubleArray
    private val cqIm: DoubleArray

    private val input = DoubleArray(N)
    /**
     * The buffer starts with filterLen - 1 zeros, so the first block runs after hop samples, and
     * input sample 0 becomes y index 0.
     */
    private var inputFill = filterLen - 1   // carry prefix

    // Band-passed history (circular) for windows that span block boundaries.
    private val historyLen = (fs * HISTORY_SECONDS).toInt()
    private val y = DoubleArray(historyLen)
    /**
     * Total band-passed samples written; this is the decoder's sample clock, and taken modulo
     * historyLen it indexes y.
     */
    private var yCount = 0L

    // Energy gate.
    private var energy = 0.0
    private var maxEnergy = 0.0
    /**
     * Per-sample decay of the peak energy; the peak falls by a factor of e over 10 s of samples.
     */
    private val energyDecay = exp(-1.0 / (fs * 10.0))  // 10 s max time constant

    // Per-exchange best-pick.
    private var candidateIndex = -1L
    /**
     * candidateIndex -1 means no candidate is pending; otherwise it and this score hold the best
     * chirp start seen since the last decode.
     */
    private var candidateScore = 0.0

    // Reused work buffers (no per-block allocation).
    private val xRe = DoubleArray(N)
    private val xIm = DoubleArray(N)
    private val outY = DoubleArray(N)
    private val outI = DoubleArray(N)
    private val outQ = DoubleArray(N)
    private val workRe = DoubleArray(N)
    private val workIm = DoubleArray(N)

    init {
        // Blackman-windowed band-pass.
        val bp = bandPass(FIR_TAPS, profile.bandLow / fs, profile.bandHigh / fs)
        // The impulse response is zero-padded to N so its spectrum matches the block FFT size.
        bpRe = DoubleArray(N).also { System.arraycopy(bp, 0, it, 0, bp.size) }
        bpIm = DoubleArray(N)
        fft.transform(bpRe, bpIm, false)

        val quad = Protocol.chirp(fs, profile, quadrature = true)
        // Time-reversed correlation templates.
        val tRe = DoubleArray(N); val tIm = DoubleArray(N)
        val qRe = DoubleArray(N); val qIm = DoubleArray(N)
        for (i in 0 until chirpLen) {
            // Reversing the templates turns FFT convolution into correlation, so output n
            // correlates the window ending at n with the chirp.
            tRe[i] = chirp[chirpLen - 1 - i]; qRe[i] = quad[chirpLen - 1 - i]
        }
        fft.transform(tRe, tIm, false)
        fft.transform(qRe, qIm, false)
        // Combined band-pass + matched filters: BP·T (in-phase), BP·Q (quadrature).
        ciRe = DoubleArray(N); ciIm = DoubleArray(N)
        cqRe = DoubleArray(N); cqIm = DoubleArray(N)
        // Per-bin products give each branch one impulse response of filterLen samples, applying
        // band-pass and correlation in a single inverse FFT.
        for (k in 0 until N) {
            ciRe[k] = bpRe[k] * tRe[k] - bpIm[k] * tIm[k]
            ciIm[k] = bpRe[k] * tIm[k] + bpIm[k] * tRe[k]
            cqRe[k] = bpRe[k] * qRe[k] - bpIm[k] * qIm[k]
            cqIm[k] = bpRe[k] * qIm[k] + bpIm[k] * qRe[k]
        }
    }

    private fun bandPass(taps: Int, f1: Double, f2: Double): DoubleArray {
        // f1 and f2 are cutoffs in cycles per sample; the difference of two ideal low-pass sincs,
        // centred at mid, gives a symmetric band-pass.
        val mid = (taps - 1) / 2.0
        return DoubleArray(taps) { n ->
            val m = n - mid
            val ideal = 2 * f2 * sinc(2 * f2 * m) - 2 * f1 * sinc(2 * f1 * m)
            val w = 0.42 - 0.5 * cos(2 * PI * n / (taps - 1)) + 0.08 * cos(4 * PI * n / (taps - 1))
            ideal * w
        }
    }

    /** Feed captured mono float samples. */
    fun process(samples: FloatArray, count: Int) {
        // count must not exceed samples.size; samples are copied one at a time, so any call size
        // works and a block runs every hop samples.
        for (i in 0 until count) {
            input[inputFill++] = samples[i].toDouble()
            if (inputFill == N) {
                runBlock()
                // Keep the last filterLen-1 samples as the next block's prefix.
                System.arraycopy(input, N - (filterLen - 1), input, 0, filterLen - 1)
                inputFill = filterLen - 1
            }
        }
    }

    /**
     * Multiplies the block spectrum in xRe/xIm by a filter spectrum and inverse-transforms; only
     * the real part is kept, since input and filters are real. The work buffers are overwritten,
     * so xRe/xIm must stay unchanged across the three calls.
     */
    private fun applyFilter(fRe: DoubleArray, fIm: DoubleArray, out: DoubleArray) {
        for (k in 0 until N) {
            workRe[k] = xRe[k] * fRe[k] - xIm[k] * fIm[k]
            workIm[k] = xRe[k] * fIm[k] + xIm[k] * fRe[k]
        }
        fft.transform(workRe, workIm, true)
        System.arraycopy(workRe, 0, out, 0, N)
    }

    private fun runBlock() {
        System.arraycopy(input, 0, xRe, 0, N)
        xIm.fill(0.0)
        fft.transform(xRe, xIm, false)
        applyFilter(bpRe, bpIm, outY)
        applyFilter(ciRe, ciIm, outI)
        applyFilter(cqRe, cqIm, outQ)

        // Block power (input level diagnostic) — valid region only.
        var blockPower = 0.0
        // Outputs below filterLen - 1 are wrapped by circular convolution and discarded; the hop
        // valid ones line up with y, so outY[i] becomes history sample n.
        for (i in (filterLen - 1) until N) {
            val s = outY[i]
            val n = yCount
            y[(n % historyLen).toInt()] = s
            yCount++
            blockPower += s * s

            // Rolling energy of the last chirpLen samples.
            energy += s * s
            // Removes the sample leaving the window; that sample is still in y only while
            // historyLen exceeds chirpLen.
            if (n >= chirpLen) {
                val old = y[((n - chirpLen) % historyLen).toInt()]
                energy -= old * old
            }
            // Repeated add/subtract can drift slightly below zero through rounding.
            if (energy < 0) energy = 0.0
            maxEnergy = max(maxEnergy * energyDecay, energy)

            // Correlation index n; window start = n - chirpLen + 1.
            val chirpStart = n - chirpLen + 1
            // Scores begin only once a full chirp-length window exists.
            if (chirpStart >= 0) {
                // A floor 60 dB under the decaying peak stops silence after loud input from
                // dividing by near-zero energy and inflating the score.
                val noiseFloor = max(maxEnergy * 1e-6, 1e-20)
                val mag = sqrt(outI[i] * outI[i] + outQ[i] * outQ[i])
                // By Cauchy-Schwarz, in-phase correlation cannot exceed templateNorm times the
                // window's root energy, so a clean match scores near 1 and noise near 0.
                val score = mag / (templateNorm * sqrt(max(energy, noiseFloor)))
                track(chirpStart, score)
            }
        }
        // Resync the rolling energy exactly from history once per block.
        if (yCount >= chirpLen.toLong()) {
            var e = 0.0
            var k = yCount - chirpLen
            while (k < yCount) { val v = y[(k % historyLen).toInt()]; e += v * v; k++ }
            energy = e
        }
        // Mean power per new sample in dB, floored at -200 dB for silence.
        onLevel(10 * log10(max(blockPower / hop.toDouble(), 1e-20)))
    }

    /** Best-pick per exchange: the candidate is decoded once a frame length has passed. */
    private fun track(chirpStart: Long, score: Double) {
        // A candidate is decoded only once chirpStart moves a frame length past it; a stronger
        // start inside that span replaces it and restarts the wait. A null from demodulate still
        // clears the candidate.
        if (candidateIndex >= 0 && chirpStart > candidateIndex + frameLen) {
            demodulate(candidateIndex, candidateScore)?.let(onFrame)
            candidateIndex = -1
        }
        // Runs after a decode as well, so the sample that triggered the decode can start the next
        // candidate.
        if (score >= THRESHOLD && (candidateIndex < 0 || score > candidateScore)) {
            candidateIndex = chirpStart
            candidateScore = score
        }
    }

    /**
     * Squared magnitude of a Hann-windowed single-frequency DFT over len history samples; freq
     * need not fall on a bin, and len must exceed 1.
     */
    private fun tonePower(start: Long, len: Int, freq: Double): Double {
        var reSum = 0.0; var imSum = 0.0
        val w = 2 * PI * freq / fs
        for (n in 0 until len) {
            // Hann window.
            val window = 0.5 - 0.5 * cos(2 * PI * n / (len - 1))
            val sample = y[((start + n) % historyLen).toInt()] * window
            reSum += cos(w * n) * sample
            imSum -= sin(w * n) * sample
        }
        return reSum * reSum + imSum * imSum
    }

    private fun demodulate(chirpStart: Long, score: Double): DecodeEvent? {
        val symN = profile.symbolSeconds * fs
        // Symbols start a fixed offset after the chirp start.
        val startOffset = (fs * (Protocol.CHIRP_SECONDS + Protocol.GAP_SECONDS)).roundToInt()
        val from = chirpStart + startOffset
        // Samples measured per symbol after trimming both edges; symN stays fractional until
        // rounded here.
        val innerLen = symN.roundToInt() - (EDGE_SKIP_START * fs).toInt() - (EDGE_SKIP_END * fs).toInt()
        if ((profile.symbolCount * symN).toLong() + from > yCount) return null  // frame not fully received yet
        // Rejects a chirp start that the circular history has already overwritten.
        if (chirpStart < yCount - historyLen) return null

        val indices = IntArray(profile.symbolCount)
        val runnersUp = IntArray(profile.symbolCount)
        val margins = DoubleArray(profile.symbolCount)
        for (i in 0 until profile.symbolCount) {
            // Rounding i * symN, rather than summing rounded lengths, keeps segment starts from
            // drifting over many symbols.
            val segStart = from + (i * symN).roundToInt()
            val tones = profile.tonesForSymbol(i)
            val powers = DoubleArray(tones.size) { t ->
                tonePower(
                    segStart + (EDGE_SKIP_START * fs).toInt(),
                    innerLen, tones[t]
                )
            }
            // Each symbol needs at least two tones for order[1].
            val order = powers.indices.sortedByDescending { powers[it] }
            indices[i] = order[0]
            runnersUp[i] = order[1]
            // Margin is never negative; for example, a winner with 4 times the runner-up's power
            // gives about 6.02 dB.
            margins[i] = 10 * log10(
                max(powers[order[0]], 1e-20) / max(powers[order[1]], 1e-20)
            )
        }

        var (frame, crcOk) = Protocol.toneIndicesToFrame(indices, profile)
        var repaired = false
        // Upper median; for 8 margins this is index 4, the fifth smallest.
        val medianMargin = margins.sorted()[margins.size / 2]
        // Repair runs only on a CRC failure when at least half the symbols are decided by 6 dB or
        // more.
        if (!crcOk && medianMargin >= REPAIR_MIN_MEDIAN_MARGIN) {
            // One repair pass: flip the lowest-margin symbols to runners-up.
            val weakest = margins.indices.sortedBy { margins[it] }.take(REPAIR_TRIES)
            for (s in weakest) {
                val patched = indices.copyOf()
                patched[s] = runnersUp[s]
                val (f2, ok2) = Protocol.toneIndicesToFrame(patched, profile)
                if (ok2) { frame = f2; crcOk = true; repaired = true; break }
            }
        }
        // chirpStart is in band-passed time; subtracting firDelay maps it back to the input sample
        // count.
        return DecodeEvent(
            arrivalSample = chirpStart - firDelay,
            matchScore = score,
            frame = frame,
            crcOk = crcOk,
            repaired = repaired,
            worstMarginDb = margins.min()
        )
    }

    /**
     * Normalized sinc, set to 1 at 0 to avoid 0/0.
     */
    private fun sinc(x: Double) = if (x == 0.0) 1.0 else sin(PI * x) / (PI * x)
}
