package com.valdelia.voicechanger;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.android.vending.billing.BillingService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Runs the app as a person would: MainActivity with the stand-ins, a microphone that says a ramp
 * (sample n is n/4) at real-time pace, and what the engine hands the AudioTrack collected.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };
    private AudioRecord mic;
    private long micStart, micGiven;
    ActivityController<MainActivity> controller;
    MainActivity app;

    @Before
    public void setUpApp() {
        MainActivity.saving = false;
        MainActivity.released = false;
        BillingService.setReachable(true);
        BillingService.setBought(BillingManager.ITEM_REMOVE_ADS, false);
        ShadowAudioTrack.addAudioDataListener(listener);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                return speak(record, data, offset, size);
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDownApp() {
        leave();
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    /** Ends the app's activity as leaving it does, which ends the engine's loop. */
    void leave() {
        if (controller != null && !app.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Real time, beside the main looper's clock that the app's timers follow. */
    static long realMillis() {
        return Instant.now().toEpochMilli();
    }

    /** The ramp, given no faster than real time. */
    private synchronized int speak(AudioRecord record, byte[] data, int offset, int size) {
        if (record != mic) {
            mic = record;
            micStart = realMillis();
            micGiven = 0;
        }
        while ((realMillis() - micStart) * 441 / 10 < micGiven + size / 2) {
            try {
                wait(5);
            } catch (InterruptedException e) {
                return 0;
            }
        }
        for (int i = 0; i < size / 2; i++, micGiven++) {
            data[offset + 2 * i] = (byte) (micGiven / 4);
            data[offset + 2 * i + 1] = (byte) (micGiven / 4 >> 8);
        }
        return size;
    }

    MainActivity start() {
        leave();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        return app;
    }

    /**
     * Lets ms pass both in real time (engine, recorder) and on the main looper (the app's timers),
     * keeping the two together; the looper's clock may also jump ahead by itself (the mic's blink).
     */
    static void pass(long ms) throws InterruptedException {
        long real = realMillis(), fake = SystemClock.uptimeMillis();
        for (long r = 0, f = 0; r < ms || f < ms; r = realMillis() - real, f = SystemClock.uptimeMillis() - fake) {
            if (f < Math.min(r, ms)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(r, ms) - f));
            } else {
                Thread.sleep(5);
            }
        }
    }

    static void press(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Two presses of the mic, ms apart; the effect list opens once the interstitial has shown. */
    void record(long ms) throws InterruptedException {
        press(app.recordView);
        pass(ms);
        press(app.recordView);
        pass(200);
    }

    /** A row of a page's list, made by its adapter as the list makes it. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    short[] played() {
        synchronized (played) {
            return samples(played.toByteArray(), 0);
        }
    }

    static short[] samples(byte[] pcm, int from) {
        short[] out = new short[(pcm.length - from) / 2];
        ByteBuffer.wrap(pcm, from, out.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
        return out;
    }

    /** The samples of a WAV file, after checking that its header's sizes are right. */
    static short[] wav(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (header.getInt(4) != bytes.length - 8 || header.getInt(40) != bytes.length - 44
                || header.getShort(22) != 1 || header.getInt(24) != 44100 || header.getShort(34) != 16) {
            throw new AssertionError("bad WAV header in " + file);
        }
        return samples(bytes, 44);
    }
}
