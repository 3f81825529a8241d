/*
 * Stand-in for the WebRTC library (its served AAR ships only Android native libraries, which
 * cannot load here): one statistics entry.
 */
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final String type;
    private final Map<String, Object> members;

    RTCStats(String type, Map<String, Object> members) { this.type = type; this.members = members; }

    public String getType() { return type; }
    public Map<String, Object> getMembers() { return members; }
}
