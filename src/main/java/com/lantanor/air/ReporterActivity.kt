/*
 * Builds and recognises the JSON signalling messages exchanged between reporter and studio, each
 * tagged by its "t" field, and formats elapsed seconds for display. Every reader catches malformed
 * JSON and returns an empty string or false instead of throwing, so an unreadable message simply
 * matches no type.
 */
package com.lantanor.air

import org.json.JSONObject

// ── Signalisation (JSON) ─────────────────────────────────────────────────────
// Chaque signal est un objet JSON dont le champ "t" porte le type.
internal const val AUTHREQ_JSON = "{\"t\":\"authreq\"}"
internal const val DENIED_JSON = "{\"t\":\"denied\"}"
// Type "t" d'un signal, "" si le JSON est illisible.
private fun jsonSignalType(json: String): String = try { JSONObject(json).optString("t") } catch (e: Exception) { "" }
internal fun isAuthReq(json: String): Boolean = jsonSignalType(json) == "authreq"
internal fun isDenied(json: String): Boolean = jsonSignalType(json) == "denied"
// Reporter → studio : couper/réactiver le micro de diffusion.
internal fun rmicJson(mute: Boolean): String = org.json.JSONObject().put("t", "rmic").put("mute", mute).toString()
internal fun isRmic(json: String): Boolean = jsonSignalType(json) == "rmic"
/**
 * Reads "mute" with optBoolean, so a missing field and unreadable JSON both give false, meaning
 * unmuted.
 */
internal fun rmicMute(json: String): Boolean = try { org.json.JSONObject(json).optBoolean("mute") } catch (e: Exception) { false }
internal fun isAuthSignal(json: String): Boolean = jsonSignalType(json) == "auth"
/**
 * Returns the "s" secret, or an empty string when the field is absent or the JSON is unreadable;
 * callers cannot tell these cases apart.
 */
internal fun authSecret(json: String): String = try { org.json.JSONObject(json).optString("s") } catch (e: Exception) { "" }
// Signal de repli
internal const val FALLBACK_JSON = "{\"t\":\"fallback\"}"
// true quand le pair annonce un repli
internal fun isFallbackSignal(json: String): Boolean =
    jsonSignalType(json) == "fallback"
// JSON d'authentification portant le secret
internal fun authJson(secret: String): String =
    org.json.JSONObject().put("t", "auth").put("s", secret).toString()
internal fun isOffer(json: String): Boolean = jsonSignalType(json) == "offer"

// ── Formatage temps ──────────────────────────────────────────────────────────
// h:mm:ss au-delà d'une heure, sinon mm:ss
internal fun fmtDuration(totalSec: Int): String {
    // Example: 3725 s gives hours 1, min 2, sec 5, printed 1:02:05; 125 s gives 02:05.
    val sec = totalSec % 60
    val min = totalSec / 60 % 60
    val hours = totalSec / 3600
    return if (hours > 0) String.format("%d:%02d:%02d", hours, min, sec)
    else String.format("%02d:%02d", min, sec)
}
