/*
 * Stand-in for the WebRTC library (its served AAR ships only Android native libraries, which
 * cannot load here): the callbacks of SDP creation and setting.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription desc);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
