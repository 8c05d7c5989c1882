/*
 * Records through the app, then compares the samples the engine hands to the audio track with the
 * recorded file, effect by effect. The recorded samples form a ramp, each equal to its index
 * divided by 4, so a sample's value shows where it came from. The tests cover the normal,
 * reversed, faster, slower and echo effects, playing and stopping rows, the stepped slowdown of
 * the battery row, saving, unlocking a row and the engine's lifecycle.
 */
package com.valdelia.voicechanger;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Recording, playing and saving the effects, through the engine. */
public class VoiceTest extends AppRun {
    private short[] recording() throws Exception {
        // Reads the WAV at the path the app keeps in MainActivity.mRecordFile.
        return wav(new File(MainActivity.mRecordFile));
    }

    /** What the engine plays of effect e at the given speed, started from the app and left to its end. */
    private short[] play(int e, double speed) throws Exception {
        // Counts the samples already played so that only this playback is returned.
        int from = played().length;
        app.callPlaySound(e);
        // Waits the recording's length in milliseconds (44.1 samples per ms at 44100 Hz) divided
        // by the speed, plus 150 ms; 22050 samples at speed 0.5 give 1000 + 150 ms. The second
        // call with the same effect stops it, as a second press does in the row test.
        pass((long) (recording().length / 44.1 / speed) + 150);
        app.callPlaySound(e);
        short[] all = played();
        return Arrays.copyOfRange(all, from, all.length);
    }

    @Test
    public void micAsksThenRecordsAndHandsTheRecordingOn() throws Exception {
        // With the permission denied, a press only requests RECORD_AUDIO and does not record.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(RECORD_AUDIO);
        start();
        press(app.recordView);
        assertEquals(RECORD_AUDIO, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(app.recording);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        // The grant is replayed under request code 1, after which the same press starts recording.
        app.onRequestPermissionsResult(1, new String[] { RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_GRANTED });

        press(app.recordView);
        assertTrue(app.recording);
        assertNotNull(app.recordView.getAnimation());
        pass(1000);
        press(app.recordView);
        pass(200);
        assertTrue(MainActivity.mRecordFile.endsWith("/valdelia/record.wav"));
        short[] recorded = recording();
        // More than 40000 samples means about 0.9 s or more at 44100 Hz.
        assertTrue(recorded.length > 40000);
        for (int i = 0; i < recorded.length; i++) {
            assertEquals(i / 4, recorded[i]);
        }
        // The app's own timer must come within 60 ms of the 1000 ms recorded.
        assertEquals(1000, MainActivity.recordTime, 60);
        assertTrue(app.listView.isShown());
        assertFalse(app.recordView.isShown());
    }

    @Test
    public void aRowPlaysUntilPressedAgainAnotherRowOrItsTime() throws Exception {
        start();
        record(600);
        // View 205 of a row is its play button; its tag reads "pause" while the row plays and
        // "play" when stopped.
        ImageView normal = row(app.listView, 0).findViewById(205);
        ImageView echo = row(app.listView, 2).findViewById(205);
        press(normal);
        assertEquals("pause", normal.getTag());
        pass(200);
        press(normal);
        assertEquals("play", normal.getTag());
        pass(50);
        // After 50 ms for the last block to arrive, no further samples may come while stopped.
        int stopped = played().length;
        pass(200);
        assertEquals(stopped, played().length);

        press(normal);
        // Pressing another row stops the first one and starts the new one.
        press(echo);
        assertEquals("play", normal.getTag());
        assertEquals("pause", echo.getTag());
        pass(MainActivity.recordTime + 100);
        assertEquals("play", echo.getTag());
        // The row's time is recordTime by the app's clock, which the real recording may outlast.
        assertTrue(played().length > stopped + Math.min(recording().length, MainActivity.recordTime * 44.1) * 0.9);
    }

    @Test
    public void effectsChangeSpeedOrderAndEcho() throws Exception {
        start();
        record(500);
        short[] in = recording();
        int n = in.length;
        // Effect 0 gives back the recording sample for sample.
        assertArrayEquals(in, play(0, 1));

        // Effect 6 gives the same length, reversed.
        short[] reversed = play(6, 1);
        assertEquals(n, reversed.length);
        for (int i = 0; i < n; i++) {
            assertEquals(in[n - 1 - i], reversed[i]);
        }

        // At 5/3 speed the length is n × 3 / 5, within 2: 22050 samples give 13230, still ending
        // on the last input sample.
        short[] chipmunk = play(4, 5 / 3.0);
        assertEquals(n * 3 / 5.0, chipmunk.length, 2);
        assertEquals(in[n - 1], chipmunk[chipmunk.length - 1], 2);

        // At half speed output index k takes input k / 2, so slow[n / 2] matches in[n / 4] and the
        // length doubles.
        short[] slow = play(1, 0.5);
        assertEquals(n * 2.0, slow.length, 2);
        assertEquals(in[n / 4], slow[n / 2], 1);

        short[] echo = play(2, 1);
        // 44100 / 4 = 11025 samples, a quarter second; before it the echo output equals the input.
        int delay = 44100 / 4;
        assertEquals(in[delay - 1], echo[delay - 1]);
        // After the delay each output sample is the input plus half of the output one delay
        // earlier.
        assertEquals(in[delay + 100] + echo[100] / 2.0, echo[delay + 100], 1);

        // A shorter second recording replaces the first fully: effect 0 plays it back exactly,
        // with nothing left of the longer one.
        app.openRecordView();
        record(300);
        assertTrue(recording().length < n);
        assertArrayEquals(recording(), play(0, 1));
    }

    @Test
    public void lowBatterySlowsInEightStepsPlayingAndSaving() throws Exception {
        start();
        record(800);
        int n = recording().length;
        ImageView battery = row(app.listView, 23).findViewById(205);
        press(battery);
        pass((long) app.timeBattery + 200);
        assertEquals("play", battery.getTag());
        short[] out = played();
        // Each eighth of the recording at 1.0, 0.9, ... 0.3 of the speed.
        assertEquals(n / 8.0 * (1 + 10 / 9.0 + 10 / 8.0 + 10 / 7.0 + 10 / 6.0 + 2 + 2.5 + 10 / 3.0), out.length, n / 10.0);
        // The input ramp rises 0.25 per sample, so the first eighth at full speed keeps that slope
        // and the last eighth at 0.3 speed gives 0.25 × 0.3 = 0.075.
        assertEquals(0.25, (out[800] - out[0]) / 800.0, 0.01);
        assertEquals(0.075, (out[out.length - 1] - out[out.length - 801]) / 800.0, 0.01);

        // View 204 saves the row; the saved file has the played length within a tenth of the
        // recording.
        press(row(app.listView, 23).findViewById(204));
        pass((long) app.timeBattery + 200);
        File[] saved = new File(MainActivity.mRootPath + MainActivity.fileDirectory).listFiles();
        assertEquals(1, saved.length);
        assertEquals(out.length, wav(saved[0]).length, n / 10.0);
    }

    @Test
    public void aLockedRowUnlocksByARewardedVideo() {
        start();
        app.openListView();
        View locked = row(app.listView, 1);
        // Row 1 starts locked: it shows the video icon and its save button is invisible.
        assertEquals(R.drawable.video, shadowOf(((ImageView) locked.findViewById(205)).getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, locked.findViewById(204).getVisibility());
        // The rewarded video completes at once, clearing the row's stored lock to 0 and bringing
        // back the play icon and save button.
        press(locked.findViewById(205));
        assertEquals(0, app.getEffectRewarded(1));
        View unlocked = row(app.listView, 1);
        assertEquals(R.drawable.play, shadowOf(((ImageView) unlocked.findViewById(205)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, unlocked.findViewById(204).getVisibility());
    }

    @Test
    public void savingAnEffectWritesItsFileThenShowsTheFiles() throws Exception {
        start();
        record(500);
        short[] in = recording();
        press(row(app.listView, 1).findViewById(204));
        // A SaveSoundDialog stays on screen while saving and is dismissed once recordTime × 2 +
        // 200 ms have passed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof SaveSoundDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        pass(MainActivity.recordTime * 2 + 200);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(app.fileView.isShown());

        File[] saved = new File(MainActivity.mRootPath + MainActivity.fileDirectory).listFiles();
        assertEquals(1, saved.length);
        // The name is "Slow", six groups of an underscore and digits, then ".wav".
        assertTrue(saved[0].getName(), saved[0].getName().matches("Slow(_\\d+){6}\\.wav"));
        short[] slow = wav(saved[0]);
        // The save runs recordTime * 2 by the app's clock, which the slowed real recording may outlast.
        assertTrue(slow.length <= in.length * 2 + 2);
        assertEquals(Math.min(in.length, MainActivity.recordTime * 44.1) * 2, slow.length, in.length / 10.0);
        // Halved speed puts input index i at output 2i, so slow[in.length] holds in[in.length /
        // 2].
        assertEquals(in[in.length / 2], slow[in.length], 1);
        // From the files page reached by saving, back returns to the list.
        app.onBackPressed();
        assertTrue(app.listView.isShown());
    }

    @Test
    public void theEngineFollowsStopStartAndDestroy() throws Exception {
        start();
        record(1500);
        app.callPlaySound(0);
        pass(100);
        // While the activity is paused and stopped the engine writes no more samples; after start
        // and resume it writes again.
        controller.pause().stop();
        pass(50);
        int paused = played().length;
        pass(200);
        assertEquals(paused, played().length);
        controller.start().resume();
        pass(200);
        assertTrue(played().length > paused);
        controller.pause().stop().destroy();
        // Destroying the activity must end the engine's thread named "FMOD".
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("FMOD")));
    }
}
