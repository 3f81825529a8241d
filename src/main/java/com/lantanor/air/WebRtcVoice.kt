/*
 * Sets up a two-party Opus voice call over WebRTC whose signalling travels as small JSON strings.
 * Local offers, answers and ICE candidates go out through onLocalSignal, and the caller feeds the
 * peer's messages into handleRemoteSignal. The companion builds one PeerConnectionFactory and
 * audio device module for the whole process, and chooses hardware echo and noise processing by
 * whether an external microphone is present. It can also prefetch TURN servers, which calls
 * started later add to their ICE list. An instance must have start() called before signalling
 * arrives, because every handler returns early while the connection is null. Created SDP is
 * rewritten to cap Opus bitrate, and once ICE connects a main-thread loop polls outbound loss and
 * moves the encoder bitrate between tiers.
 */
package com.lantanor.air

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Voix WebRTC (Opus) entre deux pairs. La signalisation (offre / réponse / ICE) est
 * transmise par l'appelant via [onLocalSignal] et reçue via [handleRemoteSignal].
 */
class WebRtcVoice(
    context: Context,
    private val offerer: Boolean,
    private val iceServers: List<PeerConnection.IceServer> = defaultIceServers(),
    private val onLocalSignal: (String) -> Unit
) {
    companion object {
        /**
         * Upper Opus target in bits per second. It is used in the SDP fmtp rewrite, as the top
         * adaptive tier, and as the starting value of curBitrate.
         */
        private const val OPUS_MAX_BITRATE = 32000
        private const val TAG = "WebRtcVoice"

        /**
         * Base ICE list used when the caller passes none. start() appends cachedTurn to it at call
         * time, so TURN servers fetched later still apply to calls started afterwards.
         */
        fun defaultIceServers(): List<PeerConnection.IceServer> = listOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
            PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer()
        )

        /** Serveur TURN avec identifiants. */
        fun turnServer(url: String, user: String, credential: String): PeerConnection.IceServer =
            PeerConnection.IceServer.builder(url)
                .setUsername(user).setPassword(credential)
                .createIceServer()

        /** Serveurs TURN courants (préchargés via [prefetchTurn]). */
        @Volatile var cachedTurn: List<PeerConnection.IceServer> = emptyList()

        /**
         * Built lazily, so no HTTP client exists until the first prefetch. The 4-second call
         * timeout bounds the whole request, and a timeout ends in onFailure, which only logs.
         */
        private val turnClient by lazy { OkHttpClient.Builder().callTimeout(4, TimeUnit.SECONDS).build() }

        /**
         * Interroge le relais (GET <relay>/turn) et met en cache les serveurs TURN renvoyés.
         * Asynchrone ; un échec est seulement journalisé.
         */
        fun prefetchTurn(relayWssUrl: String) {
            val httpBase = relayWssUrl.replaceFirst("wss://", "https://").replaceFirst("ws://", "http://")
            val url = httpBase.trimEnd('/') + "/turn"
            val req = Request.Builder().url(url).build()
            // enqueue runs the request on the HTTP client's dispatcher thread, and the callbacks
            // arrive there rather than on the caller's thread. That is why cachedTurn is volatile.
            turnClient.newCall(req).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.w(TAG, "TURN prefetch échec: ${e.message}")
                }
                override fun onResponse(call: Call, response: Response) {
                    // use closes the response on every path, including the early returns for a
                    // missing body or a missing iceServers array.
                    response.use {
                        try {
                            val body = it.body?.string() ?: return
                            // Expects an object whose iceServers array holds entries with urls,
                            // username and credential. If the array is absent, the cache is left
                            // unchanged.
                            val arr = JSONObject(body).optJSONArray("iceServers") ?: return
                            val servers = mutableListOf<PeerConnection.IceServer>()
                            for (i in 0 until arr.length()) {
                                val o = arr.getJSONObject(i)
                                // Entries whose urls is not a JSON array, or is an empty array,
                                // are skipped instead of failing the whole list.
                                val urlsA = o.optJSONArray("urls") ?: continue
                                val urls = (0 until urlsA.length()).map { j -> urlsA.getString(j) }
                                if (urls.isEmpty()) continue
                                val b = PeerConnection.IceServer.builder(urls)
                                // An empty or absent username or credential is left unset, so
                                // entries without credentials are built as plain servers.
                                val u = o.optString("username", ""); val c = o.optString("credential", "")
                                if (u.isNotEmpty()) b.setUsername(u)
                                if (c.isNotEmpty()) b.setPassword(c)
                                servers += b.createIceServer()
                            }
                            // An empty result keeps the previous cache instead of wiping it. A
                            // non-empty result replaces the cache as a whole.
                            if (servers.isNotEmpty()) {
                                cachedTurn = servers
                                Log.i(TAG, "TURN prêt (${servers.size} serveur(s)) — voie rapide renforcée.")
                            }
                        } catch (e: Exception) {
                            // Malformed JSON or a non-object entry aborts the whole parse, and the
                            // previous cache stays in place.
                            Log.w(TAG, "TURN parse échec: ${e.message}")
                        }
                    }
                }
            })
        }

        /** Micro préféré de l'ADM partagé (sans effet tant que l'ADM n'existe pas). */
        fun setPreferredInputDevice(device: AudioDeviceInfo?) {
            // sharedAdm is null until the first factory() call, so a device chosen before any
            // WebRtcVoice exists is dropped, not remembered.
            try { sharedAdm?.setPreferredInputDevice(device) } catch (_: Exception) {}
        }

        // Partagés, instanciés une fois pour toute l'app.
        private var sharedFactory: PeerConnectionFactory? = null
        /**
         * Assigned together with sharedFactory under factoryLock. Because factory() returns early
         * once sharedFactory exists, this is set only once.
         */
        private var sharedAdm: JavaAudioDeviceModule? = null
        /**
         * Guards PeerConnectionFactory.initialize so it runs at most once per process, however
         * many times factory() is called.
         */
        @Volatile private var factoryReady = false
        private val factoryLock = Any()

        /** Reçoit le PCM brut capté par l'ADM (données, fréquence, nombre de canaux). */
        @Volatile var onMicPcm: ((ByteArray, Int, Int) -> Unit)? = null

        // Vrai si aucun micro externe n'était présent à la création de l'ADM
        // (AEC/NS matériels activés).
        @Volatile private var sharedEcho = false
        /**
         * Serialised on factoryLock, so two instances created at the same time cannot build two
         * factories or two ADMs. The echo decision is made once, from the devices present at that
         * moment. A microphone plugged in later does not change the ADM's hardware AEC/NS or its
         * capture source.
         */
        private fun factory(context: Context): PeerConnectionFactory = synchronized(factoryLock) {
            sharedFactory?.let { return it }
            val app = context.applicationContext
            if (!factoryReady) {
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions()
                )
                factoryReady = true
            }
            // Sans micro externe : AEC/NS matériels et source VOICE_COMMUNICATION ;
            // sinon source MIC sans traitement matériel.
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // When bestExternalInput finds a device, echoOn is false. Hardware AEC and NS are then
            // off, and capture uses the plain MIC source.
            val echoOn = AudioRoute.bestExternalInput(am) == null
            sharedEcho = echoOn
            val adm = JavaAudioDeviceModule.builder(app)
                .setUseHardwareAcousticEchoCanceler(echoOn)
                .setUseHardwareNoiseSuppressor(echoOn)
                .setAudioSource(if (echoOn) MediaRecorder.AudioSource.VOICE_COMMUNICATION
                                else MediaRecorder.AudioSource.MIC)
                .setSamplesReadyCallback { s -> onMicPcm?.invoke(s.data, s.sampleRate, s.channelCount) }
                .createAudioDeviceModule()
            sharedAdm = adm
            val f = PeerConnectionFactory.builder().setAudioDeviceModule(adm).createPeerConnectionFactory()
            sharedFactory = f
            return f
        }
    }

    private val appContext = context.applicationContext
    /**
     * Getting the shared factory in the constructor also creates the ADM. Building an instance is
     * therefore what makes setPreferredInputDevice take effect.
     */
    private val factory = Companion.factory(context)
    private var pc: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var localAudio: AudioTrack? = null
    /**
     * Holds a volume set before the remote track exists, so onAddTrack can apply it later.
     */
    @Volatile private var pendingRemoteVolume = 1.0
    @Volatile private var remoteTrack: AudioTrack? = null
    /**
     * False until a remote description has been applied. ICE candidates that arrive earlier are
     * queued in pendingCandidates instead of being added.
     */
    @Volatile private var remoteSet = false
    private val pendingCandidates = ArrayList<IceCandidate>()
    /** appelé quand l'ICE passe connecté/déconnecté */
    var onConnected: ((Boolean) -> Unit)? = null
    /** Erreur d'établissement (PeerConnection non créée, échec SDP). */
    var onError: ((String) -> Unit)? = null

    fun start() {
        // cachedTurn is read only here, so TURN servers prefetched after start() do not reach this
        // connection.
        val config = PeerConnection.RTCConfiguration(iceServers + cachedTurn).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // ICE continu + bundle + rtcp-mux.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            // Jitter buffer de réception réglé selon le mode de lien courant.
            audioJitterBufferMaxPackets = LinkMode.current.maxPackets
            audioJitterBufferFastAccelerate = LinkMode.current.fastAccel
        }
        // If creation fails, start() reports through onError and returns with pc still null. Later
        // signalling and adaptation calls then return without effect.
        val conn = factory.createPeerConnection(config, pcObserver)
        if (conn == null) {
            onError?.invoke("PeerConnection non créée")
            return
        }
        pc = conn

        // Traitement logiciel (AEC/NS/AGC) seulement sans micro externe ; en cas d'erreur,
        // on reprend la décision prise à la création de l'ADM.
        val builtInMic = try {
            val am = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            AudioRoute.bestExternalInput(am) == null
        } catch (_: Exception) { sharedEcho }
        // With an external mic present, builtInMic is false and all three processing flags become
        // "false". The high-pass filter is set to "false" in both cases.
        val processing = if (!builtInMic) "false" else "true"
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", processing))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", processing))
            mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", processing))
            mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "false"))
        }
        audioSource = factory.createAudioSource(constraints)
        localAudio = factory.createAudioTrack("audio0", audioSource).also {
            // The track is added before createOffer, so the offer carries a sending audio section.
            // The answerer's track is also in place before any offer arrives, as long as start()
            // ran first.
            conn.addTrack(it, listOf("stream0"))
        }

        // Only the offerer starts negotiation. The other side waits for an offer through
        // handleRemoteSignal.
        if (offerer) createOffer()
    }

    fun setMicEnabled(on: Boolean) {
        // Disabling the track leaves the sender and the negotiation as they are and only stops
        // captured audio being sent. Before start() this does nothing.
        localAudio?.setEnabled(on)
    }

    fun setRemoteVolume(v: Double) {
        pendingRemoteVolume = v
        // The value is stored even when no remote track exists yet, so it also reaches a track
        // added later.
        try { remoteTrack?.setVolume(v) } catch (_: Exception) {}
    }

    fun close() {
        // Adaptation stops first, so the polling loop does not query a connection that is being
        // disposed.
        stopAdaptation()
        try { pc?.close() } catch (_: Exception) {}
        try { pc?.dispose() } catch (_: Exception) {}
        try { audioSource?.dispose() } catch (_: Exception) {}
        // Clears all negotiation state and the adaptive tier. pc is not recreated here, so the
        // instance needs start() again before another call.
        pc = null; audioSource = null; localAudio = null; remoteTrack = null; remoteSet = false; curBitrate = OPUS_MAX_BITRATE
        synchronized(pendingCandidates) { pendingCandidates.clear() }
    }

    /** Signalisation distante entrante (JSON {t:offer|answer|ice,...}). */
    fun handleRemoteSignal(json: String) {
        // Unparseable input is logged and ignored. Unknown "t" values match no branch and have no
        // effect.
        val o = try { JSONObject(json) } catch (e: Exception) {
            Log.w(TAG, "signal illisible: ${e.message}"); return
        }
        when (o.optString("t")) {
            "offer" -> onRemoteOffer(o.optString("sdp"))
            "answer" -> onRemoteAnswer(o.optString("sdp"))
            "ice" -> onRemoteIce(o)
        }
    }

    // ---- PeerConnection.Observer ----
    private val pcObserver = object : PeerConnection.Observer {
        // Each gathered candidate is sent at once (trickle ICE). With continual gathering this can
        // keep firing after the connection is up.
        override fun onIceCandidate(c: IceCandidate) {
            onLocalSignal(
                JSONObject().put("t", "ice").put("mid", c.sdpMid)
                    .put("idx", c.sdpMLineIndex).put("cand", c.sdp).toString()
            )
        }
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            Log.i(TAG, "ICE state: $state")
            // CONNECTED and COMPLETED both restart the delayed adaptation loop, because
            // startAdaptation removes any pending run first. onConnected may therefore receive
            // true more than once.
            when (state) {
                PeerConnection.IceConnectionState.CONNECTED,
                PeerConnection.IceConnectionState.COMPLETED -> {
                    startAdaptation(); onConnected?.invoke(true)
                }
                // DISCONNECTED can later return to CONNECTED, which starts adaptation again and
                // reports true.
                PeerConnection.IceConnectionState.DISCONNECTED,
                PeerConnection.IceConnectionState.FAILED,
                PeerConnection.IceConnectionState.CLOSED -> {
                    stopAdaptation(); onConnected?.invoke(false)
                }
                else -> {}
            }
        }
        override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
        override fun onIceConnectionReceivingChange(r: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}
        override fun onAddStream(r: MediaStream?) {}
        override fun onRemoveStream(r: MediaStream?) {}
        override fun onDataChannel(d: DataChannel?) {}
        override fun onRenegotiationNeeded() {}
        override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}
        // Only audio tracks are kept. The stored volume is applied here, so a setRemoteVolume call
        // made before the track arrived still takes effect.
        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
            (receiver?.track() as? AudioTrack)?.let { t ->
                t.setEnabled(true); remoteTrack = t
                try { t.setVolume(pendingRemoteVolume) } catch (_: Exception) {}
            }
        }
    }

    // ---- Offre / réponse ----
    private val mediaConstraints = MediaConstraints().apply {
        // Receive-audio-only constraints, shared by createOffer and createAnswer.
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
    }

    private fun createOffer() {
        val conn = pc ?: return
        // The SDP is capped before setLocalDescription, so the local state and the SDP the peer
        // receives carry the same limits. The offer is sent without waiting for the local set to
        // succeed, and a set failure is only logged.
        conn.createOffer(sdpCreateObserver("offer") { desc ->
            val capped = SessionDescription(desc.type, capBitrate(desc.description))
            conn.setLocalDescription(sdpObserver("setLocal(offer)") {}, capped)
            sendSdp("offer", capped)
        }, mediaConstraints)
    }

    private fun onRemoteOffer(sdp: String) {
        val conn = pc ?: return
        // The remote offer must be set before queued candidates are drained and before an answer
        // is created, since createAnswer needs a remote offer in place.
        conn.setRemoteDescription(sdpObserver("setRemote(offer)") {
            remoteSet = true
            drainCandidates()
            createAnswer()
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    private fun onRemoteAnswer(sdp: String) {
        val conn = pc ?: return
        conn.setRemoteDescription(sdpObserver("setRemote(answer)") {
            // Completes the offerer's negotiation. Candidates queued until now are applied at this
            // point.
            remoteSet = true; drainCandidates()
        }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    private fun onRemoteIce(o: JSONObject) {
        // Missing fields become empty strings or index 0. The candidate is queued while no remote
        // description is set; the check is made under the queue's lock, so a drain cannot run
        // between it and the queueing.
        val cand = IceCandidate(o.optString("mid"), o.optInt("idx"), o.optString("cand"))
        synchronized(pendingCandidates) { if (remoteSet) pc?.addIceCandidate(cand) else pendingCandidates.add(cand) }
    }

    private fun drainCandidates() {
        synchronized(pendingCandidates) {
            // Uses the current pc. If close() has run, pc is null and the queued candidates are
            // only cleared.
            pendingCandidates.forEach { pc?.addIceCandidate(it) }
            pendingCandidates.clear()
        }
    }

    private fun createAnswer() {
        val conn = pc ?: return
        conn.createAnswer(sdpCreateObserver("answer") { desc ->
            val capped = SessionDescription(desc.type, capBitrate(desc.description))
            conn.setLocalDescription(sdpObserver("setLocal(answer)") {}, capped)
            sendSdp("answer", capped)
        }, mediaConstraints)
    }

    /** Plafond de débit : b=AS (40 kb/s) dans la section audio et fmtp opus
     *  maxaveragebitrate (32 kb/s), mono, FEC activé, DTX coupé. */
    private fun capBitrate(sdp: String): String = try {
        // Takes the payload type from the first Opus rtpmap line. If there is none, only the b=AS
        // step below applies.
        val opusPt = Regex("a=rtpmap:(\\d+) opus/", RegexOption.IGNORE_CASE).find(sdp)?.groupValues?.get(1)
        val sb = StringBuilder()
        var inAudio = false; var injected = false
        // Walks the SDP line by line, tracking whether the current media section is audio. In an
        // audio section, an existing b=AS line is replaced with b=AS:40. If no b=AS comes before
        // the first a= line, b=AS:40 is inserted just before that line. injected resets at every
        // m= line, so each audio section gets at most one b=AS.
        for (line in sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                inAudio = line.startsWith("m=audio"); injected = false
                sb.append(line).append("\r\n")
            } else if (inAudio && line.startsWith("b=AS:")) {
                if (!injected) { sb.append("b=AS:40").append("\r\n"); injected = true }
            } else if (inAudio && !injected && line.startsWith("a=")) {
                sb.append("b=AS:40").append("\r\n"); injected = true
                sb.append(line).append("\r\n")
            } else {
                sb.append(line).append("\r\n")
            }
        }
        // A trailing CRLF splits into a final empty element, which gets its own CRLF. Removing one
        // suffix restores the original ending: a\r\nb\r\n goes through as a\r\nb\r\n\r\n and comes
        // back as a\r\nb\r\n.
        var out = sb.toString().removeSuffix("\r\n")
        if (opusPt != null) {
            // If the Opus fmtp line exists, each parameter is forced to its value. Otherwise a new
            // fmtp line is added right after the rtpmap line. Example: minptime=10;useinbandfec=1
            // becomes minptime=10;useinbandfec=1;maxaveragebitrate=32000;stereo=0;usedtx=0.
            val fmtpRe = Regex("a=fmtp:$opusPt ([^\\r\\n]*)")
            out = if (fmtpRe.containsMatchIn(out)) {
                fmtpRe.replace(out) { m ->
                    var p = m.groupValues[1]
                    p = ensureParam(p, "maxaveragebitrate", "$OPUS_MAX_BITRATE")
                    p = ensureParam(p, "stereo", "0")
                    p = ensureParam(p, "useinbandfec", "1")
                    p = ensureParam(p, "usedtx", "0")   // pas de DTX
                    "a=fmtp:$opusPt $p"
                }
            } else {
                Regex("(a=rtpmap:$opusPt opus/[^\\r\\n]*)").replace(out) {
                    "${it.groupValues[1]}\r\na=fmtp:$opusPt maxaveragebitrate=$OPUS_MAX_BITRATE;stereo=0;useinbandfec=1;usedtx=0"
                }
            }
        }
        // Any exception during the rewrite returns the SDP unchanged, so a parsing problem does
        // not block negotiation.
        out
    } catch (e: Exception) { Log.w(TAG, "capBitrate: ${e.message}"); sdp }

    /** Garantit "key=value" dans la ligne fmtp (remplace la valeur si déjà présente). */
    private fun ensureParam(params: String, key: String, value: String): String =
        if (Regex("$key=[^;]*").containsMatchIn(params)) params.replace(Regex("$key=[^;]*"), "$key=$value")
        else (if (params.isBlank()) "$key=$value" else "$params;$key=$value")

    private fun sendSdp(type: String, desc: SessionDescription) {
        // Sends only the type and the SDP text. The receiving handleRemoteSignal picks the
        // SessionDescription type from "t".
        onLocalSignal(JSONObject().put("t", type).put("sdp", desc.description).toString())
    }

    // ---- Adaptation au débit réseau ----
    // On interroge les stats RTP (perte sortante) et on serre/relâche le débit encodeur
    // suivant la qualité du lien.
    private val adaptHandler = Handler(Looper.getMainLooper())
    /**
     * Starts at the SDP cap, so a first poll with low loss changes nothing. It records the last
     * tier chosen, which avoids repeated setParameters calls.
     */
    @Volatile private var curBitrate = OPUS_MAX_BITRATE
    private val adaptRunnable = object : Runnable {
        // Reschedules itself every 2.5 s on the main looper until stopAdaptation removes it.
        override fun run() { pollLoss(); adaptHandler.postDelayed(this, 2500L) }
    }
    private fun startAdaptation() {
        adaptHandler.removeCallbacks(adaptRunnable)
        // The first poll waits 3 s after connection, so loss statistics have time to build up.
        adaptHandler.postDelayed(adaptRunnable, 3000L)
    }
    private fun stopAdaptation() { adaptHandler.removeCallbacks(adaptRunnable) }

    private fun pollLoss() {
        val conn = pc ?: return
        try {
            // getStats delivers the report asynchronously. The worst fractionLost among
            // remote-inbound-rtp entries, the loss the peer reports on our outgoing stream, drives
            // adjustBitrate. If no entry carries it, the value is 0.
            conn.getStats { report ->
                var loss = 0.0
                for (s in report.statsMap.values) {
                    if (s.type == "remote-inbound-rtp") {
                        (s.members["fractionLost"] as? Double)?.let { if (it > loss) loss = it }
                    }
                }
                adjustBitrate(loss)
            }
        } catch (_: Exception) {}
    }

    private fun adjustBitrate(loss: Double) {
        // A loss of 0.05 is above 0.03 but not above 0.08, so the tier is 20 kb/s. A loss of 0.02
        // goes back to 32 kb/s. The thresholds are strict, so exactly 0.03 stays at the top tier.
        val tier = when {
            loss > 0.08 -> 12_000
            loss > 0.03 -> 20_000
            else -> OPUS_MAX_BITRATE
        }
        // Only a change of tier reaches the sender.
        if (tier == curBitrate) return
        curBitrate = tier
        try {
            val sender = pc?.senders?.firstOrNull { it.track()?.kind() == "audio" } ?: return
            val params = sender.parameters ?: return
            // Every encoding of the audio sender gets the same cap. The modified parameters are
            // written back through the setter so the change applies.
            for (enc in params.encodings) enc.maxBitrateBps = tier
            sender.parameters = params
            Log.i(TAG, "Adaptatif: perte=${(loss*100).toInt()}% → ${tier/1000} kbps")
        } catch (e: Exception) { Log.w(TAG, "adjustBitrate: ${e.message}") }
    }

    private fun sdpObserver(tag: String, onOk: () -> Unit) = object : SdpObserver {
        // For setting descriptions, only success runs the continuation. A failure is logged and
        // does not call onError.
        override fun onSetSuccess() = onOk()
        override fun onSetFailure(err: String?) { Log.w(TAG, "$tag setFailure: $err") }
        override fun onCreateSuccess(desc: SessionDescription?) {}
        override fun onCreateFailure(err: String?) {}
    }

    private fun sdpCreateObserver(tag: String, onOk: (SessionDescription) -> Unit) = object : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription) = onOk(desc)
        // Unlike set failures, create failures are both logged and reported through onError.
        override fun onCreateFailure(err: String?) { Log.w(TAG, "$tag createFailure: $err"); onError?.invoke("SDP: $err") }
        override fun onSetSuccess() {}
        override fun onSetFailure(err: String?) {}
    }
}
