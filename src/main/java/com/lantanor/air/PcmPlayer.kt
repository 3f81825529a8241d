/*
 * A callback that hands each PCM buffer to the voice engine for playback.
 */
package com.lantanor.air

import com.lantanor.shared.audio.VoiceEngine

// Lecture PCM par le moteur vocal
internal class PcmPlayer(private val vc: VoiceEngine) : (ByteArray) -> Unit {
  override fun invoke(pcm: ByteArray) {
    vc.playPcm(pcm)
  }
}
