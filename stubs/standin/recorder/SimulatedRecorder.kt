// Stand-in for the ECG recorder hardware (LR_YL_HECG): the far side of the Android-BLE stand-in. It
// advertises, takes a link, answers each command frame (0xFD, command, payload) with the reply frame
// the app parses, keeps its own state (auth, recording, files, Wi-Fi, clock) and, while a recording
// runs with the data stream on, sends 0xE2 ECG frames (10 samples x 8 leads at 125 Hz) every 80 ms.
package standin.recorder

import android.os.Handler
import android.os.Looper
import java.util.Calendar
import java.util.UUID
import kotlin.math.exp
import kotlin.random.Random

class SimulatedRecorder(val address: String, val name: String) {

    companion object {
        val SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        val WRITE: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        val NOTIFY: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        private const val HEAD = 0xFD
        private val KEY = "LRYLHECG1".toByteArray()
        private val GAIN = doubleArrayOf(0.6, 1.0, -0.4, 0.3, 0.8, 1.2, 1.0, 0.7) // I, II, V1..V6
        private const val UNITS_PER_MV = 3450

        /** The recorders switched on and in range. */
        val devices = mutableListOf<SimulatedRecorder>()

        init {
            reset()
        }

        /** Drops every link and leaves one fresh recorder, the one TestActivity looks for. */
        fun reset() {
            devices.toList().forEach { it.dropLink() }
            devices.clear()
            add("D7:BD:04:04:D4:75", "LR_YL_HECG")
        }

        fun add(address: String, name: String) = SimulatedRecorder(address, name).also { devices.add(it) }

        fun find(address: String) = devices.firstOrNull { it.address == address }
    }

    // State tests may read or set
    var rssi = -60
    var authFails = false
    var authenticated = false
    var battery = 405 // 电池电压, 10 mV
    var tfFreeKb = 8 * 1024 * 1024
    var recording = false
    var streaming = false
    var fileName = ""
    var patientName = ""
    var sex = 0
    var age = 0
    val files = mutableListOf<String>()
    var impedanceMode = false
    var wifiPower = false
    var wifiConfigMode = false
    var wifiSsid = ""
    var wifiPassword = ""
    var wifiConnected = false
    val wifiNetworks = mutableMapOf("ECG-WIFI" to "12345678")
    var server = ""
    var uploadRequested = false
    var heartRate = 72
    var leadOff = 0
    var framesSent = 0
    val received = mutableListOf<ByteArray>()

    private var clockBase = Calendar.getInstance().apply { set(2000, 0, 1, 0, 0, 0) }.timeInMillis
    private var clockSetAt = System.currentTimeMillis()
    private var challenge: ByteArray? = null
    private var ecgIndex = 0
    private var samples = 0L
    private var sendToLink: ((ByteArray) -> Unit)? = null
    private var onLost: (() -> Unit)? = null
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val streamTask = object : Runnable {
        override fun run() {
            if (!streaming || !recording || sendToLink == null) return
            send(ecgFrame())
            handler.postDelayed(this, 80)
        }
    }

    val linked get() = sendToLink != null

    val clock: Calendar get() = Calendar.getInstance().apply { timeInMillis = clockBase + System.currentTimeMillis() - clockSetAt }

    fun advertisement() = byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()

    fun attach(notify: (ByteArray) -> Unit, lost: () -> Unit) {
        sendToLink = notify
        onLost = lost
    }

    fun detach() {
        sendToLink = null
        onLost = null
        streaming = false
        handler.removeCallbacks(streamTask)
    }

    /** The link breaks from the recorder's side (out of range, switched off); a recording goes on. */
    fun dropLink() {
        val lost = onLost
        detach()
        lost?.invoke()
    }

    fun write(characteristic: UUID?, frame: ByteArray) {
        if (characteristic != WRITE || !linked || frame.size < 2 || frame[0] != HEAD.toByte()) return
        received.add(frame)
        val p = frame.copyOfRange(2, frame.size)
        when (frame[1].toInt() and 0xFF) {
            0xF1 -> challenge = Random.nextBytes(9).also { send(0xF1, *it.ints()) }
            0xF3 -> {
                val expected = challenge?.let { c -> ByteArray(9) { (c[it].toInt() xor KEY[it].toInt()).toByte() } }
                authenticated = !authFails && expected != null && p.size >= 9 && p.copyOf(9).contentEquals(expected)
                send(0xF3, if (authenticated) 0 else 1, 0)
            }
            0xC3 -> send(0xC3, 0, battery and 0xFF, battery shr 8, 0, 0)
            0xD8 -> send(0xD8, tfFreeKb and 0xFF, (tfFreeKb shr 8) and 0xFF, (tfFreeKb shr 16) and 0xFF, tfFreeKb ushr 24, 0)
            0xC1 -> {
                if (p[0].toInt() == 1) {
                    clockBase = Calendar.getInstance().apply { set(2000 + p[1], p[2] - 1, p[3].toInt(), p[4].toInt(), p[5].toInt(), p[6].toInt()) }.timeInMillis
                    clockSetAt = System.currentTimeMillis()
                }
                val c = clock
                send(0xC1, 0, c[Calendar.YEAR] - 2000, c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH],
                    c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE], c[Calendar.SECOND], c[Calendar.DAY_OF_WEEK])
            }
            0xD4 -> send(0xD4, if (recording) 1 else 0, 0)
            0xD2 -> {
                val code = when {
                    recording -> 1
                    tfFreeKb <= 0 -> 2
                    else -> 0
                }
                if (code == 0) {
                    recording = true
                    fileName = text(p, 0, 8)
                    patientName = text(p, 8, 16)
                    sex = p[24].toInt()
                    age = p[25].toInt()
                    files.add(fileName)
                    ecgIndex = 0
                }
                send(0xD2, code, 0)
            }
            0xD3 -> recording = false
            0xD6 -> files.remove(text(p, 0, 8))
            0xE1 -> {
                streaming = p[0].toInt() == 1
                handler.removeCallbacks(streamTask)
                if (streaming) handler.postDelayed(streamTask, 80)
            }
            0xE4 -> {
                impedanceMode = p[0].toInt() == 1
                send(0xE5, 0, 0)
            }
            0xB6 -> send(0xB6, if (wifiPower) 1 else 0, 0)
            0xA1 -> {
                wifiPower = p[0].toInt() == 0
                wifiConfigMode = false
                wifiConnected = false
                send(0xA1, 0, 0)
            }
            0xA5 -> {
                wifiConfigMode = wifiPower
                send(0xA5, if (wifiConfigMode) 0 else 1, 0)
            }
            0xB9 -> {
                if (wifiConfigMode) wifiSsid = text(p, 1, p[0].toInt() and 0xFF)
                send(0xB9, if (wifiConfigMode) 0 else 1, 0)
            }
            0xBC -> {
                if (wifiConfigMode) wifiPassword = text(p, 1, p[0].toInt() and 0xFF)
                send(0xBC, if (wifiConfigMode) 0 else 1, 0)
            }
            0xBB -> {
                wifiConnected = wifiConfigMode && wifiNetworks[wifiSsid] == wifiPassword
                send(0xBB, if (wifiConnected) 0 else 1, 0)
            }
            0xA7 -> {
                server = text(p, 1, p[0].toInt() and 0xFF)
                send(0xA7, if (wifiConnected) 0 else 1, 0)
            }
            0xAF -> {
                val mac = p.joinToString("") { "%02X".format(it) }
                uploadRequested = wifiConnected && server.isNotEmpty() && mac == address.replace(":", "")
                send(0xAF, if (uploadRequested) 0 else 1, 0)
            }
        }
    }

    private fun ByteArray.ints() = IntArray(size) { this[it].toInt() }

    private fun text(p: ByteArray, from: Int, len: Int) =
        String(p, from, minOf(len, p.size - from)).trimEnd('\u0000')

    private fun send(cmd: Int, vararg payload: Int) =
        send(byteArrayOf(HEAD.toByte(), cmd.toByte()) + ByteArray(payload.size) { payload[it].toByte() })

    private fun send(frame: ByteArray) {
        sendToLink?.invoke(frame)
    }

    /** 0xFD 0xE2, 6 bytes, 10 x (I, II, V1..V6) little-endian, heart rate, lead-off bits, state, index. */
    private fun ecgFrame(): ByteArray {
        val f = ByteArray(182)
        f[0] = HEAD.toByte()
        f[1] = 0xE2.toByte()
        for (j in 0 until 10) {
            val mv = wave((samples + j) / 125.0 % (60.0 / heartRate))
            for (c in 0 until 8) putShort(f, 8 + j * 16 + c * 2, (mv * GAIN[c] * UNITS_PER_MV).toInt())
        }
        putShort(f, 168, heartRate)
        putShort(f, 170, leadOff)
        f[172] = if (leadOff == 0) 0 else 1
        putShort(f, 179, ecgIndex)
        samples += 10
        ecgIndex = if (ecgIndex == 10000) 0 else ecgIndex + 1
        framesSent++
        return f
    }

    private fun putShort(f: ByteArray, at: Int, v: Int) {
        f[at] = v.toByte()
        f[at + 1] = (v shr 8).toByte()
    }

    /** One beat in mV at [t] seconds after its start: P, Q, R, S and T waves. */
    private fun wave(t: Double) = 0.15 * g(t, 0.16, 0.025) - 0.12 * g(t, 0.26, 0.01) + 1.2 * g(t, 0.28, 0.012) -
            0.25 * g(t, 0.30, 0.01) + 0.3 * g(t, 0.50, 0.04)

    private fun g(t: Double, center: Double, width: Double) = exp(-(t - center) * (t - center) / (2 * width * width))
}
