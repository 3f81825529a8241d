/*
 * Stand-in for the WebRTC library (its served AAR ships only Android native libraries, which
 * cannot load here): the data channel type named by PeerConnection.Observer.
 */
package org.webrtc;

public class DataChannel {}
