/*
 * Stand-in for the WebRTC library (its served AAR ships only Android native libraries, which
 * cannot load here): a peer connection that negotiates without a network. Offers and answers
 * carry an SDP made from its state, a local description yields one host candidate on 127.0.0.1,
 * and with both descriptions and a remote candidate the ICE state goes CONNECTED and a remote
 * audio track is announced. Callbacks run on the factory's signalling thread.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnection {

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SdpSemantics { UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum BundlePolicy { MAXBUNDLE }
    public enum RtcpMuxPolicy { REQUIRE }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls; this.username = username; this.password = password;
        }

        public static Builder builder(String url) { return new Builder(Collections.singletonList(url)); }
        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) { this.urls = urls; }

            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public int audioJitterBufferMaxPackets = 50;
        public boolean audioJitterBufferFastAccelerate;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
    }

    private static int nextPort = 50000;

    private final Observer observer;
    private final Executor signalling;
    private final JavaAudioDeviceModule adm;
    private final int port;
    private final List<RtpSender> senders = new ArrayList<>();
    private SessionDescription local;
    private SessionDescription remote;
    private boolean remoteCandidate;
    private IceConnectionState state = IceConnectionState.NEW;

    PeerConnection(Observer observer, Executor signalling, JavaAudioDeviceModule adm) {
        this.observer = observer; this.signalling = signalling; this.adm = adm;
        synchronized (PeerConnection.class) { port = nextPort++; }
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender s = new RtpSender(track);
        senders.add(s);
        return s;
    }

    public List<RtpSender> getSenders() { return senders; }

    /**
     * Unlike the real library, which builds the SDP from its transceivers, ICE credentials and
     * DTLS fingerprint, this gives a fixed Opus section with no ice-ufrag or fingerprint lines.
     */
    private String sdp() {
        return "v=0\r\n"
            + "o=- " + port + " 2 IN IP4 127.0.0.1\r\n"
            + "s=-\r\n"
            + "t=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
            + "c=IN IP4 0.0.0.0\r\n"
            + "a=mid:0\r\n"
            + (senders.isEmpty() ? "a=recvonly\r\n" : "a=sendrecv\r\n")
            + "a=rtpmap:111 opus/48000/2\r\n"
            + "a=fmtp:111 minptime=10;useinbandfec=1\r\n";
    }

    /**
     * The constraints are ignored here, unlike the real library.
     */
    public void createOffer(SdpObserver o, MediaConstraints constraints) {
        signalling.execute(() -> o.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp())));
    }

    public void createAnswer(SdpObserver o, MediaConstraints constraints) {
        signalling.execute(() -> {
            if (remote == null) o.onCreateFailure("no remote offer");
            else o.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
        });
    }

    public void setLocalDescription(SdpObserver o, SessionDescription desc) {
        signalling.execute(() -> {
            if (state == IceConnectionState.CLOSED) { o.onSetFailure("closed"); return; }
            local = desc;
            o.onSetSuccess();
            observer.onIceCandidate(new IceCandidate("0", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
            checkConnected();
        });
    }

    public void setRemoteDescription(SdpObserver o, SessionDescription desc) {
        signalling.execute(() -> {
            if (state == IceConnectionState.CLOSED) { o.onSetFailure("closed"); return; }
            remote = desc;
            o.onSetSuccess();
            checkConnected();
        });
    }

    /**
     * Always returns true and ignores the candidate, whereas the real call returns false when it
     * cannot add it, such as with no remote description yet.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        signalling.execute(() -> { remoteCandidate = true; checkConnected(); });
        return true;
    }

    private void checkConnected() {
        // The real library reports CHECKING first and fires onAddTrack when the remote description
        // is applied; here the state jumps from NEW to CONNECTED with the track.
        if (state != IceConnectionState.NEW || local == null || remote == null || !remoteCandidate) return;
        state = IceConnectionState.CONNECTED;
        observer.onAddTrack(new RtpReceiver(new AudioTrack("remote" + port)), new MediaStream[0]);
        observer.onIceConnectionChange(state);
        if (!senders.isEmpty()) adm.connectionUp(this);
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        signalling.execute(() -> {
            Map<String, Object> members = new HashMap<>();
            members.put("state", state.name());
            members.put("localCandidatePort", port);
            Map<String, RTCStats> stats = new HashMap<>();
            stats.put("T01", new RTCStats("transport", members));
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }

    public void close() {
        signalling.execute(() -> {
            if (state == IceConnectionState.CLOSED) return;
            state = IceConnectionState.CLOSED;
            adm.connectionDown(this);
            observer.onIceConnectionChange(state);
        });
    }

    public void dispose() {}
}
