/*
 * Records microphone audio into a WAV file and must be driven in order: setOutputFile, prepare,
 * start, stop, and release once finished. The single AudioRecord made in the constructor serves
 * every recording of an instance until release. dataSize is written only by the reader thread
 * while recording, and stop reads it only after joining that thread, so the final header matches
 * the bytes on disk.
 */
package com.valdelia.voicechanger;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone (44100 Hz, mono, 16-bit PCM) into a RIFF/WAVE file. Only the uncompressed
 * kind is made. prepare writes the header, start reads on a thread of its own until stop, which
 * writes the header's sizes.
 */
public class ExtAudioRecorder {
    private static final int RATE = 44100;

    /** Bytes a read: 20 ms. */
    private static final int READ_SIZE = RATE / 50 * 2;

    private final AudioRecord audioRecord;
    private String path;
    private RandomAccessFile file;
    private Thread reader;
    private volatile boolean recording;
    private int dataSize;

    /**
     * Every call makes a new recorder that writes uncompressed PCM.
     */
    public static ExtAudioRecorder getInstanse(boolean recordingCompressed) {
        return new ExtAudioRecorder();
    }

    private ExtAudioRecorder() {
        // The buffer holds at least four reads of 1764 bytes (7056 bytes), or the device minimum
        // if that is larger, so several reads can queue while the file write runs.
        int bufferSize = Math.max(4 * READ_SIZE, AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT));
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    }

    public void setOutputFile(String path) {
        this.path = path;
    }

    /**
     * setOutputFile must come first. If opening fails, file stays null and start then does
     * nothing.
     */
    public void prepare() {
        try {
            file = new RandomAccessFile(path, "rw");
            // A new recording replaces the old file.
            file.setLength(0);
            dataSize = 0;
            writeHeader();
        } catch (IOException e) {
            Log.e("ExtAudioRecorder", "prepare " + path, e);
            file = null;
        }
    }

    public void start() {
        if (file == null) {
            return;
        }
        // Set before the thread starts, so its loop condition is already true on entry.
        recording = true;
        audioRecord.startRecording();
        reader = new Thread(new Runnable() {
            public void run() {
                byte[] buffer = new byte[READ_SIZE];
                try {
                    while (recording) {
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            file.write(buffer, 0, read);
                            // The running count of PCM bytes, read later by writeHeader for both
                            // size fields.
                            dataSize += read;
                        }
                    }
                } catch (IOException e) {
                    Log.e("ExtAudioRecorder", "write " + path, e);
                }
            }
        }, "ExtAudioRecorder");
        reader.start();
    }

    /** Ends the reading and writes the header's sizes; nothing when not recording. */
    public void stop() {
        if (!recording) {
            return;
        }
        recording = false;
        try {
            // Waiting for the reader ensures its last write and dataSize update are finished
            // before the header is rewritten over position 0.
            reader.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        try {
            writeHeader();
            file.close();
        } catch (IOException e) {
            Log.e("ExtAudioRecorder", "close " + path, e);
        }
        file = null;
    }

    public void release() {
        audioRecord.release();
    }

    private void writeHeader() throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, which is 36 more header bytes plus the data.
        // For example, 1764 data bytes give 1800.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        // Byte rate is 88200 (44100 samples of 2 bytes), block align is 2, and there are 16 bits
        // per sample.
        header.putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(dataSize);
        file.seek(0);
        file.write(header.array());
        // Returns to the end of the data, so after prepare the first append lands at offset 44
        // right after the header.
        file.seek(44 + dataSize);
    }
}
