/*
 * Scans for the app's beacon packets and hands each one on as a BleCue.
 *
 * Packet: manufacturer-specific data under company id 0xFFFF, 15 bytes, multi-byte fields
 * big-endian:
 *   0–1   'C' 'L'            marks this app's packets
 *   2     flags              bit 0 = presence packet (no cue)
 *   3     beacon zone        zone of the sending beacon (0 = venue-wide)
 *   4     cue zone           zone the cue is for (0 = every zone)
 *   5–6   cue id
 *   7–8   delay              10 ms ticks (Protocol.TIME_UNIT) from reception to fire time
 *   9     effect             action index 0–19 (screen × 5 + torch)
 *   10–12 colour             R, G, B
 *   13    screen length      50 ms units (Protocol.LEN_UNIT_MS)
 *   14    torch length       50 ms units
 */
package poc.crowdlight

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.graphics.Color

class BleListener(private val context: Context, private val onCue: (BleCue) -> Unit) {
    companion object {
        const val COMPANY_ID = 0xFFFF
        private const val PAYLOAD_BYTES = 15

        /** The cue in [data] (manufacturer data under [COMPANY_ID]), or null when it is not this app's. */
        fun parse(data: ByteArray?, rssi: Int, rxElapsedNanos: Long): BleCue? {
            if (data == null || data.size < PAYLOAD_BYTES || data[0] != 'C'.code.toByte() || data[1] != 'L'.code.toByte()) return null
            fun u(i: Int) = data[i].toInt() and 0xFF
            return BleCue(
                beaconZone = u(3),
                rssi = rssi,
                presence = u(2) and 1 != 0,
                cueZone = u(4),
                cueId = u(5) shl 8 or u(6),
                fireAtElapsedNanos = rxElapsedNanos + (u(7) shl 8 or u(8)) * 10_000_000L,
                rxElapsedNanos = rxElapsedNanos,
                effect = u(9),
                color = Color.rgb(u(10), u(11), u(12)),
                screenLenMs = u(13) * Protocol.LEN_UNIT_MS,
                torchLenMs = u(14) * Protocol.LEN_UNIT_MS,
            )
        }
    }

    private var scanner: BluetoothLeScanner? = null

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            parse(result.scanRecord?.getManufacturerSpecificData(COMPANY_ID), result.rssi, result.timestampNanos)
                ?.let(onCue)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
        }
    }

    /** Starts a low-latency scan; null on success, otherwise why it could not start. */
    fun start(): String? {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            ?: return "no Bluetooth on this phone"
        if (!adapter.isEnabled) return "Bluetooth is off"
        val s = adapter.bluetoothLeScanner ?: return "BLE scanning unavailable"
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try {
            s.startScan(null, settings, callback)
        } catch (e: Exception) {
            return "scan could not start (${e.message})"
        }
        scanner = s
        return null
    }

    fun stop() {
        val s = scanner ?: return
        scanner = null
        try {
            s.stopScan(callback)
        } catch (_: Exception) {
            // Bluetooth switched off meanwhile: the scan has ended anyway
        }
    }
}
