/*
 * A callback that forwards each signalling string through its slot's link.
 */
package com.lantanor.air

// Envoi de signalisation par ce slot
internal class SignalSender(private val slot: StudioActivity.Slot) : (String) -> Unit {
  override fun invoke(json: String) {
    slot.link.sendSignal(json)
  }
}
