/*
 * Checks WavRecorder's file naming, its refusal of a second start, its conversion of 48 kHz stereo
 * to 16 kHz mono, the header sizes, and that stop still names a complete file when the export
 * folder cannot be made.
 */
package com.lantanor.shared.audio

import android.os.Environment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WavRecorderTest {
    @Test fun headerSizesAndStereo48kConversion() {
        val ctx = RuntimeEnvironment.getApplication()
        val rec = WavRecorder(ctx, prefix = "essai")
        assertTrue(rec.start()!!.startsWith("essai_"))
        assertNull(rec.start())
        // 960 trames stéréo à 48 kHz (G 1000, D -3000) → 320 échantillons mono 16 kHz à -1000.
        val stereo = ByteBuffer.allocate(960 * 4).order(ByteOrder.LITTLE_ENDIAN)
        repeat(960) { stereo.putShort(1000).putShort(-3000) }
        rec.feed(stereo.array(), 48000, 2)
        rec.feed(ByteArray(200) { if (it % 2 == 0) 0xF4.toByte() else 1 }, 16000, 1)   // 100 × 500

        val wav = ByteBuffer.wrap(File(rec.stop()!!).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // 960 stereo frames become 320 mono samples, 640 bytes, and the 100 direct samples add
        // 200, 840 in all; the RIFF size at offset 4 is that plus 36.
        assertEquals(44 + 840, wav.limit())
        assertEquals(36 + 840, wav.getInt(4))
        assertEquals(1, wav.getShort(22).toInt())
        assertEquals(16000, wav.getInt(24))
        assertEquals(840, wav.getInt(40))
        assertEquals(-1000, wav.getShort(44).toInt())
        // Offset 638 is the last converted sample and 640 the first one fed at 16 kHz, so the two
        // feeds are stored in order.
        assertEquals(-1000, wav.getShort(44 + 638).toInt())
        assertEquals(500, wav.getShort(44 + 640).toInt())
    }

    @Test fun aFailedExportKeepsTheRecordingWhereStopSays() {
        val ctx = RuntimeEnvironment.getApplication()
        // A plain file under the folder's name keeps it from being made as a directory, so the
        // export cannot succeed.
        File(ctx.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "LantanorAir").writeText("not a folder")
        val rec = WavRecorder(ctx, prefix = "garde")
        rec.start()
        rec.feed(ByteArray(640), 16000, 1)
        assertEquals(44 + 640L, File(rec.stop()!!).length())
    }
}
