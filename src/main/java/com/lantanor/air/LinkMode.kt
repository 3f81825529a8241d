/*
 * Defines three link presets, each with a packet ceiling, a fast-acceleration flag and a label.
 * The chosen preset is kept in a process-wide current value and mirrored to SharedPreferences.
 * Call load to restore the saved choice; until then current is BAL.
 */
package com.lantanor.air

import android.content.Context

/**
 * Modes de liaison : nombre maximal de paquets, accélération rapide et libellé affiché.
 * Le mode courant est persisté dans les préférences.
 */
enum class LinkMode(val maxPackets: Int, val fastAccel: Boolean, val label: String) {
    LOW(50, true, "Basse latence"),
    BAL(120, false, "Équilibré"),
    SAFE(250, false, "Anti-coupure");

    companion object {
        private const val PREFS = "yamaroair"
        private const val KEY = "linkMode"

        @Volatile var current: LinkMode = BAL
            private set

        fun load(ctx: Context) {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // An unknown stored name makes valueOf throw, and the catch falls back to BAL.
            current = try { valueOf(p.getString(KEY, BAL.name)!!) } catch (_: Throwable) { BAL }
        }

        fun set(ctx: Context, m: LinkMode) {
            current = m
            // current changes at once, while apply writes the preference asynchronously.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, m.name).apply()
        }
    }
}
