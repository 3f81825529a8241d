/*
 * Checks offline that a stored licence token is signed by the embedded RSA public key, is bound to
 * this device's ANDROID_ID and is valid for the requested product. activate checks a token and
 * saves it in private SharedPreferences only when it is valid. isLicensed re-runs the full check
 * on the saved token at every call, and clear removes the token. All paths go through check, which
 * returns null on success or a French message for the user.
 */
package com.lantanor.shared.license

import android.content.Context
import android.provider.Settings
import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Vérification de licence commune aux applis Lantanor.
 *
 * Une licence est un jeton « base64url(json).base64url(signature) » où le JSON porte
 * {id, app}, signé RSA-SHA256. Le jeton est lié à un appareil (android_id). Seule la
 * clé PUBLIQUE est embarquée ici. Vérification hors-ligne.
 *
 * `app = "any"` rend la licence valable sur tous les produits.
 */
object LicenseManager {

    /**
     * The preferences file and key are shared by activate, isLicensed and clear.
     */
    private const val PREFS = "lantanor_license"
    private const val K_LICENSE = "license_key"

    // Clé PUBLIQUE de vérification des signatures.
    private const val PUBLIC_KEY_B64 =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkt+4GOyQLyMNH3pYrvTjm/dZmo2+FVe69G6TijCK/rsNyaK1uzds31g" +
        "EGqCBcjHg8kg4i6uhLHWuLUcahC/aZvrk9dx8hNMEsGf6bBiKX1wwlDpMeRVT7Zvdb0R3ZgwDkONGSCQ+fzJtf/9H1/fTt08+" +
        "vELUjjCClV1RmBgUNMXQMPnZqu3UwvgNSnngEx5sW8IagiG2KF0U5tWN5ntVqKWy2mnJYFFx5eMid7MzlHfEFakLtXnRC/7iN" +
        "1a3Wo4PZ3A1r63ktXJMR4Fz95+BofVICxC35Rq5iHLYJ4qmHFgUEG2E38i8Y650+bLwObUOIlpzpHjj9/nXg8ob+68+XQIDAQ" +
        "AB"

    /** Identifiant d'appareil = android_id. */
    fun deviceId(ctx: Context): String =
        (Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "inconnu").trim()

    /** Vrai si l'appareil détient une licence valable (signature OK, appareil OK, app OK). */
    fun isLicensed(ctx: Context, app: String): Boolean {
        // No stored token means unlicensed; a stored token is verified again against the current
        // device id.
        val lic = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_LICENSE, null)
        return lic != null && check(lic, deviceId(ctx), app) == null
    }

    /**
     * Enregistre un jeton s'il est valable. Retourne null en cas de succès, sinon un
     * message d'erreur lisible (à afficher à l'utilisateur).
     */
    fun activate(ctx: Context, license: String, app: String): String? {
        // The trimmed token is both checked and stored, so whitespace around a pasted token does
        // not matter.
        val error = check(license.trim(), deviceId(ctx), app)
        if (error == null) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(K_LICENSE, license.trim()).apply()
        }
        return error
    }

    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(K_LICENSE).apply()
    }

    // --- cœur de la vérification -------------------------------------------

    /** Valide et renvoie null si OK, sinon le motif. */
    private fun check(license: String, deviceId: String, app: String): String? {
        try {
            // Splits at the first dot: the left part is the signed JSON payload and the right part
            // is the signature.
            val dot = license.indexOf('.')
            if (dot < 0) return "Format de licence invalide."
            val payload = b64urlDecode(license.substring(0, dot))
            val sig = b64urlDecode(license.substring(dot + 1))

            val pub = KeyFactory.getInstance("RSA").generatePublic(
                X509EncodedKeySpec(Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT)))
            val sign = Signature.getInstance("SHA256withRSA")
            sign.initVerify(pub); sign.update(payload)
            // The signature covers the raw payload bytes, so it is verified before the JSON is
            // parsed.
            if (!sign.verify(sig)) return "Licence non authentique (falsifiée ?)."

            val json = JSONObject(String(payload, Charsets.UTF_8))
            // A payload without an app field counts as any.
            val licensed = json.optString("app", "any")
            if (json.optString("id") != deviceId) return "Licence liée à un autre appareil."
            // The product check passes when either side is any or both names match. A payload
            // missing id reads as an empty string and fails the device check above.
            if (licensed != "any" && app != "any" && licensed != app) return "Licence pour un autre produit."
            return null
        } catch (e: Exception) {
            // Any base64, key, signature or JSON exception collapses into this one message.
            return "Licence illisible."
        }
    }

    /** base64url (sans padding) → octets. */
    private fun b64urlDecode(s: String): ByteArray {
        var t = s.replace('-', '+').replace('_', '/')
        // Restores the padding that base64url strips: a 22-character part becomes 24 characters
        // with two equals signs.
        while (t.length % 4 != 0) t += "="
        return Base64.decode(t, Base64.DEFAULT)
    }
}
