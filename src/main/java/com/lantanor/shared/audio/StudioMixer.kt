/*
 * Mixes PCM16 mono sources on a fixed clock. Pushes from any thread append buffers to a per-slot
 * queue, and a dedicated thread calls mixOnce every tickMs. Each tick pulls exactly chunkBytes
 * from every known source under the shared lock. Then, outside the lock, it reports peaks and
 * builds three mixes: a return per reporter (operator mic plus On-Air sources except that
 * reporter), a monitor of all reporters, and a program of every source. Slot -1 holds the operator
 * mic and is created on its first push; stop ends the clock thread and forgets all sources.
 */
package com.lantanor.shared.audio

import android.util.Log
import java.util.ArrayDeque
import kotlin.concurrent.thread

/**
 * Mixer multi-canaux STUDIO : chaque source a son TAMPON de file d'attente et son
 * drapeau On-Air. Chaque tick produit un retour minus-N par reporter (micro opérateur
 * + sources On-Air, moins la propre voix), un monitoring et un programme.
 *
 * Concurrence : ajout/retrait/poussée de sources et tick de mixage partagent tous un
 * verrou, pour éviter toute course.
 */
class StudioMixer(
    /** Octets PCM16 mono par trame émise (20 ms @ 16 kHz = 640). */
    private val chunkBytes: Int = VoiceEngine.CHUNK_BYTES,
    private val tickMs: Long = 20L,
) {
    /** Trame programme (toutes les sources mixées). */
    var onProgram: ((ByteArray) -> Unit)? = null
    /** Retour VERS un reporter (micro + On-Air moins la propre voix) : (slot reporter, PCM). */
    var onReturn: ((Int, ByteArray) -> Unit)? = null
    /** Monitoring : tous les reporters, sans le micro opérateur. */
    var onMonitor: ((ByteArray) -> Unit)? = null
    /** Niveau des sources pour le mètrage UI : (slot, amplitude crête). */
    var onPeak: ((Int, Int) -> Unit)? = null

    /**
     * Per-slot state guarded by lock: queue holds pushed buffers in arrival order, head is the
     * read offset into the first one, and queued counts the bytes still unread across the queue.
     */
    private class Source {
        val queue: ArrayDeque<ByteArray> = ArrayDeque()
        var queued = 0
        var head = 0          // lecture dans queue.first
        @Volatile var onAir = false
        @Volatile var present = true
        /** Gain appliqué par PcmMixer.applyGain à chaque chunk extrait. */
        @Volatile var gain = 1.0f
    }

    private val lock = Any()
    private val sources = HashMap<Int, Source>()

    companion object {
        /** Slot techniquement réservé (micro opérateur) — pas un reporter. */
        const val MIC_SLOT = -1
        private const val TAG = "StudioMixer"
        // 3 × 640 = 1920 bytes, three 20 ms chunks at the default size; enqueue drops older
        // buffers once a source holds more than this.
        private val MAX_QUEUED_BYTES = 3 * VoiceEngine.CHUNK_BYTES   // ~60 ms max — évite le décalage/gonflement
    }

    // ---------- Sources ----------

    /** Ajoute un reporter (On-Air par défaut s'il est nouveau). */
    fun addReporter(slot: Int) {
        synchronized(lock) {
            // A reporter added again keeps its queue, gain and On-Air flag; only a new slot starts
            // On-Air.
            val s = sources.getOrPut(slot) { Source().also { it.onAir = true } }
            s.present = true
        }
    }

    fun removeReporter(slot: Int) {
        // Removing a slot discards its queued audio; a later push to the same slot recreates it
        // On-Air through enqueue.
        synchronized(lock) { sources.remove(slot) }
    }

    fun setOnAir(slot: Int, onAir: Boolean) {
        synchronized(lock) { sources[slot]?.onAir = onAir }
    }

    /** Gain vocal d'un reporter (Mix/faders). */
    fun setGain(slot: Int, gain: Float) {
        synchronized(lock) { sources[slot]?.gain = gain }
    }

    fun isOnAir(slot: Int): Boolean = synchronized(lock) { sources[slot]?.onAir ?: false }

    // ---------- Poussée PCM ----------

    fun pushReporterPcm(slot: Int, pcm: ByteArray) = enqueue(slot, pcm)
    fun pushMicPcm(pcm: ByteArray) = enqueue(MIC_SLOT, pcm)

    private fun enqueue(slot: Int, pcm: ByteArray) {
        synchronized(lock) {
            // Pushing to an unknown slot creates it On-Air, which is how the mic slot comes into
            // existence.
            val s = sources.getOrPut(slot) { Source().also { it.onAir = true } }
            s.queue.addLast(pcm)
            s.queued += pcm.size
            // Trims from the oldest end while over the cap, but always keeps the newest buffer.
            // Example: 1920 bytes queued plus a 640-byte push gives 2560, so the oldest 640-byte
            // buffer is dropped and 1920 remain.
            while (s.queued > MAX_QUEUED_BYTES && s.queue.size > 1) {
                val r = s.queue.removeFirst()
                // Subtracts the unread part of the dropped buffer (its size minus head, or its
                // full size when that is not positive) and resets head, since the next buffer has
                // not been read yet.
                s.queued -= (r.size - s.head).let { if (it > 0) it else r.size }.let { s.head = 0; it }
                // note : head ne concerne que le premier ; on prend la taille restante du premier
            }
        }
    }

    /** Extrait un chunk de PCM de la file (silence complété si sous-alimentée). */
    private fun pull(s: Source): ByteArray {
        // The result is always exactly chunkBytes long; bytes the queue cannot supply stay zero,
        // which is silence.
        val bytes = ByteArray(chunkBytes)
        var written = 0
        while (written < chunkBytes) {
            val front = s.queue.peekFirst() ?: break
            val avail = front.size - s.head
            val need = chunkBytes - written
            // Example: chunkBytes 640 and a 400-byte front buffer at head 0. The loop takes 400
            // and removes that buffer, then takes 240 from the next buffer, leaving head at 240.
            val take = if (avail >= need) need else avail
            System.arraycopy(front, s.head, bytes, written, take)
            written += take
            s.head += take
            s.queued -= take
            if (s.head >= front.size) {
                s.queue.removeFirst()
                s.head = 0
            }
        }
        // gain des faders (après lecture des octets, avant mixage)
        if (s.gain != 1.0f) PcmMixer.applyGain(bytes, s.gain)
        return bytes
    }

    // ---------- Boucle de mixage ----------

    @Volatile private var running = false
    private var clock: Thread? = null

    fun start() {
        if (running) return
        running = true
        // Deadline-based loop: next advances by a whole period each tick, so the sleep absorbs the
        // time mixOnce took instead of adding to it.
        clock = thread(name = "yamaroair-mix") {
            var next = System.nanoTime()
            val periodNs = tickMs * 1_000_000L
            while (running) {
                mixOnce()
                next += periodNs
                val sleep = next - System.nanoTime()
                if (sleep > 0) {
                    // Splits the remaining nanoseconds into milliseconds plus a sub-millisecond
                    // remainder, e.g. 15,300,000 ns becomes sleep(15, 300000).
                    try { Thread.sleep(sleep / 1_000_000L, (sleep % 1_000_000L).toInt()) }
                    catch (_: InterruptedException) {}
                } else {
                    // When a tick overran its deadline, the schedule restarts from now rather than
                    // firing back-to-back ticks to catch up.
                    next = System.nanoTime()
                }
            }
        }
        Log.i(TAG, "StudioMixer démarré (tick=${tickMs}ms, chunk=${chunkBytes}o)")
    }

    fun stop() {
        running = false
        // Waits at most 200 ms for the clock thread to leave its loop.
        try { clock?.join(200) } catch (_: Exception) {}
        clock = null
        // Clearing sources means a restart begins with no reporters, no mic slot and no queued
        // audio.
        synchronized(lock) { sources.clear() }
    }

    /** Un tick : mixe On-Air + retours (minus-N) + monitoring + programme. */
    private fun mixOnce() {
        // Instantané des sources prêtes (sous verrou).
        val chunks = HashMap<Int, ByteArray>()
        val onAir = ArrayList<Int>()
        val reporters = ArrayList<Int>()
        // Every source is drained by one chunk each tick, even when silent or off-air, so all
        // queues advance in step. The callbacks run afterwards, outside the lock, so they cannot
        // hold up pushes.
        synchronized(lock) {
            for ((slot, s) in sources) {
                chunks[slot] = pull(s)
                if (s.onAir) onAir += slot
                if (slot != MIC_SLOT) reporters += slot
            }
        }
        // With no sources at all, no callback fires for this tick.
        if (chunks.isEmpty()) return

        // Mètrage du niveau de chaque source
        onPeak?.let { cb ->
            for ((slot, chunk) in chunks) cb(slot, PcmMixer.peak(chunk))
        }

        // RETOURS : On-Air moins la propre voix de chaque reporter (minus-N).
        onReturn?.let { cb ->
            for (reporter in reporters) {
                val contributors = ArrayList<ByteArray>(onAir.size + 1)
                // The mic feeds every return regardless of its own On-Air flag, and the loop below
                // skips it so it is not added twice.
                chunks[MIC_SLOT]?.let { contributors += it }   // le micro opérateur entre
                for (src in onAir) {
                    if (src == reporter || src == MIC_SLOT) continue
                    chunks[src]?.let { contributors += it }
                }
                // A reporter with no other contributors receives a chunk of silence.
                val ret = if (contributors.isEmpty()) ByteArray(chunkBytes)
                          else PcmMixer.mix(contributors)
                cb(reporter, ret)
            }
        }

        // MONITORING opérateur : mix de TOUS les reporters seulement (sans le micro opérateur).
        onMonitor?.let { cb ->
            val ctrl = ArrayList<ByteArray>(reporters.size)
            for (r in reporters) chunks[r]?.let { ctrl += it }
            cb(if (ctrl.isEmpty()) ByteArray(chunkBytes) else PcmMixer.mix(ctrl))
        }

        // PROGRAMME : tout mixé.
        onProgram?.let { cb ->
            val all = ArrayList<ByteArray>(chunks.size)
            // The program takes every pulled chunk, whether On-Air or not, including the mic.
            for ((_, c) in chunks) all += c
            cb(if (all.isEmpty()) ByteArray(chunkBytes) else PcmMixer.mix(all))
        }
    }
}
