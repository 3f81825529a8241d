package com.lantanor.air

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.lantanor.shared.audio.PcmMixer
import com.lantanor.shared.net.RelayAudioLink
import com.mobilemix.studio.network.FrameProtocol
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class StudioActivityTest {
    private val relay = RelayStandIn()
    private val reporters = ArrayList<RelayAudioLink>()
    private val frames = CopyOnWriteArrayList<FrameProtocol.Frame>()
    private val signals = CopyOnWriteArrayList<String>()
    private lateinit var studio: ActivityController<StudioActivity>
    private val a get() = studio.get()

    @Before fun setUp() {
        toneMic()
        WebRtcVoice.cachedTurn = emptyList()
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("yamaroair", Context.MODE_PRIVATE).edit().putString("relayUrl", relay.url).commit()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        studio = Robolectric.buildActivity(StudioActivity::class.java).setup()
        a.findViewById<EditText>(R.id.secret).setText("s3cret")
    }

    @After fun tearDown() {
        reporters.forEach { it.stop() }
        studio.pause().stop().destroy()
        relay.close()
    }

    private fun <T : View> slotView(i: Int, id: Int): T = a.findViewById<LinearLayout>(R.id.slots).getChildAt(i).findViewById(id)
    private fun slotText(i: Int, id: Int) = slotView<TextView>(i, id).text.toString()
    /**
     * Type 5 is FrameProtocol.TYPE_TALKBACK; any such frame with a non-zero peak counts as audio
     * sent back to a reporter.
     */
    private fun returned() = frames.any { it.type == 5 && PcmMixer.peak(it.data) > 0 }

    /** Adds slot [i] and joins it with a reporter link that answers the studio's authreq with [secret]. */
    private fun join(i: Int, secret: String): RelayAudioLink {
        a.findViewById<View>(R.id.addSlot).performClick()
        waitFor("slot code") { slotText(i, R.id.slotCode).isNotEmpty() }
        val r = RelayAudioLink(RelayAudioLink.Role.REPORTER, relay.url).also { reporters += it }
        // Every signal is kept so a denial can be looked for, and an authreq is answered at once
        // with the given secret.
        r.onSignal = { signals += it; if (isAuthReq(it)) r.sendSignal(authJson(secret)) }
        r.onFrame = { frames += it }
        r.connectReporter(slotText(i, R.id.slotCode))
        // Only the right secret is waited for; with a wrong one, the caller checks for the denial
        // itself.
        if (secret == "s3cret") waitFor("authentication") { slotText(i, R.id.slotState) == "Reporter authentifié" }
        return r
    }

    @Test fun slotsGetCodesAndTheRightSecretAuthenticatesWithChronoAndSessionNotification() {
        join(0, "s3cret")
        // Idling the main looper for two seconds moves the clock on by 2000 ms, so the chrono
        // reads 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("⏱ 00:02", slotText(0, R.id.slotChrono))
        a.findViewById<View>(R.id.addSlot).performClick()
        waitFor("second code") { slotText(1, R.id.slotCode).isNotEmpty() }
        // Each slot opens its own session and so gets its own code.
        assertNotEquals(slotText(0, R.id.slotCode), slotText(1, R.id.slotCode))

        // Adding the first slot started AudioSessionService; the service is built from that same
        // intent so its foreground notification text can be read.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(AudioSessionService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(AudioSessionService::class.java, started).create().startCommand(0, 1).get()
        val n = shadowOf(service).lastForegroundNotification
        assertEquals("Studio en direct", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test fun aWrongSecretIsDenied() {
        join(0, "devine")
        waitFor("denied") { signals.any(::isDenied) }
        assertNotEquals("Reporter authentifié", slotText(0, R.id.slotState))
    }

    @Test fun afterFallbackReporterAudioIsMixedAndReturnedAndRmicTakesItOffAir() {
        val r = join(0, "s3cret")
        runFor(200)
        // Before the fallback usingRelay is false, so the mixer's return is not sent over the
        // relay.
        assertFalse("no return before the fallback", returned())
        r.sendSignal(FALLBACK_JSON)
        waitFor("relay lane") { a.usingRelay }
        // The tone is sent again on each check until the slot's level bar moves.
        waitFor("reporter level") { r.sendVoice(tone(320), 0); slotView<ProgressBar>(0, R.id.slotLevel).progress > 0 }
        waitFor("minus-N return with the operator's mic") { returned() }

        // A mute request unchecks the box, and the box's listener takes slot 0 off air in the
        // mixer.
        r.sendSignal(rmicJson(true))
        waitFor("off air") { !slotView<CheckBox>(0, R.id.slotOnAir).isChecked }
        assertFalse(a.mixer!!.isOnAir(0))
    }

    @Test fun theProgramRecordingHoldsAudio() {
        a.findViewById<View>(R.id.record).performClick()
        val info = a.findViewById<TextView>(R.id.recordInfo)
        assertTrue(info.text.startsWith("● lantanor_programme_"))
        runFor(400)
        a.findViewById<View>(R.id.record).performClick()
        assertTrue(wavPeak(info.text.toString()) > 1000)
    }

    @Test fun pickedTracksPlayToAuthenticatedReporters() {
        val uri = Uri.parse("content://tracks/tone.wav")
        // The shadow extractor serves a one-second mono 16 kHz raw track for this uri, and the
        // shadow decoder copies its input to its output unchanged.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(a, uri, null),
            MediaFormat.createAudioFormat("audio/raw", 16000, 1), tone(16000))
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        join(0, "s3cret")

        a.findViewById<View>(R.id.pickReplace).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // A result with one uri in data and no clipData; with no display name found, the label
        // comes from the last segment, "tone.wav".
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        a.findViewById<View>(R.id.playPause).performClick()
        waitFor("track shown") { a.findViewById<TextView>(R.id.track).text.toString() == "▶ tone.wav" }
        waitFor("track audio at the reporter") { returned() }
    }
}
