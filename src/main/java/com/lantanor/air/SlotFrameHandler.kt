/*
 * Receives protocol frames for one studio slot and forwards the payload of frame types 5 and 2 to
 * the mixer under that slot's id.
 */
package com.lantanor.air

import com.mobilemix.studio.network.FrameProtocol

// Trames reçues d'un slot : l'audio part vers le mixeur quand le slot est
// authentifié et que le relais est utilisé.
internal class SlotFrameHandler(
  private val slot: StudioActivity.Slot,
  private val host: StudioActivity,
  private val slotId: Int,
) : (FrameProtocol.Frame) -> Unit {
  override fun invoke(f: FrameProtocol.Frame) {
    // Frames that arrive before the slot is authenticated are dropped, whatever their type.
    if (!slot.authed) return
    when {
      host.usingRelay && (f.type == FrameProtocol.TYPE_TALKBACK ||
        f.type == 2) ->
        host.mixer?.pushReporterPcm(slotId, f.data)
    }
  }
}
