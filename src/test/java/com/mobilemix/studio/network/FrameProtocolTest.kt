/*
 * Round-trips talkback and signal frames through FrameProtocol's byte form and checks that
 * truncated or padded bytes decode to null.
 */
package com.mobilemix.studio.network

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FrameProtocolTest {
    @Test fun talkbackAndSignalFramesSurviveTheWire() {
        val pcm = byteArrayOf(1, -2, 3, -4)
        val voice = FrameProtocol.fromBytes(FrameProtocol.toBytes(FrameProtocol.talkbackFrame(pcm, 123456789L)))!!
        assertEquals(5, voice.type)
        assertEquals(123456789L, voice.pts)
        assertArrayEquals(pcm, voice.data)
        // The é shows that signal text is carried as UTF-8 bytes, not one byte per char.
        val signal = FrameProtocol.fromBytes(FrameProtocol.toBytes(FrameProtocol.signalFrame("{\"t\":\"é\"}")))!!
        assertEquals(7, signal.type)
        assertEquals("{\"t\":\"é\"}", String(signal.data, Charsets.UTF_8))
    }

    @Test fun malformedBytesGiveNoFrame() {
        val bytes = FrameProtocol.toBytes(FrameProtocol.talkbackFrame(ByteArray(10), 1))
        assertNull(FrameProtocol.fromBytes(bytes.copyOf(5)))
        assertNull(FrameProtocol.fromBytes(bytes.copyOf(bytes.size - 1)))
        // A single extra byte is refused too, so the length must match exactly.
        assertNull(FrameProtocol.fromBytes(bytes + 0))
    }
}
