package com.lantanor.shared.net

import android.os.Looper
import com.lantanor.air.RelayStandIn
import com.lantanor.air.runFor
import com.lantanor.air.waitFor
import com.mobilemix.studio.network.FrameProtocol
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RelayAudioLinkTest {
    /**
     * JUnit makes a fresh instance per test, so each test gets its own relay process.
     */
    private val relay = RelayStandIn()
    private val links = ArrayList<RelayAudioLink>()

    /**
     * Registering the link lets tearDown stop it even when an assertion fails first.
     */
    private fun link(role: RelayAudioLink.Role) = RelayAudioLink(role, relay.url).also { links += it }

    @After fun tearDown() { links.forEach { it.stop() }; relay.close() }

    @Test fun studioGetsACodeAndAReporterPairsWithIt() {
        val studio = link(RelayAudioLink.Role.STUDIO)
        val events = CopyOnWriteArrayList<String>()
        val frames = CopyOnWriteArrayList<FrameProtocol.Frame>()
        studio.onPeerConnected = { events += "studio:peer" }
        studio.onPeerDisconnected = { events += "studio:gone" }
        studio.onFrame = { frames += it }
        studio.openStudioSession()
        waitFor("code") { studio.sessionCode != null }

        val reporter = link(RelayAudioLink.Role.REPORTER)
        reporter.onPeerConnected = { events += "reporter:peer" }
        reporter.onSignal = { events += "signal:$it" }
        // The padded code must still pair.
        reporter.connectReporter(" ${studio.sessionCode} ")
        waitFor("pairing") { "studio:peer" in events && "reporter:peer" in events }

        studio.sendSignal("{\"t\":\"authreq\"}")
        reporter.sendVoice(byteArrayOf(1, 2, 3, 4), 42)
        waitFor("signal and frame") { "signal:{\"t\":\"authreq\"}" in events && frames.isNotEmpty() }
        // Type 5 is the talkback frame type, and the pts given to sendVoice comes through
        // unchanged.
        assertEquals(5, frames[0].type)
        assertEquals(42L, frames[0].pts)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), frames[0].data)

        reporter.stop()
        waitFor("disconnect") { "studio:gone" in events }
    }

    @Test fun anUnknownCodeIsRetriedUntilTheSessionExists() {
        val reporter = link(RelayAudioLink.Role.REPORTER)
        var paired = false
        reporter.onPeerConnected = { paired = true }
        reporter.connectReporter("777777")
        // Half a second of real time lets the first attempt fail before the session exists.
        runFor(500)
        val studio = link(RelayAudioLink.Role.STUDIO)
        studio.openStudioSession("777777")
        waitFor("session") { studio.sessionCode == "777777" }
        runFor(300)
        // idle does not move the paused looper's clock, so a delayed retry stays pending until
        // idleFor advances it five seconds.
        assertFalse(paired)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor("retry") { paired }
    }

    @Test fun aStoppedLinkOpensAgain() {
        val studio = link(RelayAudioLink.Role.STUDIO)
        studio.openStudioSession()
        waitFor("code") { studio.sessionCode != null }
        studio.stop()
        studio.openStudioSession()
        waitFor("new code") { studio.sessionCode != null }
    }

    @Test fun theFailureOfAReplacedSocketLeavesTheNewOneUp() {
        val server = MockWebServer()
        // The first handshake answers 500 only after 2 s, so its failure lands after reconnectNow
        // has opened the second socket, which upgrades.
        server.enqueue(MockResponse().setResponseCode(500).setHeadersDelay(2, TimeUnit.SECONDS))
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {}))
        val studio = RelayAudioLink(RelayAudioLink.Role.STUDIO, server.url("/").toString().replace("http", "ws")).also { links += it }
        val states = CopyOnWriteArrayList<Boolean>()
        studio.onConnectionChanged = { states += it }
        studio.openStudioSession()
        runFor(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        studio.reconnectNow()
        waitFor("new socket") { states.isNotEmpty() }
        runFor(2500)
        // Only the new socket's true is recorded: the old socket's late failure must not report a
        // drop.
        assertEquals(listOf(true), states)
        // The failed request and its replacement, with no further reconnect set off by the stale
        // failure.
        assertEquals(2, server.requestCount)
        server.shutdown()
    }
}
