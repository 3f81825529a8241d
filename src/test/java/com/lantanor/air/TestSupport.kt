/*
 * Test helpers: the relay stand-in on a free port, a paused-looper wait, a paced tone for
 * Robolectric's AudioRecord, and the level of a recorded WAV file.
 */
package com.lantanor.air

import android.media.AudioRecord
import android.os.Looper
import com.lantanor.shared.audio.PcmMixer
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** The relay stand-in (stubs/relay), started on a free port. */
class RelayStandIn(vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder(listOf("node", "stubs/relay/relay.js", "--port", "0") + args)
        .redirectErrorStream(true).start()
    val url: String = "ws://127.0.0.1:" + process.inputStream.bufferedReader().readLine().substringAfterLast(' ')

    override fun close() { process.destroy() }
}

/** Runs the paused main looper until [cond] holds, for about 10 s at most. */
fun waitFor(what: String, cond: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}

/** Lets real time pass while the main looper keeps running. */
fun runFor(ms: Long) {
    repeat((ms / 20).toInt()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
}

/** Every AudioRecord reads a 440 Hz tone, paced in real time. */
fun toneMic() = ShadowAudioRecord.setSourceProvider { rec: AudioRecord ->
    object : ShadowAudioRecord.AudioRecordSource {
        var phase = 0.0
        override fun readInByteArray(buf: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(size / 2 * 1000L / rec.sampleRate)
            for (i in 0 until size / 2) {
                val s = (8000 * sin(phase)).toInt()
                phase += 2 * PI * 440 / rec.sampleRate
                buf[offset + 2 * i] = s.toByte(); buf[offset + 2 * i + 1] = (s shr 8).toByte()
            }
            return size
        }
    }
}

/** 16-bit tone samples, little-endian. */
fun tone(samples: Int, amplitude: Int = 8000): ByteArray = ByteArray(samples * 2).also {
    for (i in 0 until samples) {
        val s = (amplitude * sin(2 * PI * i / 40)).toInt()
        it[2 * i] = s.toByte(); it[2 * i + 1] = (s shr 8).toByte()
    }
}

/** Largest absolute sample of the PCM16 data after the 44-byte header of the WAV file at [path]. */
fun wavPeak(path: String): Int = File(path).readBytes().let { PcmMixer.peak(it.copyOfRange(44, it.size)) }
