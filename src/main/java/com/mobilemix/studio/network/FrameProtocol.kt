/*
 * Binary frames carried by the relay: one type byte, an 8-byte big-endian pts, a 4-byte
 * big-endian data length, then the data. fromBytes returns null for anything that does not have
 * exactly that layout.
 */
package com.mobilemix.studio.network

import java.nio.ByteBuffer

object FrameProtocol {
    private const val HEADER = 1 + 8 + 4
    /** Type 5 : voix (talkback), PCM16 mono 16 kHz. */
    const val TYPE_TALKBACK = 5
    /** Type 7 : signalisation JSON en UTF-8. */
    const val TYPE_SIGNAL = 7

    class Frame(val type: Int, val data: ByteArray, val pts: Long)

    fun toBytes(frame: Frame): ByteArray =
        ByteBuffer.allocate(HEADER + frame.data.size)
            .put(frame.type.toByte()).putLong(frame.pts).putInt(frame.data.size).put(frame.data)
            .array()

    fun fromBytes(bytes: ByteArray): Frame? {
        if (bytes.size < HEADER) return null
        val b = ByteBuffer.wrap(bytes)
        val type = b.get().toInt() and 0xff
        val pts = b.long
        val len = b.int
        if (len != bytes.size - HEADER) return null
        return Frame(type, bytes.copyOfRange(HEADER, bytes.size), pts)
    }

    fun talkbackFrame(pcm: ByteArray, pts: Long) = Frame(TYPE_TALKBACK, pcm, pts)

    fun signalFrame(json: String) = Frame(TYPE_SIGNAL, json.toByteArray(Charsets.UTF_8), 0L)
}
