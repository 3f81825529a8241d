/*
 * Studio screen. The operator's voice and every reporter slot meet in the StudioMixer: each slot
 * keeps its own relay session and code, authenticates its reporter with the studio's secret, talks
 * over WebRTC and, once the reporter announces a fallback, over the relay. The screen also records
 * the program and plays tracks to the authenticated reporters. Relay and WebRTC callbacks come on
 * their own threads, so views are touched through runOnUiThread.
 */
package com.lantanor.air

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.OpenableColumns
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import com.lantanor.shared.audio.StudioMixer
import com.lantanor.shared.audio.VoiceEngine
import com.lantanor.shared.audio.WavRecorder
import com.lantanor.shared.net.RelayAudioLink
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Everything runs on this one screen: onCreate wires the controls, the playlist and a
 * default-network callback, and starts audio only once the microphone permission is granted. Slots
 * are added by hand and stay in the list until the screen is destroyed. onDestroy then stops the
 * callback, the handler, playback, recording, each link, the voice and the mixer, in that order.
 */
class StudioActivity : Activity() {

    /**
     * Request codes: REQ_MIC matches the permission result, and REQ_REPLACE or REQ_ADD tells
     * onActivityResult whether picked tracks replace the playlist or are appended to it.
     */
    companion object {
        private const val REQ_MIC = 1
        private const val REQ_REPLACE = 2
        private const val REQ_ADD = 3
    }

    /** Un reporter : sa session relais, son authentification et ses commandes. */
    class Slot(val id: Int, val link: RelayAudioLink, row: View) {
        /**
         * Volatile because onSlotSignal and resetSlot write it on the main thread, while readers
         * such as playlist.onPcm may run on another thread.
         */
        @Volatile var authed = false
        /** Début du chrono (horloge elapsedRealtime). */
        var chronoStart = 0L
        /**
         * Each view comes from this slot's own inflated row, so two slots never share a widget.
         */
        val chronoView: TextView = row.findViewById(R.id.slotChrono)
        val codeView: TextView = row.findViewById(R.id.slotCode)
        val stateView: TextView = row.findViewById(R.id.slotState)
        val onAirBox: CheckBox = row.findViewById(R.id.slotOnAir)
        val gainBar: SeekBar = row.findViewById(R.id.slotGain)
        val levelBar: ProgressBar = row.findViewById(R.id.slotLevel)
        /**
         * Null until an offer arrives after authentication, and null again after a fallback or a
         * reset; the onConnected callback compares itself with this field so a replaced session
         * cannot overwrite the state text.
         */
        var rtc: WebRtcVoice? = null
        /**
         * Kept so resetSlot can take this exact Runnable off the handler.
         */
        internal var ticker: ChronoTicker? = null
    }

    /**
     * Main-thread handler that runs the chrono tickers; onDestroy clears every callback on it.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * This class only ever sets it to true, when any slot announces a fallback; from then on the
     * mixer's return audio goes over the relay for every slot.
     */
    @Volatile var usingRelay = false
    /**
     * Null until startAudio runs, and it stays null if the microphone is refused, which is why the
     * slot controls reach it with ?.
     */
    var mixer: StudioMixer? = null
    private var voice: VoiceEngine? = null
    /**
     * Relay, network and playlist callbacks iterate this list while addSlot appends on the main
     * thread; copy-on-write gives each loop a snapshot without locking.
     */
    private val slots = CopyOnWriteArrayList<Slot>()
    private lateinit var relayUrl: String
    private lateinit var recorder: WavRecorder
    private lateinit var playlist: StudioPlaylist
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_studio)
        // Read once, so every slot added later opens its session on this same relay address.
        relayUrl = relayUrl(this)
        recorder = WavRecorder(applicationContext, prefix = "lantanor_programme")
        playlist = StudioPlaylist(applicationContext)

        findViewById<View>(R.id.addSlot).setOnClickListener { addSlot() }
        findViewById<View>(R.id.record).setOnClickListener {
            val info = findViewById<TextView>(R.id.recordInfo)
            // Toggles on isRecording and shows the text returned by stop, or by start prefixed
            // with "●"; if start returns null, the view gets null and shows nothing.
            info.text = if (recorder.isRecording) recorder.stop() else recorder.start()?.let { "● $it" }
        }

        // Playlist : les tranches partent vers chaque reporter authentifié.
        playlist.onPcm = { pcm, pts -> for (s in slots) if (s.authed) s.link.sendVoice(pcm, pts) }
        // Track changes may be reported off the main thread, so the label is set through
        // runOnUiThread.
        playlist.onTrackChanged = { _, name -> runOnUiThread { findViewById<TextView>(R.id.track).text = "▶ $name" } }
        findViewById<View>(R.id.pickReplace).setOnClickListener { pickAudio(REQ_REPLACE) }
        findViewById<View>(R.id.pickAdd).setOnClickListener { pickAudio(REQ_ADD) }
        findViewById<View>(R.id.playPause).setOnClickListener { if (playlist.isPlaying) playlist.pause() else playlist.play() }
        findViewById<View>(R.id.next).setOnClickListener { playlist.next() }
        findViewById<View>(R.id.stopPlay).setOnClickListener { playlist.stop() }

        // Retour du réseau : chaque lien se reconnecte sans attendre son délai.
        val cb = object : ConnectivityManager.NetworkCallback() {
            // Called on a ConnectivityManager thread; the copy-on-write list lets the loop run
            // while slots are being added.
            override fun onAvailable(network: Network) { for (s in slots) s.link.reconnectNow() }
        }
        // If a default network already exists at registration, onAvailable fires at once, while
        // the slot list is still empty.
        getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(cb)
        networkCallback = cb

        // With the permission missing, audio waits for onRequestPermissionsResult; slots can still
        // be added and connected meanwhile.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startAudio()
        else requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a grant in the first result starts audio; a refusal leaves mixer and voice null for
        // the life of the screen.
        if (requestCode == REQ_MIC && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startAudio()
    }

    /** Mixeur et voix opérateur : micro → mixeur, monitoring → HP, programme → enregistreur. */
    private fun startAudio() {
        val m = StudioMixer()
        val v = VoiceEngine()
        val input = AudioRoute.bestExternalInput(getSystemService(AudioManager::class.java))
        // Echo control is on only when no external input is found, that is when the built-in
        // microphone is used.
        v.echoControl = input == null
        v.setPreferredInput(input)
        findViewById<TextView>(R.id.inputLabel).text = AudioRoute.label(input)
        v.onPcm = MicPusher(m)
        m.onMonitor = PcmPlayer(v)
        m.onPeak = { slot, peak ->
            runOnUiThread {
                // The mixer reports the microphone under MIC_SLOT and reporters under their slot
                // id; an id with no matching slot updates nothing.
                val bar = if (slot == StudioMixer.MIC_SLOT) findViewById(R.id.micLevel) else slots.firstOrNull { it.id == slot }?.levelBar
                bar?.progress = peak
            }
        }
        // Return audio is dropped until a fallback sets usingRelay; before that only WebRTC
        // carries audio to the reporter. The pts is taken from elapsedRealtime.
        m.onReturn = { slot, pcm ->
            if (usingRelay) slots.firstOrNull { it.id == slot }?.link?.sendVoice(pcm, SystemClock.elapsedRealtime())
        }
        // The program is recorded mono at VoiceEngine.SAMPLE_RATE.
        m.onProgram = { pcm -> recorder.feed(pcm, VoiceEngine.SAMPLE_RATE, 1) }
        mixer = m
        voice = v
        m.start()
        v.start()
    }

    private fun addSlot() {
        // Inflated with attachToRoot false and added just after, so the row is added once and
        // keeps the list's layout parameters.
        val row = layoutInflater.inflate(R.layout.item_slot, findViewById<LinearLayout>(R.id.slots), false)
        findViewById<LinearLayout>(R.id.slots).addView(row)
        // The id is the list size at creation, so ids run 0, 1, 2 and match the row order in the
        // slots layout, since slots are never removed.
        val slot = Slot(slots.size, RelayAudioLink(RelayAudioLink.Role.STUDIO, relayUrl), row)
        val link = slot.link
        link.onCode = { code -> runOnUiThread { slot.codeView.text = code } }
        // As soon as a reporter reaches the session, the studio asks it to authenticate; the reply
        // arrives through onSignal.
        link.onPeerConnected = { link.sendSignal(AUTHREQ_JSON) }
        link.onFrame = SlotFrameHandler(slot, this, slot.id)
        link.onSignal = { json -> runOnUiThread { onSlotSignal(slot, json) } }
        // A disconnect resets the slot but keeps its row and link in place.
        link.onPeerDisconnected = { runOnUiThread { resetSlot(slot) } }
        link.onError = { msg -> runOnUiThread { slot.stateView.text = msg } }
        link.onConnectionChanged = { up ->
            runOnUiThread { slot.stateView.text = if (up) "Relais connecté" else "Relais déconnecté" }
        }
        // Changes made from code in onSlotSignal and resetSlot also pass through this listener, so
        // the mixer always follows the box.
        slot.onAirBox.setOnCheckedChangeListener { _, on -> mixer?.setOnAir(slot.id, on) }
        slot.gainBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress is divided by 100, so 50 gives 0.5 and 100 gives 1.0; the same gain
                // goes to the mixer and to the WebRTC remote volume.
                val gain = progress / 100f
                mixer?.setGain(slot.id, gain)
                slot.rtc?.setRemoteVolume(gain.toDouble())
            }
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        // The slot joins the list before its session opens, so link callbacks already find it.
        slots += slot
        link.openStudioSession()
        WebRtcVoice.prefetchTurn(relayUrl)
        // The session service starts with the first slot only.
        if (slots.size == 1) AudioSessionService.start(this, "Studio en direct")
    }

    /** Signaux d'un slot, sur le thread principal. Rien n'est pris avant l'authentification. */
    private fun onSlotSignal(slot: Slot, json: String) {
        if (isAuthSignal(json)) {
            // The reply is compared with the secret field as it reads when the signal arrives, so
            // editing the field later affects only the next authentications.
            if (authSecret(json) == findViewById<EditText>(R.id.secret).text.toString()) {
                slot.authed = true
                // The chrono counts from here on the elapsedRealtime clock, so a ticker run 2000
                // ms later sees a difference of 2000.
                slot.chronoStart = SystemClock.elapsedRealtime()
                val t = ChronoTicker(slot, this)
                slot.ticker = t
                handler.post(t)
                // Only an authenticated reporter is added to the mixer.
                mixer?.addReporter(slot.id)
                slot.stateView.text = "Reporter authentifié"
            } else {
                // A wrong secret gets a denial and leaves authed false, so every later signal from
                // this reporter is dropped until it authenticates.
                slot.link.sendSignal(DENIED_JSON)
            }
            return
        }
        // Any other signal from an unauthenticated reporter is dropped.
        if (!slot.authed) return
        when {
            isOffer(json) -> {
                // Each offer builds a new WebRtcVoice, which replaces the slot's earlier session.
                val rtc = WebRtcVoice(this, false, onLocalSignal = SignalSender(slot))
                rtc.onError = IgnoreString
                rtc.onConnected = { c ->
                    runOnUiThread { if (slot.rtc === rtc) slot.stateView.text = if (c) "WebRTC connecté" else "WebRTC coupé" }
                }
                // Assigned before start so that the identity check in onConnected matches this
                // session.
                slot.rtc = rtc
                rtc.start()
                // The remote volume starts at the current gain bar position, before the offer is
                // handled.
                rtc.setRemoteVolume(slot.gainBar.progress / 100.0)
                rtc.handleRemoteSignal(json)
            }
            // La case On-Air règle le mixeur par son écouteur.
            isRmic(json) -> slot.onAirBox.isChecked = !rmicMute(json)
            // A fallback closes this slot's WebRTC session and turns on relay return for all
            // slots.
            isFallbackSignal(json) -> {
                usingRelay = true
                slot.rtc?.close()
                slot.rtc = null
                slot.stateView.text = "Repli relais"
            }
            else -> slot.rtc?.handleRemoteSignal(json)
        }
    }

    private fun resetSlot(slot: Slot) {
        // authed is cleared first, so playlist audio and signals stop reaching this slot before
        // its session is torn down.
        slot.authed = false
        slot.ticker?.let { handler.removeCallbacks(it) }
        slot.ticker = null
        slot.rtc?.close()
        slot.rtc = null
        mixer?.removeReporter(slot.id)
        // Un reporter ré-ajouté repart à l'antenne dans le mixeur.
        slot.onAirBox.isChecked = true
        slot.stateView.text = "Reporter déconnecté"
    }

    private fun pickAudio(request: Int) {
        // Several documents may be picked; the request code travels back to onActivityResult.
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("audio/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(i, request)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK || data == null) return
        val clip = data.clipData
        // A multiple pick arrives in clipData and a single one in data; with neither, the list is
        // empty.
        val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(data.data)
        val labels = uris.map { displayName(it) }
        // Any other request code, such as REQ_MIC, leaves the playlist untouched.
        if (requestCode == REQ_REPLACE) playlist.setPlaylist(uris, labels)
        else if (requestCode == REQ_ADD) playlist.addItems(uris, labels)
    }

    /** Nom affiché du document, sinon le dernier segment de son adresse. */
    private fun displayName(uri: Uri): String =
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment.orEmpty()

    override fun onDestroy() {
        // The network callback goes first, so no reconnectNow reaches a link that is being
        // stopped.
        networkCallback?.let { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
        handler.removeCallbacksAndMessages(null)
        // Playlist and recorder stop before the links and the mixer that they feed or that feed
        // them.
        playlist.stop()
        recorder.stop()
        for (s in slots) { s.rtc?.close(); s.link.stop() }
        voice?.stop()
        mixer?.stop()
        AudioSessionService.stop(this)
        super.onDestroy()
    }
}
