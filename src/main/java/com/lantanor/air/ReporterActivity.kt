/*
 * Reporter screen: joins a studio slot with its code and the studio's secret, talks over WebRTC and
 * falls back to the relay when WebRTC fails, mutes its mic and records itself.
 *
 * Builds and recognises the JSON signalling messages exchanged between reporter and studio, each
 * tagged by its "t" field, and formats elapsed seconds for display. Every reader catches malformed
 * JSON and returns an empty string or false instead of throwing, so an unreadable message simply
 * matches no type.
 */
package com.lantanor.air

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.lantanor.shared.audio.VoiceEngine
import com.lantanor.shared.audio.WavRecorder
import com.lantanor.shared.net.RelayAudioLink
import com.mobilemix.studio.network.FrameProtocol
import org.json.JSONObject

class ReporterActivity : Activity() {

    private var link: RelayAudioLink? = null
    private var rtc: WebRtcVoice? = null
    private var voice: VoiceEngine? = null
    private var player: PcmPlayer? = null
    private var input: AudioDeviceInfo? = null
    private lateinit var recorder: WavRecorder
    private lateinit var state: TextView
    private lateinit var mute: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reporter)
        state = findViewById(R.id.state)
        mute = findViewById(R.id.mute)
        input = AudioRoute.bestExternalInput(getSystemService(AudioManager::class.java))
        findViewById<TextView>(R.id.inputLabel).text = AudioRoute.label(input)
        recorder = WavRecorder(applicationContext, prefix = "lantanor_reporter")
        WebRtcVoice.onMicPcm = recorder::feed
        findViewById<View>(R.id.connect).setOnClickListener { connect() }
        findViewById<View>(R.id.hangup).setOnClickListener { hangUp() }
        mute.setOnCheckedChangeListener { _, muted ->
            link?.sendSignal(rmicJson(muted))
            rtc?.setMicEnabled(!muted)
            voice?.muted = muted
        }
        findViewById<View>(R.id.record).setOnClickListener {
            val info = findViewById<TextView>(R.id.recordInfo)
            info.text = if (recorder.isRecording) recorder.stop() else recorder.start()?.let { "● $it" }
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
    }

    private fun connect() {
        val code = findViewById<EditText>(R.id.code).text.toString().trim()
        if (code.isEmpty()) { state.text = "Entrez le code du studio"; return }
        hangUp()
        val url = relayUrl(this)
        val l = RelayAudioLink(RelayAudioLink.Role.REPORTER, url)
        l.onSignal = { json -> runOnUiThread { onSignal(json) } }
        // Trames type 5 : voix du studio, jouées seulement après un repli.
        l.onFrame = { f -> if (f.type == FrameProtocol.TYPE_TALKBACK) player?.invoke(f.data) }
        l.onPeerConnected = { show(l, "Studio joint") }
        l.onPeerDisconnected = { show(l, "Studio déconnecté") }
        l.onError = { msg -> show(l, msg) }
        l.onConnectionChanged = { up -> if (!up) show(l, "Relais déconnecté") }
        link = l
        WebRtcVoice.prefetchTurn(url)
        l.connectReporter(code)
        AudioSessionService.start(this, "Reporter : code $code")
    }

    /** État d'un lien, tant qu'il est le lien courant (un lien raccroché se tait). */
    private fun show(l: RelayAudioLink, text: String) = runOnUiThread { if (link === l) state.text = text }

    private fun onSignal(json: String) {
        val l = link ?: return
        when {
            isAuthReq(json) -> {
                l.sendSignal(authJson(findViewById<EditText>(R.id.secret).text.toString()))
                val r = WebRtcVoice(this, true, onLocalSignal = l::sendSignal)
                r.onConnected = { c -> runOnUiThread { if (rtc === r) state.text = if (c) "WebRTC connecté" else "WebRTC coupé" } }
                r.onError = { runOnUiThread { fallback() } }
                rtc = r
                WebRtcVoice.setPreferredInputDevice(input)
                r.start()
                r.setMicEnabled(!mute.isChecked)
            }
            isDenied(json) -> { hangUp(); state.text = "Secret refusé par le studio" }
            else -> rtc?.handleRemoteSignal(json)
        }
    }

    /** Repli : la voix passe par le relais (VoiceEngine ↔ trames type 5). */
    private fun fallback() {
        val l = link ?: return
        l.sendSignal(FALLBACK_JSON)
        rtc?.close()
        rtc = null
        val v = VoiceEngine()
        v.echoControl = input == null
        v.setPreferredInput(input)
        v.muted = mute.isChecked
        v.onPcm = { pcm -> l.sendVoice(pcm, SystemClock.elapsedRealtime()) }
        val level = findViewById<ProgressBar>(R.id.level)
        v.onCapturePeak = { peak -> runOnUiThread { level.progress = peak } }
        v.onCaptured = { pcm -> recorder.feed(pcm, VoiceEngine.SAMPLE_RATE, 1) }
        player = PcmPlayer(v)
        voice = v
        v.start()
        state.text = "Repli relais"
    }

    private fun hangUp() {
        rtc?.close(); rtc = null
        player = null
        voice?.stop(); voice = null
        link?.stop(); link = null
        AudioSessionService.stop(this)
        state.text = "Raccroché"
    }

    override fun onDestroy() {
        hangUp()
        recorder.stop()
        super.onDestroy()
    }
}

/** Adresse du relais : réglage relayUrl des préférences yamaroair. */
internal fun relayUrl(ctx: Context): String =
    ctx.getSharedPreferences("yamaroair", Context.MODE_PRIVATE)
        .getString("relayUrl", RelayAudioLink.DEFAULT_RELAY_URL) ?: RelayAudioLink.DEFAULT_RELAY_URL

// ── Signalisation (JSON) ─────────────────────────────────────────────────────
// Chaque signal est un objet JSON dont le champ "t" porte le type.
internal const val AUTHREQ_JSON = "{\"t\":\"authreq\"}"
internal const val DENIED_JSON = "{\"t\":\"denied\"}"
// Type "t" d'un signal, "" si le JSON est illisible.
private fun jsonSignalType(json: String): String = try { JSONObject(json).optString("t") } catch (e: Exception) { "" }
internal fun isAuthReq(json: String): Boolean = jsonSignalType(json) == "authreq"
internal fun isDenied(json: String): Boolean = jsonSignalType(json) == "denied"
// Reporter → studio : couper/réactiver le micro de diffusion.
internal fun rmicJson(mute: Boolean): String = JSONObject().put("t", "rmic").put("mute", mute).toString()
internal fun isRmic(json: String): Boolean = jsonSignalType(json) == "rmic"
/**
 * Reads "mute" with optBoolean, so a missing field and unreadable JSON both give false, meaning
 * unmuted.
 */
internal fun rmicMute(json: String): Boolean = try { JSONObject(json).optBoolean("mute") } catch (e: Exception) { false }
internal fun isAuthSignal(json: String): Boolean = jsonSignalType(json) == "auth"
/**
 * Returns the "s" secret, or an empty string when the field is absent or the JSON is unreadable;
 * callers cannot tell these cases apart.
 */
internal fun authSecret(json: String): String = try { JSONObject(json).optString("s") } catch (e: Exception) { "" }
// Signal de repli
internal const val FALLBACK_JSON = "{\"t\":\"fallback\"}"
// true quand le pair annonce un repli
internal fun isFallbackSignal(json: String): Boolean =
    jsonSignalType(json) == "fallback"
// JSON d'authentification portant le secret
internal fun authJson(secret: String): String =
    JSONObject().put("t", "auth").put("s", secret).toString()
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
