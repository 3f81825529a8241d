/*
 * Stand-in for the WebRTC library (its served AAR ships only Android native libraries, which
 * cannot load here): the local audio source.
 */
package org.webrtc;

public class AudioSource {
    public void dispose() {}
}
