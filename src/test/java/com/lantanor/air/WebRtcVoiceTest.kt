/*
 * Checks that the offer WebRtcVoice sends through onLocalSignal caps the Opus bitrate in its SDP.
 */
package com.lantanor.air

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebRtcVoiceTest {
    @Test fun theOfferSentCapsOpusBitrate() {
        val sent = CopyOnWriteArrayList<String>()
        WebRtcVoice(RuntimeEnvironment.getApplication(), true, onLocalSignal = { sent += it }).start()
        waitFor("offer") { sent.any(::isOffer) }
        val sdp = JSONObject(sent.first(::isOffer)).getString("sdp")
        // The b=AS:40 line must sit between the c= and a=mid lines of the audio section, and the
        // fmtp line must carry the 32 kbit/s cap with stereo and DTX off; the SDP is the failure
        // message.
        assertTrue(sdp, sdp.contains("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\nb=AS:40\r\na=mid:0"))
        assertTrue(sdp, sdp.contains("a=fmtp:111 minptime=10;useinbandfec=1;maxaveragebitrate=32000;stereo=0;usedtx=0\r\n"))
    }
}
