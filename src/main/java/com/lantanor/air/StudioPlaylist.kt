/*
 * Plays a list of audio URIs one after another on a worker thread. runLoop picks the track at
 * index, and decodeTrack feeds and drains a MediaCodec. appendResampled downmixes and linearly
 * resamples each decoded buffer into a pending list, and flushChunks writes it out in 320-sample
 * chunks to a local AudioTrack and to onPcm with a running sample timestamp. The control methods
 * only flip the volatile flags playing, paused, skipRequested and rewound or move index, and the
 * worker polls these.
 */
package com.lantanor.air

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

// ══ PLAYLIST — décodage en STREAMING vers la sortie ══
// Lit chaque fichier au décodeur (MediaExtractor + MediaCodec), le convertit en
// PCM 16 kHz mono et le livre par tranches de 20 ms à [onPcm] ainsi qu'à une
// sortie locale.
//
// La cadence vient de l'écriture sur la sortie locale, qui bloque tant que son
// tampon est plein.
class StudioPlaylist(private val context: Context) {

  companion object {
    private const val TAG = "StudioPlaylist"
    private const val OUT_RATE = 16000
    // 20 ms à 16 kHz : 320 échantillons (640 octets).
    private const val CHUNK_SAMPLES = 320
    private const val CHUNK_BYTES = CHUNK_SAMPLES * 2
  }

  /** Appelé pour CHAQUE tranche produite, avec son horodatage en échantillons. */
  var onPcm: ((ByteArray, Long) -> Unit)? = null
  /** État lecture/arrêt. */
  var onPlayingChanged: ((Boolean) -> Unit)? = null
  /** Transition de piste (indice, nom). */
  var onTrackChanged: ((Int, String) -> Unit)? = null

  private val items = ArrayList<Uri>()
  private val names = ArrayList<String>()
  /**
   * Guards items and names together; every change to index is also made under it.
   */
  private val listLock = Any()
  @Volatile private var index = 0       // piste en cours
  val size: Int get() = synchronized(listLock) { items.size }
  // Nom affiché d'une piste (nom posé à l'ajout, sinon repli).
  fun trackName(i: Int): String = synchronized(listLock) {
    // Labels are kept in their own list, so a track without a label gets a 1-based fallback name:
    // index 2 shows "Piste 3".
    if (i in 0..names.lastIndex) names[i] else "Piste ${i + 1}"
  }
  @Volatile private var playing = false
  @Volatile private var paused = false
  @Volatile private var skipRequested = false
  // Posé par setPlaylist : la fin de la piste en cours ne doit pas avancer l'index remis à 0.
  @Volatile private var rewound = false
  /**
   * The output position in 16 kHz samples grows by 320 per chunk and carries on across tracks.
   */
  private var pts = 0L
  private var worker: Thread? = null
  // Sortie locale (l'opérateur s'entend). Null hors lecture.
  private var monitor: AudioTrack? = null
  @Volatile var volume: Float = 1f
  // Convertisseur linéaire avec ÉTAT continu entre tampons -> pas de rupture
  // aux jonctions (indépendant de la taille des tampons décodés).
  private var resPos = 0.0
  /**
   * resPos is the fractional read position carried into the next decoded buffer, and resPrev is
   * the last mono sample of the previous buffer, used when interpolating at index 0.
   */
  private var resPrev = 0.0

  fun setPlaylist(uris: List<Uri>, labels: List<String>) {
    // Replaces the whole list and rewinds to the first track; a running worker reads the new index
    // at its next track boundary, without advancing past it.
    synchronized(listLock) { items.clear(); items.addAll(uris); names.clear(); names.addAll(labels); index = 0; rewound = true }
  }
  /** Ajoute des pistes sans toucher ni à l'ordre ni à l'index. */
  fun addItems(uris: List<Uri>, labels: List<String>): Boolean {
    // The block's value is that of adding the labels, its last expression.
    return synchronized(listLock) { items.addAll(uris); names.addAll(labels) }
  }

  /** Démarre la lecture continue (no-op si déjà en cours). RÉSUME si en pause. */
  fun play() {
    if (items.isEmpty()) return
    // While a worker exists, play only clears paused, and the sleeping loops resume from where
    // they stopped.
    if (playing) { paused = false; return }   // pause -> reprise, place conservée
    playing = true; paused = false
    // The monitor is opened before the worker starts because flushChunks paces the output with
    // blocking writes to it.
    openMonitor()
    onPlayingChanged?.invoke(true)
    worker = thread(name = "yamaroair-playlist") { runLoop() }
  }

  fun stop() {
    playing = false; paused = false
    // Clearing playing makes both loops exit at their next check; the join waits at most 300 ms
    // before the monitor is released.
    try { worker?.join(300) } catch (_: Exception) {}; worker = null
    try { monitor?.stop(); monitor?.release() } catch (_: Exception) {}
    monitor = null
    onPlayingChanged?.invoke(false)
  }

  /** Piste suivante — passe la main à la piste suivante immédiatement. */
  fun next() { advance(); skipRequested = true }
  val isPlaying get() = playing && !paused
  /** Suspend l'émission (place conservée). */
  fun pause() { paused = true }

  private fun advance() {
    // Wraps around: with 3 tracks, index 2 returns to 0, so the playlist repeats without end.
    synchronized(listLock) { if (items.isNotEmpty()) index = (index + 1) % items.size }
  }

  private fun openMonitor() {
    val min = AudioTrack.getMinBufferSize(
      OUT_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
    ).coerceAtLeast(2560)   // ~80 ms mini
    monitor = AudioTrack.Builder()
      .setAudioAttributes(AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build())
      .setAudioFormat(AudioFormat.Builder()
        .setSampleRate(OUT_RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
      .setBufferSizeInBytes(min).setTransferMode(AudioTrack.MODE_STREAM).build()
    monitor?.play()
  }

  private fun runLoop() {
    while (playing) {
      if (paused) { Thread.sleep(60); continue }
      val idx = index
      // An index past the end of the list ends the worker and stops playback, so play starts again.
      val uri = synchronized(listLock) { rewound = false; items.getOrNull(idx) } ?: run { worker = null; stop(); return }
      onTrackChanged?.invoke(idx, trackName(idx))
      try { decodeTrack(uri) } catch (e: Exception) { Log.w(TAG, "decode: ${e.message}") }
      if (!playing) break
      if (skipRequested) { skipRequested = false; continue }  // le Next a déjà avancé
      if (!paused && !rewound) advance()      // fin naturelle -> piste suivante ; pause -> recommence
    }
  }

  /** Décode une piste -> PCM 16 kHz, à la cadence imposée par l'écriture
   *  sur la sortie locale. */
  private fun decodeTrack(uri: Uri) {
    val ext = MediaExtractor()
    var codec: MediaCodec? = null
    try {
      ext.setDataSource(context, uri, null)
      var idx = -1
      var fmt: MediaFormat? = null
      for (i in 0 until ext.trackCount) {
        val f = ext.getTrackFormat(i)
        // Only the first track whose MIME type starts with audio/ is decoded; a file without one
        // returns at once and runLoop moves to the next track.
        if (f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
          idx = i; fmt = f; break
        }
      }
      if (idx < 0 || fmt == null) return
      ext.selectTrack(idx)
      val srcRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
      val srcCh = if (fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
        fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 1
      resPos = 0.0; resPrev = 0.0   // remise à zéro en début de piste

      codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
      codec.configure(fmt, null, null, 0)
      codec.start()

      val info = MediaCodec.BufferInfo()
      val pending = ArrayList<Short>(CHUNK_SAMPLES * 2)
      var eos = false
      // The loop stops on stop, on Next, or when the end-of-stream flag reaches the output side.
      while (playing && !skipRequested) {   // vite : Next coupe le décodage
        if (paused) { Thread.sleep(40); continue }   // pause instantanée
        // Alimente le décodeur.
        if (!eos) {
          // The 10 ms timeouts on both queues keep the flag checks frequent.
          val inIdx = codec.dequeueInputBuffer(10_000)
          if (inIdx >= 0) {
            val buf = codec.getInputBuffer(inIdx)!!
            val n = ext.readSampleData(buf, 0)
            if (n < 0) {
              // An empty buffer carrying the end-of-stream flag lets the codec drain its remaining
              // output; eos stops further reads.
              codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              eos = true
            } else {
              codec.queueInputBuffer(inIdx, 0, n, ext.sampleTime, 0)
              ext.advance()
            }
          }
        }
        // Vide la sortie décodée (PCM 16 bits signé).
        val outIdx = codec.dequeueOutputBuffer(info, 10_000)
        if (outIdx >= 0) {
          if (info.size > 0) {
            val ob = codec.getOutputBuffer(outIdx)!!
            ob.position(info.offset); ob.limit(info.offset + info.size)
            appendResampled(ob, srcRate, srcCh, pending)
            flushChunks(pending)
          }
          codec.releaseOutputBuffer(outIdx, false)
          if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
        }
      }
      // Complète le dernier tampon incomplet par un silence (évite un clic).
      if (pending.isNotEmpty()) {
        // Example: 100 leftover samples get 220 zeros, so exactly one final chunk is sent.
        while (pending.size < CHUNK_SAMPLES) pending.add(0)
        flushChunks(pending)
      }
    } finally {
      try { codec?.stop(); codec?.release() } catch (_: Exception) {}
      try { ext.release() } catch (_: Exception) {}
    }
  }

  /** Convertit un tampon PCM 16 bits entrelacé -> mono ré-échantillonné à
   *  16 kHz (interpolation linéaire avec état entre tampons + gain). */
  private fun appendResampled(b: ByteBuffer, srcRate: Int, srcCh: Int,
                              out: ArrayList<Short>) {
    // Decoded bytes are read as little-endian 16-bit samples: a 4096-byte stereo buffer gives 2048
    // shorts, so inN is 1024 frames.
    val sb = b.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    val inN = sb.remaining() / srcCh
    // step is the number of source samples per output sample: a 44100 Hz source gives 2.75625.
    val step = srcRate.toDouble() / OUT_RATE
    // Mono source (moyenne des canaux), indexé depuis l'origine du tampon.
    val mono = DoubleArray(inN)
    var p = 0
    for (i in 0 until inN) {
      var acc = 0
      for (c in 0 until srcCh) acc += sb.get(p++)
      mono[i] = acc.toDouble() / srcCh
    }
    var pos = resPos
    val total = inN.toDouble()
    while (pos < total) {
      val i = pos.toInt()
      val frac = pos - i
      // This interpolates between mono[i-1] and mono[i], with resPrev standing in for mono[-1], so
      // the output lags the input by one source sample and joins buffers seamlessly.
      val a = if (i == 0) resPrev else mono[i - 1]
      val b2 = mono[i]
      var s = (a + (b2 - a) * frac) * volume
      // Clamping after the volume gain keeps amplified samples within 16-bit range.
      if (s > 32767.0) s = 32767.0
      if (s < -32768.0) s = -32768.0
      out.add(s.toInt().toShort())
      pos += step
    }
    resPrev = mono[inN - 1]
    // Carries the overshoot: with total 1024 and pos ending at 1025.3, the next buffer starts
    // reading at 1.3.
    resPos = pos - total
  }

  /** Envoie les échantillons accumulés par tranches de CHUNK_SAMPLES (20 ms
   *  exactes) : émission ET lecture locale au MÊME rythme. */
  private fun flushChunks(pending: ArrayList<Short>) {
    while (pending.size >= CHUNK_SAMPLES) {
      val pcm = ByteArray(CHUNK_BYTES)
      for (i in 0 until CHUNK_SAMPLES) {
        val s = pending[i]
        // The low byte is written first, matching the little-endian 16-bit format of the
        // AudioTrack.
        pcm[i * 2] = (s.toInt() and 0xFF).toByte()
        pcm[i * 2 + 1] = ((s.toInt() shr 8) and 0xFF).toByte()
      }
      try { monitor?.write(pcm, 0, pcm.size) } catch (_: Exception) {}   // bloque -> cadence temps-réel
      // onPcm receives the chunk only after the write returns, so both outputs advance together.
      onPcm?.invoke(pcm, pts)
      pts += CHUNK_SAMPLES   // avance en échantillons 16 kHz
      // Removes the sent samples from the front, keeping any remainder for the next decoded
      // buffer.
      pending.subList(0, CHUNK_SAMPLES).clear()
    }
  }

}
