/*
 * Checks PcmMixer's summing, gain and peak on little-endian 16-bit samples, and AudioMaster's
 * limiter recovery and mono-to-stereo duplication.
 */
package com.lantanor.shared.audio

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Packs each value as a little-endian 16-bit sample, low byte first; toByte keeps only the low 8
 * bits.
 */
private fun pcm(vararg s: Int) = ByteArray(s.size * 2).also {
    for ((i, v) in s.withIndex()) { it[2 * i] = v.toByte(); it[2 * i + 1] = (v shr 8).toByte() }
}

class PcmMixerTest {
    /**
     * Decodes to signed ints: the low byte is masked to 0..255 while the high byte keeps its sign,
     * so bytes 0x18, 0xFC give 24 - 1024 = -1000.
     */
    private fun samples(b: ByteArray) = IntArray(b.size / 2) { (b[2 * it].toInt() and 0xff) or (b[2 * it + 1].toInt() shl 8) }

    @Test fun mixSumsAndClamps() {
        // 30000 + 30000 clamps to 32767, -30000 - 30000 to -32768, and 5 and -5 cancel to 0.
        assertArrayEquals(intArrayOf(300, 32767, -32768, 0), samples(PcmMixer.mix(listOf(pcm(100, 30000, -30000, 5), pcm(200, 30000, -30000, -5)))))
    }

    @Test fun gainScalesInPlaceAndClamps() {
        val b = pcm(1000, -1000, 20000, -20000)
        PcmMixer.applyGain(b, 2f)
        assertArrayEquals(intArrayOf(2000, -2000, 32767, -32768), samples(b))
    }

    @Test fun peakIsTheLargestAbsoluteSample() {
        assertEquals(32768, PcmMixer.peak(pcm(5, -32768, 100)))
        assertEquals(0, PcmMixer.peak(ByteArray(8)))
    }
}

class AudioMasterTest {
    private fun pcm(n: Int, v: Int) = pcm(*IntArray(n) { v })

    @Test fun limitsPeaksThenReleasesAcrossCalls() {
        val m = AudioMaster(16000)
        assertTrue(PcmMixer.peak(m.process(pcm(160, 32000))) <= 29000)
        // Juste après le pic, le gain est encore réduit ; il remonte au fil des appels.
        val soon = PcmMixer.peak(m.process(pcm(16, 20000)))
        assertTrue(soon < 20000)
        // Fifty calls of 320 quieter samples let the gain recover, so 20000 then passes within 20.
        repeat(50) { m.process(pcm(320, 10000)) }
        assertEquals(20000.0, PcmMixer.peak(m.process(pcm(16, 20000))).toDouble(), 20.0)
    }

    @Test fun monoToStereoWritesEachSampleTwice() {
        val mono = byteArrayOf(1, 2, 3, 4)
        assertArrayEquals(byteArrayOf(1, 2, 1, 2, 3, 4, 3, 4), AudioMaster(16000).monoToStereo(mono))
    }
}
