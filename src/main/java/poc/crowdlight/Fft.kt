/*
 * Computes the discrete Fourier transform of a complex array in place with iterative radix-2
 * Cooley-Tukey: a bit-reversal permutation, then log2(n) butterfly stages. Twiddle and permutation
 * tables are built once per size, so one instance serves any number of same-length transforms.
 */
package poc.crowdlight

import kotlin.math.PI

/** In-place radix-2 FFT, iterative with precomputed twiddles. */
class Fft(val n: Int) {
    /**
     * log2(n) for a power of two, e.g. 13 for 8192.
     */
    private val levels = Integer.numberOfTrailingZeros(n)
    private val cosTable = DoubleArray(n / 2) { kotlin.math.cos(2 * PI * it / n) }
    private val sinTable = DoubleArray(n / 2) { kotlin.math.sin(2 * PI * it / n) }
    /**
     * Each index with its low levels bits reversed; for n = 8, 1 (001) maps to 4 (100).
     */
    private val reversed = IntArray(n) { Integer.reverse(it) ushr (32 - levels) }

    init { require(n > 1 && n and (n - 1) == 0) { "FFT size must be a power of two" } }

    /** Forward (inverse=false) or inverse FFT in place; the inverse is scaled by 1/n. */
    fun transform(re: DoubleArray, im: DoubleArray, inverse: Boolean) {
        for (i in 0 until n) {
            val j = reversed[i]
            // Swapping only when j > i exchanges each pair exactly once.
            if (j > i) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var size = 2
        while (size <= n) {
            val half = size / 2
            // Stride into the n/2-entry tables: at size 2 only entry 0 is used, at size n every
            // entry is.
            val step = n / size
            var i = 0
            while (i < n) {
                var k = 0
                for (j in i until i + half) {
                    val l = j + half
                    val wr = cosTable[k]
                    // Forward uses the twiddle e^(-i2πk/n); the inverse uses its conjugate.
                    val wi = if (inverse) sinTable[k] else -sinTable[k]
                    val tr = re[l] * wr - im[l] * wi
                    val ti = re[l] * wi + im[l] * wr
                    re[l] = re[j] - tr; im[l] = im[j] - ti
                    re[j] += tr; im[j] += ti
                    k += step
                }
                i += size
            }
            size *= 2
        }
        if (inverse) for (i in 0 until n) { re[i] /= n; im[i] /= n }
    }
}
