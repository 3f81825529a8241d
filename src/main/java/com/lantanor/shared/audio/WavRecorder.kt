/*
 * Streams caller-supplied 16-bit little-endian PCM blocks into a 16 kHz mono 16-bit WAV file in
 * the cache directory, then copies the finished file to shared or app-specific music storage.
 * start() opens the file and reserves a 44-byte header with zero sizes. feed() converts each block
 * to the target format and appends it. stop() rewrites the header with the real byte count, closes
 * the file, exports it and deletes the cache copy once it is copied elsewhere. The fields raf,
 * tempFile and dataBytes are shared across these calls and guarded by lock.
 */
package com.lantanor.shared.audio

import android.content.Context
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Charsets

/**
 * Enregistreur de session audio → fichier WAV 16 kHz mono 16 bits.
 *
 * Autonome (RandomAccessFile, aucun appel MediaRecorder/AudioRecord) : l'appelant
 * lui passe les blocs PCM :
 *
 *     val rec = WavRecorder(applicationContext, prefix = "lantanor_resto")
 *     session = rec.start()  // nom du fichier
 *     …  rec.feed(data, rate, channels)
 *     rec.stop()             // fichier exporté automatiquement
 *
 *   - ecriture directe sur disque (empreinte memoire constante, rien en RAM) ;
 *   - l'en-tete WAV est ecrite a l'ouverture avec la taille a zero, puis corrigee a l'arret.
 *
 * stop() exporte le fichier vers MediaStore (Musique/LantanorAir) afin de le
 * rendre visible dans le gestionnaire de fichiers.
 */
class WavRecorder(
    private val context: Context,
    private val prefix: String,
) {
    /**
     * Serializes start, stop and the disk write in feed, so a block is never written after stop
     * has finalized and closed the file.
     */
    private val lock = Any()

    /**
     * Volatile so the unlocked early check in feed sees updates from start and stop; the locked
     * re-read in feed is what decides.
     */
    @Volatile private var raf: RandomAccessFile? = null
    @Volatile var isRecording: Boolean = false
        private set
    private var tempFile: File? = null
    /**
     * Count of PCM bytes written after the header; it becomes the data chunk size at stop.
     */
    private var dataBytes: Long = 0

    /** Demarre un enregistrement. Retourne le nom de fichier, ou null si deja en cours. */
    fun start(): String? = synchronized(lock) {
        // A second start while recording returns null and leaves the running session untouched.
        if (isRecording) return null
        var r: RandomAccessFile? = null
        return try {
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val name = "${prefix}_$stamp.wav"
            val f = File(context.cacheDir, name)
            r = RandomAccessFile(f, "rw")
            // Truncates any cache file left with the same second-resolution name.
            r.setLength(0)
            // Because dataLen is 0, the file pointer stays at offset 44 after this, which is where
            // the first fed block lands.
            writeWavHeader(r, dataLen = 0)        // occupe les 44 premiers octets
            // State is set only after the header write succeeded, so a failure leaves the recorder
            // idle.
            raf = r; tempFile = f; dataBytes = 0; isRecording = true
            Log.i(TAG, "Enregistrement démarré: $name")
            name
        } catch (e: Exception) {
            // A file opened before the failure is closed again.
            Log.e(TAG, "start: ${e.message}"); try { r?.close() } catch (_: Exception) {}; null
        }
    }

    /** Ajoute un bloc PCM 16 bits little-endian en le normalisant en 16 kHz mono. */
    fun feed(pcm: ByteArray, inRate: Int, inChannels: Int) {
        // Cheap exit without the lock; conversion also runs outside the lock, so the lock covers
        // only the disk write.
        if (raf == null || !isRecording) return
        val out = normalize(pcm, inRate, inChannels)
        synchronized(lock) {
            // Re-read under the lock: stop may have cleared raf since the check above, and then
            // the block is dropped.
            val r = raf ?: return
            // A write that throws is logged and its size is not added to dataBytes.
            try { r.write(out); dataBytes += out.size }
            catch (e: Exception) { Log.w(TAG, "feed: ${e.message}") }
        }
    }

    /** Clos et exporte l'enregistrement. Retourne l'emplacement de sauvegarde, ou null. */
    fun stop(): String? = synchronized(lock) {
        if (!isRecording) return null
        // The flag is cleared and the fields are detached before any I/O, so even if finalizing
        // throws, start can run again.
        isRecording = false
        val r = raf; val f = tempFile
        raf = null; tempFile = null
        return try {
            if (r != null && f != null) {
                // For example, 10 s of audio gives dataBytes 320000 and a RIFF size of 320036.
                try { writeWavHeader(r, dataBytes) }      // fixe les tailles
                finally { r.close() }
                val where = export(f)
                // The cache copy is removed once export has copied it elsewhere; a delete failure is
                // ignored.
                if (where != f.absolutePath) try { f.delete() } catch (_: Exception) {}
                Log.i(TAG, "Enregistrement arrêté (${dataBytes} o) → $where")
                where
            } else null
        } catch (e: Exception) { Log.e(TAG, "stop: ${e.message}"); null }
    }

    /** Copie le WAV temporaire dans Musique/LantanorAir via MediaStore (API 29+), sinon dans le dossier de l'app. */
    private fun export(src: File): String {
        // The MediaStore path is used on API 29 and later; older versions, or any failure here, go
        // to the app-specific copy below.
        if (Build.VERSION.SDK_INT >= 29) {
            var uri: Uri? = null
            try {
                val values = ContentValues().apply {
                    put(MediaStore.Audio.Media.DISPLAY_NAME, src.name)
                    put(MediaStore.Audio.Media.MIME_TYPE, "audio/wav")
                    put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/LantanorAir")
                    // The pending flag hides the entry from other apps while its bytes are being
                    // copied.
                    put(MediaStore.Audio.Media.IS_PENDING, 1)
                }
                val res = context.contentResolver
                uri = res.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
                if (uri != null) {
                    res.openOutputStream(uri)?.use { os ->
                        FileInputStream(src).use { it.copyTo(os) }
                    }
                    // Clearing the pending flag publishes the entry; values is reused with only
                    // that column.
                    values.clear(); values.put(MediaStore.Audio.Media.IS_PENDING, 0)
                    res.update(uri, values, null, null)
                    return "Musique/LantanorAir/${src.name}"
                }
            } catch (e: Exception) {
                // The half-written pending entry is removed before the app-specific copy is made.
                Log.w(TAG, "MediaStore export: ${e.message}")
                try { uri?.let { context.contentResolver.delete(it, null, null) } } catch (_: Exception) {}
            }
        }
        // Repli : conserve le fichier dans le dossier de l'app.
        return try {
            // App-specific external music folder; an existing file with the same name is
            // overwritten.
            val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "LantanorAir")
            dir.mkdirs()
            val dst = File(dir, src.name)
            src.copyTo(dst, overwrite = true)
            dst.absolutePath
        } catch (e: Exception) { Log.w(TAG, "export repli: ${e.message}"); src.absolutePath }   // reste en cache
    }

    // --- Normalisation --------------------------------------------------------

    /** Convertit un bloc 16 bits LE mono ou stereo en 16 kHz mono 16 bits. */
    private fun normalize(pcm: ByteArray, inRate: Int, inChannels: Int): ByteArray {
        // 1) Octets -> echantillons d'abord : chaque canal doit etre moyenne individuellement.
        var samples = toShorts(pcm)
        // 2) Stereo -> mono (moyenne L/R deja a la bonne resolution 16 bits)
        if (inChannels == 2) {
            // Frames are averaged pairwise: L 1000 and R -3000 give -1000. With an odd sample
            // count, the trailing lone sample is dropped.
            val mono = ShortArray(samples.size / 2)
            var i = 0; var o = 0
            while (i + 1 < samples.size) {
                mono[o++] = ((samples[i].toInt() + samples[i + 1].toInt()) / 2).toShort()
                i += 2
            }
            samples = mono
        }
        // 3) Re-echantillonnage lineaire vers 16 kHz si necessaire
        if (inRate != RATE && samples.isNotEmpty()) {
            // Length scales by RATE/inRate: 960 samples at 48000 Hz give 320, and 441 at 44100 Hz
            // give 160. A non-empty block always yields at least one sample.
            val outCount = ((samples.size.toLong() * RATE) / inRate).toInt().coerceAtLeast(1)
            val res = ShortArray(outCount)
            for (j in 0 until outCount) {
                // Source position of output sample j; at 44100 Hz, j = 1 gives 2.75625, so idx is
                // 2, next is 3 and frac is 0.75625.
                val pos = j.toDouble() * inRate / RATE
                val idx = pos.toInt().coerceIn(0, samples.size - 1)
                // Clamping repeats the last sample at the block end; each block is resampled on
                // its own, with no state carried between feeds.
                val next = (idx + 1).coerceAtMost(samples.size - 1)
                val frac = pos - idx
                // Linear blend of the two neighbours, truncated toward zero when turned back into
                // a 16-bit sample.
                val v = samples[idx] * (1 - frac) + samples[next] * frac
                res[j] = v.toInt().toShort()
            }
            samples = res
        }
        return toBytes(samples)
    }

    private fun toShorts(b: ByteArray): ShortArray {
        val s = ShortArray(b.size / 2)
        var i = 0
        while (i + 1 < b.size) {
            // The low byte is masked to 0..255 while the high byte keeps its sign: bytes 0x34,
            // 0x12 give 0x1234, and 0xFF, 0xFF give -1. An odd final byte is ignored.
            s[i / 2] = ((b[i].toInt() and 0xff) or (b[i + 1].toInt() shl 8)).toShort()
            i += 2
        }
        return s
    }

    /**
     * Inverse of toShorts: writes each sample low byte first.
     */
    private fun toBytes(s: ShortArray): ByteArray {
        val b = ByteArray(s.size * 2)
        for (i in s.indices) {
            b[i * 2] = (s[i].toInt() and 0xff).toByte()
            b[i * 2 + 1] = ((s[i].toInt() shr 8) and 0xff).toByte()
        }
        return b
    }

    // --- En-tete WAV ----------------------------------------------------------

    @Throws(IOException::class)
    private fun writeWavHeader(f: RandomAccessFile, dataLen: Long) {
        // Always writes from offset 0, replacing the previous header in place with the 44-byte
        // RIFF/WAVE PCM layout.
        f.seek(0)
        f.write("RIFF".toByteArray(Charsets.US_ASCII))
        // The RIFF size counts everything after this field: the 36 remaining header bytes plus the
        // PCM data.
        f.write(le32((36 + dataLen).toInt()))
        f.write("WAVE".toByteArray(Charsets.US_ASCII))
        f.write("fmt ".toByteArray(Charsets.US_ASCII))
        f.write(le32(16))                                   // taille du bloc fmt
        f.write(le16(1))                                    // PCM
        f.write(le16(CHANNELS))
        f.write(le32(RATE))
        // With the constants below, this is 32000 bytes per second, and the block align is 2 bytes
        // per frame.
        f.write(le32(RATE * CHANNELS * BITS / 8))           // debit octet
        f.write(le16(CHANNELS * BITS / 8))                  // bloc align
        f.write(le16(BITS))
        f.write("data".toByteArray(Charsets.US_ASCII))
        f.write(le32(dataLen.toInt()))
        // With dataLen 0, the pointer already sits at 44 after the header writes.
        if (dataLen > 0) f.seek(44 + dataLen)               // reprendre en fin de donnees
    }

    /**
     * Little-endian encoders for header fields; only the low 16 or 32 bits of v are kept.
     */
    private fun le16(v: Int) = byteArrayOf((v and 0xff).toByte(), ((v shr 8) and 0xff).toByte())
    private fun le32(v: Int) = byteArrayOf((v and 0xff).toByte(), ((v shr 8) and 0xff).toByte(),
                                           ((v shr 16) and 0xff).toByte(), ((v shr 24) and 0xff).toByte())

    /**
     * Target format read by normalize and writeWavHeader; the conversion code itself always
     * produces mono 16-bit samples.
     */
    companion object {
        private const val TAG = "WavRecorder"
        private const val RATE = 16000
        private const val CHANNELS = 1
        private const val BITS = 16
    }
}
