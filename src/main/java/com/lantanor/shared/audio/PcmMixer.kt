/*
 * Sample-level helpers for PCM16 little-endian buffers: in-place gain, peak metering and summing
 * mix, each clamped to the 16-bit range.
 */
package com.lantanor.shared.audio

import kotlin.math.abs

object PcmMixer {

    /** Échantillon 16 bits little-endian à l'octet i. */
    internal fun sample(pcm: ByteArray, i: Int): Int = (pcm[i].toInt() and 0xff) or (pcm[i + 1].toInt() shl 8)

    /** Écrit v, écrêté à 16 bits, à l'octet i. */
    internal fun put(pcm: ByteArray, i: Int, v: Int) {
        val s = v.coerceIn(-32768, 32767)
        pcm[i] = (s and 0xff).toByte()
        pcm[i + 1] = (s shr 8).toByte()
    }

    /** Gain appliqué en place, écrêté à ±32767. */
    fun applyGain(pcm: ByteArray, gain: Float) {
        var i = 0
        while (i + 1 < pcm.size) {
            put(pcm, i, (sample(pcm, i) * gain).toInt())
            i += 2
        }
    }

    /** Plus grande amplitude absolue du tampon. */
    fun peak(pcm: ByteArray): Int {
        var p = 0
        var i = 0
        while (i + 1 < pcm.size) {
            p = maxOf(p, abs(sample(pcm, i)))
            i += 2
        }
        return p
    }

    /** Somme échantillon par échantillon, écrêtée ; longueur du plus long tampon. */
    fun mix(chunks: List<ByteArray>): ByteArray {
        val out = ByteArray(chunks.maxOf { it.size })
        var i = 0
        while (i + 1 < out.size) {
            var sum = 0
            for (c in chunks) if (i + 1 < c.size) sum += sample(c, i)
            put(out, i, sum)
            i += 2
        }
        return out
    }
}
