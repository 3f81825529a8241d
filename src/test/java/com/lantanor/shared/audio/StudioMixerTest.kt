/*
 * Runs StudioMixer on its own thread and checks the first tick's outputs: per-reporter returns
 * without their own voice, the monitor, the program mix, the queue limit and fader gain.
 */
package com.lantanor.shared.audio

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StudioMixerTest {
    /**
     * 320 identical samples of v, little-endian.
     */
    private fun pcm(v: Int) = ByteArray(640) { if (it % 2 == 0) v.toByte() else (v shr 8).toByte() }
    private fun first(b: ByteArray) = (b[0].toInt() and 0xff) or (b[1].toInt() shl 8)

    /** Runs the mixer until its first program chunk and keeps each callback's first value. */
    private fun firstTick(m: StudioMixer): Map<String, Int> {
        val seen = ConcurrentHashMap<String, Int>()
        val done = CountDownLatch(1)
        // putIfAbsent keeps only the first chunk per output, since the mixer keeps ticking until
        // stop.
        m.onReturn = { slot, pcm -> seen.putIfAbsent("return$slot", first(pcm)) }
        m.onMonitor = { seen.putIfAbsent("monitor", first(it)) }
        m.onProgram = { seen.putIfAbsent("program", first(it)); done.countDown() }
        m.start()
        // On a 2 s timeout the map may lack entries and the asserts fail on null.
        done.await(2, TimeUnit.SECONDS)
        m.stop()
        return seen
    }

    @Test fun minusNReturnsMonitorAndProgram() {
        val m = StudioMixer()
        m.addReporter(0); m.addReporter(1)
        m.setOnAir(1, false)
        m.pushMicPcm(pcm(100)); m.pushReporterPcm(0, pcm(1000)); m.pushReporterPcm(1, pcm(10000))
        val seen = firstTick(m)
        // 0 entend le micro (1 est hors antenne) ; 1 entend le micro et 0, jamais lui-même.
        assertEquals(100, seen["return0"])
        assertEquals(1100, seen["return1"])
        // The monitor is 1000 + 10000, the two reporters without the mic; the program adds the
        // mic's 100.
        assertEquals(11000, seen["monitor"])
        assertEquals(11100, seen["program"])
    }

    @Test fun queueKeepsTheNewestSixtyMillisecondsAndFaderGain() {
        val m = StudioMixer()
        m.addReporter(0)
        for (v in 1..5) m.pushReporterPcm(0, pcm(v * 100))
        m.setGain(0, 2f)
        // Of the five chunks queued, 100 to 500, only the newest three are kept; the first tick
        // plays the oldest kept, 300, doubled by the fader to 600.
        assertEquals(600, firstTick(m)["program"])
    }
}
