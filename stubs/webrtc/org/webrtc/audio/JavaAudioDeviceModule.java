/*
 * Stand-in for the WebRTC library (its served AAR ships only Android native libraries, which
 * cannot load here): the audio device module. It keeps its settings and, while a connection with
 * a local track is connected, reads 10 ms blocks at 48 kHz mono from android.media.AudioRecord and
 * hands them to the samples-ready callback.
 */
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps its builder settings and, while at least one connection registered through connectionUp
 * remains, reads 16-bit mono PCM at 48 kHz from AudioRecord on a daemon thread and passes each
 * block to the samples callback.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {

    private static final int RATE = 48000;
    private static final int BLOCK_BYTES = RATE / 100 * 2;

    public static class AudioSamples {
        private final int sampleRate;
        private final int channelCount;
        private final byte[] data;

        AudioSamples(int sampleRate, int channelCount, byte[] data) {
            this.sampleRate = sampleRate; this.channelCount = channelCount; this.data = data;
        }

        public int getSampleRate() { return sampleRate; }
        public int getChannelCount() { return channelCount; }
        public byte[] getData() { return data; }
    }

    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    /**
     * The context is ignored in this stub, whereas the library's builder keeps it for its audio
     * setup.
     */
    public static Builder builder(Context context) { return new Builder(); }

    public static class Builder {
        private boolean hardwareAec;
        private boolean hardwareNs;
        private int audioSource;
        private SamplesReadyCallback callback;

        public Builder setUseHardwareAcousticEchoCanceler(boolean on) { hardwareAec = on; return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean on) { hardwareNs = on; return this; }
        public Builder setAudioSource(int source) { audioSource = source; return this; }
        public Builder setSamplesReadyCallback(SamplesReadyCallback cb) { callback = cb; return this; }
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(this); }
    }

    public final boolean hardwareAec;
    public final boolean hardwareNs;
    public final int audioSource;
    private final SamplesReadyCallback callback;
    private volatile AudioDeviceInfo preferredInput;
    private final Set<Object> connected = new HashSet<>();
    private volatile Thread capture;

    private JavaAudioDeviceModule(Builder b) {
        hardwareAec = b.hardwareAec; hardwareNs = b.hardwareNs; audioSource = b.audioSource; callback = b.callback;
    }

    public void setPreferredInputDevice(AudioDeviceInfo device) { preferredInput = device; }

    /** A connection with a local track went up: capture runs while at least one is up. */
    public synchronized void connectionUp(Object connection) {
        // Recording starts only from this stub-specific registration; the library's module has no
        // such method and starts recording from its native audio engine.
        if (connected.add(connection) && capture == null) {
            capture = new Thread(this::captureLoop, "webrtc-adm-capture");
            capture.setDaemon(true);
            capture.start();
        }
    }

    public synchronized void connectionDown(Object connection) {
        if (connected.remove(connection) && connected.isEmpty()) capture = null;
    }

    private void captureLoop() {
        AudioRecord rec = new AudioRecord(audioSource, RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, BLOCK_BYTES * 4);
        rec.setPreferredDevice(preferredInput);
        rec.startRecording();
        try {
            while (capture == Thread.currentThread()) {
                byte[] block = new byte[BLOCK_BYTES];
                int n = rec.read(block, 0, block.length);
                if (n > 0 && callback != null) {
                    callback.onWebRtcAudioRecordSamplesReady(new AudioSamples(RATE, 1, n == block.length ? block : java.util.Arrays.copyOf(block, n)));
                }
            }
        } finally {
            rec.stop();
            rec.release();
        }
    }
}
