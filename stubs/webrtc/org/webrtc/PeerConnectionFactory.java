/*
 * Stand-in for the WebRTC library (its served AAR ships only Android native libraries, which
 * cannot load here): the factory of peer connections, tracks and sources. Like the real library,
 * it gives no connection when an ICE server URL is not a stun:, turn: or turns: host[:port].
 */
package org.webrtc;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {

    private static final Pattern ICE_URL = Pattern.compile("(stun|turns?):[A-Za-z0-9.-]+(:\\d{1,5})?");

    public static class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }

        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static void initialize(InitializationOptions options) {}

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private AudioDeviceModule adm;

        public Builder setAudioDeviceModule(AudioDeviceModule adm) { this.adm = adm; return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory((JavaAudioDeviceModule) adm); }
    }

    private final JavaAudioDeviceModule adm;
    private final ExecutorService signalling = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-signalling");
        t.setDaemon(true);
        return t;
    });

    private PeerConnectionFactory(JavaAudioDeviceModule adm) { this.adm = adm; }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        for (PeerConnection.IceServer s : config.iceServers) {
            for (String url : s.urls) if (!ICE_URL.matcher(url).matches()) return null;
        }
        return new PeerConnection(observer, signalling, adm);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
}
