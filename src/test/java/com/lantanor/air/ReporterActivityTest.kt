/*
 * Runs a StudioActivity and a ReporterActivity in one Robolectric process against a RelayStandIn,
 * and checks the reporter side: joining over WebRTC, a mute that takes the slot off air at the
 * studio, a local recording that holds audio, refusal of a blank code and of a wrong secret, and
 * relay fallback when the TURN address is malformed. Each test must call start first, since
 * tearDown uses the controllers and relay it creates. Audio played is watched through a
 * ShadowAudioTrack listener.
 */
package com.lantanor.air

import android.Manifest
import android.content.Context
import android.media.AudioTrack
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.lantanor.shared.audio.PcmMixer
import java.util.concurrent.ConcurrentHashMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class ReporterActivityTest {
    private lateinit var relay: RelayStandIn
    private lateinit var studio: ActivityController<StudioActivity>
    private lateinit var reporter: ActivityController<ReporterActivity>
    private val s get() = studio.get()
    private val r get() = reporter.get()
    /** Largest level each AudioTrack was given. */
    private val played = ConcurrentHashMap<AudioTrack, Int>()
    /**
     * merge with maxOf keeps, for each AudioTrack, the loudest peak over all its writes.
     */
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { t, data, _ -> played.merge(t, PcmMixer.peak(data), ::maxOf) }

    /** A relay stand-in, a studio with one slot, and a reporter screen. */
    private fun start(vararg relayArgs: String) {
        relay = RelayStandIn(*relayArgs)
        toneMic()
        // Emptied before each run so a TURN list left by an earlier test is not reused; the
        // fallback test then waits for it to be filled again.
        WebRtcVoice.cachedTurn = emptyList()
        ShadowAudioTrack.addAudioDataListener(listener)
        val app = RuntimeEnvironment.getApplication()
        // The relay address must be stored before the studio is built, because onCreate reads it
        // only once.
        app.getSharedPreferences("yamaroair", Context.MODE_PRIVATE).edit().putString("relayUrl", relay.url).commit()
        // With the permission granted, the studio starts its audio at once instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        studio = Robolectric.buildActivity(StudioActivity::class.java).setup()
        s.findViewById<EditText>(R.id.secret).setText("s3cret")
        s.findViewById<View>(R.id.addSlot).performClick()
        // The reporter screen is only built once the slot shows its code.
        waitFor("slot code") { slotText(R.id.slotCode).isNotEmpty() }
        reporter = Robolectric.buildActivity(ReporterActivity::class.java).setup()
    }

    @After fun tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener)
        reporter.pause().stop().destroy()
        studio.pause().stop().destroy()
        relay.close()
    }

    private fun slotView(id: Int): View = s.findViewById<LinearLayout>(R.id.slots).getChildAt(0).findViewById(id)
    private fun slotText(id: Int) = (slotView(id) as TextView).text.toString()
    private fun state() = r.findViewById<TextView>(R.id.state).text.toString()

    private fun connect(code: String, secret: String) {
        r.findViewById<EditText>(R.id.code).setText(code)
        r.findViewById<EditText>(R.id.secret).setText(secret)
        r.findViewById<View>(R.id.connect).performClick()
    }

    @Test fun aReporterJoinsOverWebRtcMutesAndRecordsItself() {
        start()
        connect(slotText(R.id.slotCode), "s3cret")
        waitFor("WebRTC on both sides") { state() == "WebRTC connecté" && slotText(R.id.slotState) == "WebRTC connecté" }

        r.findViewById<CheckBox>(R.id.mute).performClick()
        waitFor("off air at the studio") { !(slotView(R.id.slotOnAir) as CheckBox).isChecked }

        r.findViewById<View>(R.id.record).performClick()
        runFor(400)
        r.findViewById<View>(R.id.record).performClick()
        // The recording file must reach a peak above 1000.
        assertTrue(wavPeak(r.findViewById<TextView>(R.id.recordInfo).text.toString()) > 1000)
    }

    @Test fun anEmptyCodeAndAWrongSecretAreRefused() {
        start()
        connect("  ", "s3cret")
        // Checked right after the click, with no waiting: a blank code is refused on the reporter
        // itself.
        assertEquals("Entrez le code du studio", state())
        connect(slotText(R.id.slotCode), "devine")
        waitFor("refusal") { state() == "Secret refusé par le studio" }
    }

    @Test fun withAMalformedTurnAddressTheReporterFallsBackAndAudioFlowsBothWays() {
        start("--turn", "turn:bad host", "--user", "u", "--credential", "c")
        waitFor("TURN list") { WebRtcVoice.cachedTurn.isNotEmpty() }
        // After 200 ms the studio's own tracks exist; the snapshot of played keys lets the last
        // wait count only tracks opened later, on the reporter.
        runFor(200)
        val studioTracks = played.keys.toSet()
        connect(slotText(R.id.slotCode), "s3cret")
        // The fallback must show on both sides: the reporter's state text and the studio's
        // usingRelay.
        waitFor("fallback") { state() == "Repli relais" && s.usingRelay }
        waitFor("reporter audio in the studio's mixer") { (slotView(R.id.slotLevel) as ProgressBar).progress > 0 }
        waitFor("studio return played at the reporter") { played.any { it.key !in studioTracks && it.value > 0 } }
    }
}
