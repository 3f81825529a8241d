/*
 * Updates a slot's elapsed-time label and reposts itself on the host handler every second, so it
 * keeps running until it is removed from that handler.
 */
package com.lantanor.air

import android.os.SystemClock

// Rafraîchit le chrono du slot chaque seconde.
internal class ChronoTicker(private val slot: StudioActivity.Slot, private val host: StudioActivity) : Runnable {
  override fun run() {
    // Whole seconds since chronoStart, which must come from the elapsedRealtime clock.
    val s = ((SystemClock.elapsedRealtime() - slot.chronoStart) / 1000).toInt()
    slot.chronoView.text = "⏱ " + fmtDuration(s)
    host.handler.postDelayed(this, 1000)
  }
}
