/*
 * Stand-in for the WebRTC library (its served AAR ships only Android native libraries, which
 * cannot load here): an audio track that keeps its playback volume.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1.0;

    AudioTrack(String id) { super(id, "audio"); }

    public void setVolume(double volume) { this.volume = volume; }
    public double volume() { return volume; }
}
