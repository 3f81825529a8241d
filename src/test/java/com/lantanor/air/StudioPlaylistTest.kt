/*
 * Tests StudioPlaylist alone, using a raw-audio decoder that copies input to output and one-second
 * tone tracks served by ShadowMediaExtractor; each name passed to onTrackChanged is collected in
 * started. Both tests change the list from inside onPcm at the first chunk of a track (pts 0),
 * while that track is playing.
 */
package com.lantanor.air

import android.media.MediaFormat
import android.net.Uri
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class StudioPlaylistTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val playlist = StudioPlaylist(ctx)
    private val started = CopyOnWriteArrayList<String>()

    init {
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        playlist.onTrackChanged = { _, name -> started += name }
    }

    @After fun tearDown() = playlist.stop()

    /** Sets the playlist to one-second tone tracks named [names]. */
    private fun tracks(vararg names: String) = playlist.setPlaylist(names.map { name ->
        Uri.parse("content://tracks/$name").also {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, it, null), MediaFormat.createAudioFormat("audio/raw", 16000, 1), tone(16000))
        }
    }, names.toList())

    @Test fun aListReplacedDuringATrackStartsAtItsFirstTrack() {
        // The list changes while "a" plays, so the next track must be "c", the first of the new
        // list, and not "b".
        playlist.onPcm = { _, pts -> if (pts == 0L) tracks("c", "d") }
        tracks("a", "b")
        playlist.play()
        waitFor("next track") { started.size >= 2 }
        assertEquals(listOf("a", "c"), started.take(2))
    }

    @Test fun anEmptiedListEndsPlaybackAndARefilledOnePlays() {
        // Emptying the list while "a" plays must end playback; refilling it and calling play must
        // start again with "b".
        playlist.onPcm = { _, pts -> if (pts == 0L) tracks() }
        tracks("a")
        playlist.play()
        waitFor("playback ended") { !playlist.isPlaying }
        tracks("b")
        playlist.play()
        waitFor("refilled track") { "b" in started }
    }
}
