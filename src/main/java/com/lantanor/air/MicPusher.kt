/*
 * A callback that feeds each microphone PCM buffer into the studio mixer's mic input.
 */
package com.lantanor.air

import com.lantanor.shared.audio.StudioMixer

// Audio du micro vers le mixeur
internal class MicPusher(private val m: StudioMixer) : (ByteArray) -> Unit {
  override fun invoke(pcm: ByteArray) {
    m.pushMicPcm(pcm)
  }
}
