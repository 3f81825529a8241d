/*
 * Keeps one WebSocket open to an audio relay for either the studio side or the reporter side,
 * carrying text control messages and binary FrameProtocol frames. openStudioSession or
 * connectReporter sets active and the session code, then calls connect. The shared listener
 * announces the role when the socket opens, turns relay text into the on* callbacks, and splits
 * binary frames into signals and media. Failures and abnormal closes schedule connect again on the
 * main looper with a growing delay. stop clears active, cancels pending posts and closes the
 * socket.
 */
package com.lantanor.shared.net

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import com.mobilemix.studio.network.FrameProtocol

import java.util.concurrent.TimeUnit

import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.toByteString

class RelayAudioLink(
    val role: Role,
    private val relayUrl: String = DEFAULT_RELAY_URL,
) {
    enum class Role { STUDIO, REPORTER }

    companion object {
        private const val TAG = "RelayAudioLink"
        const val DEFAULT_RELAY_URL = "wss://audio-hub.example"
        /**
         * Backoff in milliseconds: each run of reconnectRunnable doubles the delay, so the waits
         * go 400, 800, 1600, then stay at 2000 until a successful open resets them.
         */
        private const val RECONNECT_DELAY_BASE = 400L
        private const val RECONNECT_DELAY_MAX  = 2000L
        /**
         * ERROR:Code replies 1 to 9 each retry after 5 seconds; the tenth reports the session as
         * lost and deactivates the link.
         */
        private const val INVALID_CODE_RETRIES = 10
    }

    // ── Callbacks ─────────────────────────────────────────────────────────────
    var onFrame:           ((FrameProtocol.Frame) -> Unit)? = null  // frames reçues
    var onSignal:          ((String) -> Unit)?               = null  // JSON signal
    var onCode:            ((String) -> Unit)?               = null  // code de session reçu (CODE:xxx)
    var onPeerConnected:   (() -> Unit)?                     = null  // pair connecté
    var onPeerDisconnected:(() -> Unit)?                     = null  // pair déconnecté
    var onConnectionChanged:((Boolean) -> Unit)?             = null  // état WS
    var onError:           ((String) -> Unit)?               = null  // message d'erreur

    // ── État ──────────────────────────────────────────────────────────────────
    @Volatile var sessionCode: String? = null
        private set
    /**
     * Time of the latest connect, which reconnectNow uses to ignore requests that come less than
     * 1500 ms later.
     */
    private var lastConnectAt: Long = 0L

    // ── Réseau ────────────────────────────────────────────────────────────────
    @Volatile private var active: Boolean = false
    private var ws: WebSocket? = null

    /**
     * A read timeout of 0 means a quiet stream is never dropped for silence; the 20 s ping is what
     * checks that the link is still alive.
     */
    private var client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .socketFactory(NoDelaySocketFactory)  // TCP_NODELAY sur chaque socket
        .build()

    private var reconnectDelay = RECONNECT_DELAY_BASE
    private val mainHandler = Handler(Looper.getMainLooper())
    private var invalidCodeRetries = 0

    /**
     * Runs a scheduled reconnect, then doubles the delay for the next failure, up to
     * RECONNECT_DELAY_MAX.
     */
    private val reconnectRunnable = Runnable {
        if (!active) return@Runnable
        connect()
        reconnectDelay = minOf(reconnectDelay * 2, RECONNECT_DELAY_MAX)
    }

    // ── Listener WebSocket ────────────────────────────────────────────────────
    private val listener = object : WebSocketListener() {

        override fun onOpen(webSocket: WebSocket, response: Response) {
            // A successful open ends the current backoff sequence.
            reconnectDelay = RECONNECT_DELAY_BASE
            when (role) {
                Role.STUDIO -> {
                    val existing = sessionCode
                    // MIXER alone asks the relay for a new code; MIXER:code resumes an existing
                    // one.
                    webSocket.send(if (existing != null) "MIXER:$existing" else "MIXER")
                    Log.i(TAG, "STUDIO onOpen (code=${existing ?: "nouveau"})")
                }
                Role.REPORTER -> {
                    // A reporter with no code sends nothing and returns before the connection is
                    // reported as up.
                    val code = sessionCode ?: return
                    webSocket.send("CAMERA:$code")
                    Log.i(TAG, "REPORTER onOpen → CAMERA:$code")
                }
            }
            onConnectionChanged?.invoke(true)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            Log.d(TAG, "← $text")
            when {
                text.startsWith("CODE:") -> {
                    // For example, "CODE: 4821 " stores "4821".
                    val c = text.removePrefix("CODE:").trim()
                    sessionCode = c
                    onCode?.invoke(c)
                }
                // Either reply means the pairing worked, so the counter for invalid-code retries
                // starts over.
                text == "CAMERA_CONNECTED" || text == "OK" -> {
                    invalidCodeRetries = 0
                    onPeerConnected?.invoke()
                }
                text == "CAMERA_DISCONNECTED" || text == "MIXER_DISCONNECTED" ->
                    onPeerDisconnected?.invoke()
                // This branch must come before the generic ERROR: branch, which would otherwise
                // catch code errors too. Its retry calls connect straight after 5 s and does not
                // use the backoff delay.
                text.startsWith("ERROR:Code") -> {
                    invalidCodeRetries++
                    if (invalidCodeRetries < INVALID_CODE_RETRIES) {
                        mainHandler.postDelayed({ if (active) connect() }, 5_000)
                    } else {
                        onError?.invoke("Session perdue (code inconnu)")
                        active = false
                    }
                }
                text.startsWith("ERROR:") -> onError?.invoke(text.removePrefix("ERROR:"))
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Bytes that FrameProtocol cannot parse are dropped without any callback.
            val frame = FrameProtocol.fromBytes(bytes.toByteArray()) ?: return
            // Type 7 : message de signalisation JSON
            if (frame.type == FrameProtocol.TYPE_SIGNAL) {
                onSignal?.invoke(String(frame.data, Charsets.UTF_8))
            } else {
                onFrame?.invoke(frame)
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "Échec WS: ${t.message}")
            // A socket that connect has already replaced is ignored. Any other failure reports the
            // link as down and asks for a reconnect, which scheduleReconnect skips if the link is
            // inactive.
            if (synchronized(this@RelayAudioLink) { webSocket !== ws }) return
            onConnectionChanged?.invoke(false)
            scheduleReconnect()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.i(TAG, "WS fermé ($code): $reason")
            onConnectionChanged?.invoke(false)
            // Code 1000 is the normal close that connect and stop send, so only other codes on a
            // link that is still active lead to a reconnect.
            if (code != 1000 && active) scheduleReconnect()
        }
    }

    // ── API publique ──────────────────────────────────────────────────────────

    /** Appelé côté STUDIO : ouvre la session (code existant ou nouveau). */
    fun openStudioSession(existingCode: String? = null) {
        require(role == Role.STUDIO) { "openStudioSession() réservé au rôle STUDIO" }
        active = true
        // A null code makes onOpen send MIXER alone, so the relay hands out a new code.
        sessionCode = existingCode
        reconnectDelay = RECONNECT_DELAY_BASE
        connect()
    }

    /** Appelé côté REPORTER : se connecte avec le code fourni par le studio. */
    fun connectReporter(code: String) {
        require(role == Role.REPORTER) { "connectReporter() réservé au rôle REPORTER" }
        active = true
        // Trimmed so that stray whitespace does not end up in the CAMERA: message.
        sessionCode = code.trim()
        reconnectDelay = RECONNECT_DELAY_BASE
        invalidCodeRetries = 0
        connect()
    }

    /** Envoie un Frame binaire. */
    fun sendFrame(frame: FrameProtocol.Frame) {
        // Does nothing before the first connect and after stop, when ws is null.
        ws?.send(FrameProtocol.toBytes(frame).toByteString())
    }

    /** Envoie un paquet voix (talkback). */
    fun sendVoice(pcm: ByteArray, pts: Long) {
        ws?.send(FrameProtocol.toBytes(FrameProtocol.talkbackFrame(pcm, pts)).toByteString())
    }

    /** Envoie un message de signalisation JSON. */
    fun sendSignal(json: String) {
        ws?.send(FrameProtocol.toBytes(FrameProtocol.signalFrame(json)).toByteString())
    }

    fun reconnectNow() {
        if (!active) return
        val now = SystemClock.elapsedRealtime()
        // Throttle: a call made 1000 ms after the last connect is ignored, while one made 1600 ms
        // after it goes through and resets the backoff and the code retries.
        if (now - lastConnectAt < 1500) return
        mainHandler.removeCallbacks(reconnectRunnable)
        reconnectDelay = RECONNECT_DELAY_BASE
        invalidCodeRetries = 0
        connect()
    }

    fun stop() {
        active = false
        // Cancels both the backoff runnable and any pending 5 s code retry.
        mainHandler.removeCallbacksAndMessages(null)
        try { ws?.close(1000, "Arrêt LantanorAir") } catch (_: Exception) {}
        ws = null
        // Also releases the client's dispatcher threads and its pooled connections; connect
        // gives the client a new dispatcher if the link is opened again.
        try { client.dispatcher.executorService.shutdown() } catch (_: Exception) {}
        try { client.connectionPool.evictAll() } catch (_: Exception) {}
    }

    // ── Interne ───────────────────────────────────────────────────────────────
    private fun connect() {
        lastConnectAt = SystemClock.elapsedRealtime()
        // The old socket is closed with code 1000 so that its onClosed, which goes to the same
        // shared listener, does not schedule yet another reconnect.
        try { ws?.close(1000, "Reconnexion") } catch (_: Exception) {}
        if (client.dispatcher.executorService.isShutdown) client = client.newBuilder().dispatcher(Dispatcher()).build()
        val request = Request.Builder().url(relayUrl).build()
        // Assigned under the lock, so a failure reported before the assignment waits for it and is
        // checked against this socket.
        synchronized(this) { ws = client.newWebSocket(request, listener) }
    }

    private fun scheduleReconnect() {
        if (!active) return
        // Removing any pending reconnect first keeps at most one queued, so repeated failures do
        // not stack up attempts.
        mainHandler.removeCallbacks(reconnectRunnable)
        mainHandler.postDelayed(reconnectRunnable, reconnectDelay)
    }
}
