/*
 * Conversation master for playback: a peak limiter with instant attack and a release given in
 * milliseconds, turned into samples with the sample rate. Its gain carries over from one buffer to
 * the next. monoToStereo doubles each sample for a stereo track.
 */
package com.lantanor.shared.audio

import kotlin.math.abs

class AudioMaster(sampleRate: Int) {

    companion object {
        /** Plafond du limiteur (≈ -1 dBFS). */
        private const val CEILING = 29000f
        private const val RELEASE_MS = 150
    }

    private val releaseSamples = (sampleRate * RELEASE_MS / 1000).coerceAtLeast(1)
    private var gain = 1f

    /** Limite le tampon en place et le renvoie. */
    fun process(pcm: ByteArray): ByteArray {
        var i = 0
        while (i + 1 < pcm.size) {
            val s = PcmMixer.sample(pcm, i)
            // Relâchement progressif vers 1, attaque immédiate au-dessus du plafond.
            gain = minOf(1f, gain + (1f - gain) / releaseSamples)
            if (abs(s) * gain > CEILING) gain = CEILING / abs(s)
            PcmMixer.put(pcm, i, (s * gain).toInt())
            i += 2
        }
        return pcm
    }

    /** Chaque échantillon mono écrit deux fois (G puis D). */
    fun monoToStereo(pcm: ByteArray): ByteArray {
        val out = ByteArray(pcm.size / 2 * 4)
        var i = 0
        while (i + 1 < pcm.size) {
            out[i * 2] = pcm[i]; out[i * 2 + 1] = pcm[i + 1]
            out[i * 2 + 2] = pcm[i]; out[i * 2 + 3] = pcm[i + 1]
            i += 2
        }
        return out
    }
}
