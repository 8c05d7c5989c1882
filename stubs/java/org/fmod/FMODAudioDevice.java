// Stand-in for FMOD's Android audio device (org.fmod.FMODAudioDevice), which cannot be had here:
// an AudioTrack (44100 Hz, mono, 16-bit PCM) that the native engine "example" hands what it plays.
package org.fmod;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class FMODAudioDevice {
    private static AudioTrack track;

    private FMODAudioDevice() { }

    public static synchronized void init(Context context) {
        close();
        int size = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 8820), AudioTrack.MODE_STREAM);
        track.play();
    }

    /** Called by the engine's loop thread with each rendered block, handed on as little-endian PCM. */
    public static synchronized void write(short[] data, int length) {
        if (track != null) {
            byte[] pcm = new byte[length * 2];
            ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(data, 0, length);
            track.write(pcm, 0, pcm.length);
        }
    }

    public static synchronized void close() {
        if (track != null) {
            track.release();
            track = null;
        }
    }
}
