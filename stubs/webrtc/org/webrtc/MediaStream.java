/*
 * Stand-in for the WebRTC library (its served AAR ships only Android native libraries, which
 * cannot load here): the media stream type named by PeerConnection.Observer.
 */
package org.webrtc;

public class MediaStream {}
