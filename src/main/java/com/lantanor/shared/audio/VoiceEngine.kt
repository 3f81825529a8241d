/*
 * Runs full-duplex 16 kHz mono PCM16 audio for a conversation. start opens a stereo media
 * AudioTrack and then an AudioRecord, whose own thread reads 640-byte chunks. Each captured chunk
 * gets the input gain and is metered, then always goes to onCaptured and to onPcm only while not
 * muted. Incoming chunks reach playPcm, which passes them through the conversation AudioMaster and
 * a mono-to-stereo step before writing them to the track. echoControl picks the recording source
 * and effects when capture starts; stop tears down the thread, the effects, the recorder and the
 * track, in that order.
 */
package com.lantanor.shared.audio

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import kotlin.concurrent.thread

/**
 * Moteur audio de la CONVERSATION : micro → callbacks de capture, et voix d'autrui → HP,
 * en duplex. PCM 16 bits mono, 16 kHz, chunks de 20 ms.
 *
 * Le MASTER de conversation s'applique à la lecture HP (playPcm) ; la capture n'y
 * passe pas.
 */
class VoiceEngine {

    /** PCM capturé (micro), longueur chunk, après gain d'entrée ; non émis si muted. */
    var onPcm: ((ByteArray) -> Unit)? = null

    /** PCM capturé (micro), après gain d'entrée ; émis même si muted. */
    var onCaptured: ((ByteArray) -> Unit)? = null

    /** Niveau crête de chaque chunk capturé (après gain d'entrée). */
    var onCapturePeak: ((Int) -> Unit)? = null

    /** Si true, la capture continue mais onPcm n'est plus appelé. */
    @Volatile
    var muted: Boolean = false

    /** Gain d'entrée du micro (défaut 1.0 = pass-through), appliqué à chaque chunk capturé. */
    @Volatile
    var inputGain: Float = 1.0f

    /** Mode de contrôle de l'écho LOCAL :
     *    • true  → source VOICE_COMMUNICATION + effets AEC+NS+AGC attachés.
     *    • false → source UNPROCESSED, sans effets.
     *  Doit être réglé AVANT start(). */
    @Volatile
    var echoControl: Boolean = true

    /** Micro préféré ; appliqué aussi à la capture en cours s'il y en a une. */
    fun setPreferredInput(device: AudioDeviceInfo?) {
        // The device is kept for the next startCapture; with no recorder yet, the safe-call below
        // does nothing.
        preferredInput = device
        // si déjà en capture, tenter de basculer à chaud
        try {
            record?.setPreferredDevice(device)
        } catch (_: Exception) {
        }
    }

    /** Master de CONVERSATION, appliqué à la lecture HP. */
    private val master = AudioMaster(SAMPLE_RATE)

    /**
     * Set by start and cleared by stop; the capture thread polls it to leave its loop.
     */
    @Volatile private var running = false
    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null
    private var agc: AutomaticGainControl? = null

    private var record: AudioRecord? = null
    private var track: AudioTrack? = null
    private var captureThread: Thread? = null

    @Volatile private var preferredInput: AudioDeviceInfo? = null

    /** Démarre micro + lecture HP. Exige RECORD_AUDIO accordée. */
    @SuppressLint("MissingPermission")
    fun start() {
        // A second start while running is ignored, so a track and a recorder are never opened
        // twice.
        if (running) return
        running = true
        // Playback is opened first, so a failed capture still leaves incoming audio audible.
        startPlayback()
        startCapture()
        Log.i(TAG, "VoiceEngine démarré ($SAMPLE_RATE Hz mono, chunk=${CHUNK_BYTES}o)")
    }

    fun stop() {
        running = false
        try {
            // Waits at most 300 ms for the capture loop to see running false and return from its
            // read.
            captureThread?.join(300)
        } catch (_: Exception) {
        }
        captureThread = null

        try {
            // Effects are released before the recorder whose session they are attached to. Each
            // step catches its own exception so the later steps still run.
            aec?.release()
        } catch (_: Exception) {
        }
        try {
            ns?.release()
        } catch (_: Exception) {
        }
        try {
            agc?.release()
        } catch (_: Exception) {
        }
        aec = null
        ns = null
        agc = null

        try {
            record?.stop()
        } catch (_: Exception) {
        }
        try {
            record?.release()
        } catch (_: Exception) {
        }
        record = null

        try {
            track?.stop()
        } catch (_: Exception) {
        }
        try {
            track?.release()
        } catch (_: Exception) {
        }
        track = null

        Log.i(TAG, "VoiceEngine arrêté")
    }

    /** Lecture d'un chunk PCM16 mono entrant (à la cadence reçue).
     *  Le master de conversation est appliqué ici. */
    fun playPcm(pcm: ByteArray) {
        // Before start or after stop there is no track, and the chunk is dropped.
        val t = track ?: return
        // master.process receives a copy, so the caller's array is not handed to it.
        val voice = master.process(pcm.copyOf())
        val stereo = master.monoToStereo(voice)    // PCM16 stéréo pour AudioTrack
        try {
            // In MODE_STREAM this blocking write waits for buffer room, so the caller's thread
            // runs at the device's playback pace.
            t.write(stereo, 0, stereo.size)
        } catch (e: Exception) {
            Log.w(TAG, "playPcm: ${e.message}")
        }
    }

    // -- Lecture HP --
    private fun startPlayback() {
        // The buffer is the platform minimum for stereo 16-bit output, raised to at least 4 × 640
        // = 2560 bytes.
        val min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
        // PCM16 stéréo en usage MÉDIA. Le contenu entrant reste en mono, et
        // monoToStereo est appliqué au playPcm.
        val t = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build(),
            )
            .setBufferSizeInBytes(min.coerceAtLeast(CHUNK_BYTES * 4))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        track = t
        t.play()
    }

    // -- Capture micro --
    @SuppressLint("MissingPermission")
    private fun startCapture() {
        val needed = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // At least 2560 bytes, four 20 ms mono chunks, so short delays in reading do not lose
        // audio.
        val bufSize = needed.coerceAtLeast(CHUNK_BYTES * 4)

        // Source VOICE_COMMUNICATION (traitements d'appel) si echoControl, sinon
        // UNPROCESSED (micro brut).
        val source = if (echoControl) MediaRecorder.AudioSource.VOICE_COMMUNICATION
                     else MediaRecorder.AudioSource.UNPROCESSED
        // If construction throws or the recorder is not initialised, the method returns with
        // record still null and no capture thread, while playback keeps running.
        val rec = try {
            AudioRecord(
                source,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufSize,
            )
        } catch (e: Exception) {
            Log.e(TAG, "AudioRecord init: ${e.message}")
            return
        }
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord non initialisé")
            try { rec.release() } catch (_: Exception) {}
            return
        }
        record = rec
        try {
            // Applies any device chosen earlier through setPreferredInput before recording starts;
            // null leaves routing to the system.
            rec.setPreferredDevice(preferredInput)
        } catch (_: Exception) {
        }

        // Effets AEC+NS+AGC attachés seulement si echoControl.
        if (echoControl) {
            // The effects bind to this recorder's audio session id. create may return null, which
            // leaves the field null.
            val sid = rec.audioSessionId
            try {
                if (AcousticEchoCanceler.isAvailable()) {
                    aec = AcousticEchoCanceler.create(sid)?.apply { enabled = true }
                }
            } catch (_: Exception) {
            }
            try {
                if (NoiseSuppressor.isAvailable()) {
                    ns = NoiseSuppressor.create(sid)?.apply { enabled = true }
                }
            } catch (_: Exception) {
            }
            try {
                if (AutomaticGainControl.isAvailable()) {
                    agc = AutomaticGainControl.create(sid)?.apply { enabled = true }
                }
            } catch (_: Exception) {
            }
        }

        rec.startRecording()

        // The thread reads from the local rec rather than the field, so it always keeps reading
        // the recorder it was started with.
        captureThread = thread(name = "yamaroair-capture") {
            val buf = ByteArray(CHUNK_BYTES)
            while (running) {
                val n = try {
                    // An exception from read counts as -1, so that chunk is skipped and the loop
                    // retries while running.
                    rec.read(buf, 0, buf.size)
                } catch (_: Exception) {
                    -1
                }
                if (n > 0) {
                    // Each chunk is a fresh copy because buf is overwritten by the next read and
                    // callbacks may keep the array. A short read yields a shorter chunk.
                    var chunk = if (n == buf.size) buf.copyOf() else buf.copyOf(n)
                    // Gain d'entrée réglable.
                    if (inputGain != 1.0f) {
                        PcmMixer.applyGain(chunk, inputGain)
                    }
                    // Mètre capture (niveau après gain d'entrée).
                    onCapturePeak?.invoke(PcmMixer.peak(chunk))
                    onCaptured?.invoke(chunk)
                    // Muting only suppresses onPcm; peak metering and onCaptured still receive the
                    // audio.
                    if (!muted) {
                        onPcm?.invoke(chunk)
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "VoiceEngine"
        const val SAMPLE_RATE = 16000
        private const val CHUNK_MS = 20
        /**
         * 16000 × 20 / 1000 = 320 samples, × 2 bytes each = 640.
         */
        const val CHUNK_BYTES = SAMPLE_RATE * CHUNK_MS / 1000 * 2  // 640
    }
}
