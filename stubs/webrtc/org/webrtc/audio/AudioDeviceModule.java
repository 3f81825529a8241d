/*
 * Stand-in for the WebRTC library (its served AAR ships only Android native libraries, which
 * cannot load here): the audio device module type taken by the factory.
 */
package org.webrtc.audio;

public interface AudioDeviceModule {}
