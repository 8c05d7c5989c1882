/*
 * Exercises the saved-files page through MainActivity. The saved helper writes a zero-filled WAV
 * of a given length into the save folder, sets its modification time and registers its duration
 * with the shadow media player, so rows, playback timers and ordering can be checked without real
 * audio. Rows are read through the adapter using numeric view ids. The tests cover listing newest
 * first, the name and date taken from the file name, the length meter while playing, sharing
 * through a content URI with the app's provider authority, deleting, and a file that won't play.
 */
package com.valdelia.voicechanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The saved files page and the rules it rests on: order, names, lengths. */
public class FilesTest extends AppRun {
    /**
     * The size is 44 header bytes plus 88 bytes per ms at 44100 Hz 16-bit mono, so 500 ms gives
     * 44044 bytes. The player's length comes only from the media info registered here.
     */
    private static File saved(String name, int ms, long modified) throws Exception {
        File file = new File(MainActivity.mRootPath + MainActivity.fileDirectory + name);
        Files.write(file.toPath(), new byte[44 + ms * 88]);
        file.setLastModified(modified);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
        return file;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void filesPageListsPlaysSharesAndDeletes() throws Exception {
        start();
        saved("Echo_2026_12_5_9_5_7.wav", 1000, 1_600_000_000_000L);
        // This file has the later modification time, so it becomes row 0.
        File newest = saved("Robot_2026_1_15_14_30_2.wav", 500, 1_700_000_000_000L);
        press(app.recordMainText);
        pass(150);
        assertTrue(app.fileView.isShown());
        assertEquals(2, app.fileView.getAdapter().getCount());
        View row = row(app.fileView, 0);
        // The name shown is the part before the first underscore.
        assertEquals("Robot", text(row, 204));
        // The date and time come from the name's year, month, day, hour and minute fields, shown
        // as H:MM D/M/YYYY.
        assertEquals("14:30 15/1/2026", text(row, 205));
        assertEquals("00:00:500", text(row, 206));

        ImageView play = row.findViewById(209);
        press(play);
        assertEquals("pause", play.getTag());
        assertTrue(MainActivity.mPlayer.isPlaying());
        pass(250);
        // The meter counts down while the file plays. Here it has moved from 500 to 300 ms after
        // 250 ms of passing time.
        assertEquals("00:00:300", text(row, 206));
        press(play);
        assertEquals("play", play.getTag());
        assertFalse(MainActivity.mPlayer.isPlaying());
        // Pausing puts the full length back on the meter.
        assertEquals("00:00:500", text(row, 206));
        press(play);
        // Playing past the 500 ms end returns the button to play and the meter to the full length.
        pass(600);
        assertEquals("play", play.getTag());
        assertEquals("00:00:500", text(row, 206));

        press(row.findViewById(207));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.valdelia.voicechanger.provider", stream.getAuthority());
        // The shared stream's path ends in the file's own name.
        assertTrue(stream.getPath().endsWith("/" + newest.getName()));

        // Deleting removes the file from disk and its row from the list.
        press(row.findViewById(208));
        assertFalse(newest.exists());
        assertEquals(1, app.fileView.getAdapter().getCount());

        // Back while a file plays, then the page again: the first file's timer stops no later one.
        press(row(app.fileView, 0).findViewById(209));
        pass(100);
        app.onBackPressed();
        press(app.recordMainText);
        pass(150);
        press(row(app.fileView, 0).findViewById(209));
        // The remaining file is 1000 ms long, so it must still be playing after 800 ms unless a
        // leftover timer stopped it.
        pass(800);
        assertTrue(MainActivity.mPlayer.isPlaying());
    }

    @Test
    public void lengthsAndNamesReadAsTheRowsShowThem() {
        start();
        // The adapter is built directly over two names: one with no date fields and one whose
        // effect name contains a space.
        FileArrayAdapter files = new FileArrayAdapter(app, new String[] { "Giant.wav", "Low Battery_2026_3_9_21_7_45.wav" });
        TimeZone zone = TimeZone.getDefault();
        // A half-hour zone offset shows whether CalculateText formats the length without applying
        // the default zone. 83045 ms is 1 min 23 s 45 ms.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            assertEquals("01:23:045", files.CalculateText(83045));
            assertEquals("00:07:050", files.CalculateText(7050));
        } finally {
            TimeZone.setDefault(zone);
        }
        View plain = files.getView(0, null, app.fileView);
        assertEquals("Giant", text(plain, 204));
        // A name with no underscore gets an empty date.
        assertEquals("", text(plain, 205));
        View battery = files.getView(1, null, app.fileView);
        assertEquals("Low Battery", text(battery, 204));
        // The minute gets a leading zero, while the day and month do not.
        assertEquals("21:07 9/3/2026", text(battery, 205));
    }

    @Test
    public void aFileThatCannotPlayPutsItsRowBack() throws Exception {
        start();
        // Ten bytes with no registered media info give the player a file it can't start.
        Files.write(new File(MainActivity.mRootPath + MainActivity.fileDirectory + "Echo_2026_12_5_9_5_7.wav").toPath(), new byte[10]);
        app.openFileView();
        View row = row(app.fileView, 0);
        ImageView play = row.findViewById(209);
        String meter = text(row, 206);
        press(play);
        pass(300);
        // After the failure the button is back to play and the meter is unchanged.
        assertEquals("play", play.getTag());
        assertEquals(meter, text(row, 206));
    }

    @Test
    public void savedFilesComeNewestFirstWithoutFolders() throws Exception {
        start();
        File a = saved("a.wav", 10, 1_500_000_000_000L);
        saved("b.wav", 10, 1_400_000_000_000L);
        saved("c.wav", 10, 1_600_000_000_000L);
        // A folder in the save directory must not be listed.
        new File(a.getParentFile(), "folder").mkdir();
        // Order follows modification time, newest first, and not name order.
        assertArrayEquals(new String[] { "c.wav", "a.wav", "b.wav" }, app.readSavedFiles());
        for (File file : a.getParentFile().listFiles()) {
            file.delete();
        }
        // With the save folder itself gone, readSavedFiles returns an empty array instead of
        // failing.
        a.getParentFile().delete();
        assertEquals(0, app.readSavedFiles().length);
    }
}
