/*
 * Builds every row of a list of recorded sound file names by hand, with a title, a date, a length
 * meter and play, delete and share icons, and drives playback through the shared
 * MainActivity.mPlayer. The adapter's fields track a single active row. Pressing play records that
 * row's icon, position and meter, starts the player, posts r2 to count the meter down every
 * meterStep milliseconds, and posts r to reset the row once the file's length has passed. Pausing,
 * playing another row or deleting a file removes both callbacks and stops the shared player; a
 * delete also asks MainActivity to reopen its file view.
 */
package com.valdelia.voicechanger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

public class FileArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final String[] values;
	/**
	 * Number of row backgrounds cycled by position; the switch in getView handles cases 0 to 4.
	 */
	private int colorCount = 5;
	/**
	 * Runs r, r2 and r4 on the thread that created the adapter; the pause, row-switch and delete
	 * paths remove r and r2 from it.
	 */
	Handler handler = new Handler();
	/**
	 * Play icon of the row now playing, or null when none is; r, the pause path and row switching
	 * all read it.
	 */
	ImageView activeView = null;
	TextView activeMeterView = null;
	/**
	 * Meter text saved when playback started, put back when that row stops.
	 */
	String activeMeter;
	/**
	 * Position of the active row, -1 when none; lets a second play tap on the same row skip
	 * resetting a previous row.
	 */
	int activePos = -1;
	/**
	 * Set by each getView call; 0 when the file's length can't be read.
	 */
	int duration = 0;
	/**
	 * Milliseconds between meter updates, and the amount each r2 run subtracts from the meter.
	 */
	int meterStep = 100;

	public FileArrayAdapter(Context context, String[] values) {
		super(context, R.layout.filerowlayout, values);
		this.context = context;
		this.values = values;

	}

	/**
	 * Formats a millisecond count as "mm:ss:mmm" from Calendar fields, e.g. 83045 -> "01:23:045".
	 * Hours are dropped, so only lengths under an hour read as given. Read in UTC, so no time zone
	 * offset shifts the minutes.
	 */
	public String CalculateText(int time) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(time);
		String m = "" + c.get(Calendar.MINUTE);
		String s = "" + c.get(Calendar.SECOND);
		String ms = "" + c.get(Calendar.MILLISECOND);
		if (m.length() == 1) m = "0" + m;
		if (s.length() == 1) s = "0" + s;
		// Pads milliseconds to three digits, e.g. 5 becomes "005" and 45 becomes "045".
		if (ms.length() == 1) ms = "00" + ms;
		else if(ms.length() == 2) ms = "0" + ms;
		return m+":"+s+":"+ms;
	}

	// Resets the active row once playback has run its full length
	public final Runnable r = new Runnable() {
		public void run() {
			// Acts only while a row is still active; the player may have completed already. The
			// pause and delete paths remove r themselves.
			if ((MainActivity.mPlayer != null) && activeView != null) {
				activeView.setTag("play");
				activeView.setImageResource(R.drawable.play);
				activeView = null;
				activeMeterView.setText(activeMeter);
				handler.removeCallbacks(r2);
				MainActivity.mPlayer.stop();
				MainActivity.mPlayer.reset();
			}
		}
	};

	// Counts the active row's meter down by one step and reschedules itself
	public final Runnable r2 = new Runnable() {
		public void run() {
			String meter = activeMeterView.getText().toString();

			// Reads the meter's "mm:ss:mmm" text back to milliseconds and subtracts one step, e.g.
			// "01:23:045" is 83045, minus 100 is 82945, shown as "01:22:945".
			String[] parts = meter.split(":");
			int m = Integer.parseInt(parts[0]);
			int s = Integer.parseInt(parts[1]);
			int ms = Integer.parseInt(parts[2]);
			int remaining = ms+s*1000+m*60*1000-meterStep;
			String c = CalculateText(remaining);
			
			activeMeterView.setText(""+c);
			// Keeps looping until r, the pause path, another row's play or a delete removes r2.
			handler.postDelayed(r2, meterStep);
		}
	};

	/**
	 * Asks MainActivity to show its interstitial; posted 200 ms after a share tap.
	 */
	public final Runnable r4 = new Runnable() {
		public void run() {
			((MainActivity) context).displayInterstitial();
		}
	};


	/**
	 * Sends the file through an ACTION_SEND chooser using a content Uri from FileProvider under
	 * the app's provider authority rather than a raw file path.
	 */
	private void shareSound(String filest) {

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("audio/*");
		File file = new File(filest);
		Uri uri = FileProvider.getUriForFile(context, "com.valdelia.voicechanger.provider", file);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share)));

	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
	
		// A fresh row is built on every call and convertView is not reused, which is why the
		// ViewHolder lint check is suppressed.
		RelativeLayout rowView = new RelativeLayout(context);
		rowView.setId(position);
		// All sizes come from an eighth of the screen height, e.g. heightInPixels 1600 gives
		// sectionHeight 200, title text 50 px, date and meter text 33 px, icons 100 px square,
		// margins 20 and 13 px.
		final int sectionHeight = (MainActivity.heightInPixels) / 8;
		final int secondaryHeight = sectionHeight/10;
		final int titleHeight = sectionHeight/4;
		final int cntrlHeight = sectionHeight/6;
		final int imgHeight = sectionHeight/2;
		final int secondarySmall = sectionHeight/15;

		RelativeLayout rlImp = new RelativeLayout(context);
		// Fixed ids let the RelativeLayout rules (ABOVE, BELOW, LEFT_OF) refer to siblings; every
		// row reuses them, but each rule resolves inside its own parent.
		rlImp.setId(203);
		TextView tvTitre = new TextView(context);
		tvTitre.setId(204);
		tvTitre.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleHeight);
		tvTitre.setTextColor(Color.WHITE);
		tvTitre.setTypeface(MainActivity.tf);
		TextView tvDate = new TextView(context);
		tvDate.setId(205);
		tvDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, cntrlHeight);
		tvDate.setTextColor(Color.WHITE);
		tvDate.setTypeface(MainActivity.tf);
		TextView tvMeter = new TextView(context);
		tvMeter.setId(206);
		tvMeter.setTextSize(TypedValue.COMPLEX_UNIT_PX, cntrlHeight);
		tvMeter.setTextColor(Color.WHITE);
		tvMeter.setTypeface(MainActivity.tf);
		ImageView ibShare = new ImageView(context);
		ibShare.setId(207);
		ibShare.setImageResource(R.drawable.share);
		ImageView ibDel = new ImageView(context);
		ibDel.setId(208);
		ibDel.setImageResource(R.drawable.delete);
		ImageView ibPlay = new ImageView(context);
		ibPlay.setId(209);
		ibPlay.setImageResource(R.drawable.play);
		ibPlay.setTag("play");
	
		RelativeLayout.LayoutParams lpImp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,sectionHeight);
		lpImp.setMargins(secondaryHeight, 0, 0, 0);
		lpImp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		RelativeLayout.LayoutParams lpTitre = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpTitre.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpTitre.addRule(RelativeLayout.CENTER_IN_PARENT);

		RelativeLayout.LayoutParams lpDate = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpDate.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpDate.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpDate.addRule(RelativeLayout.ABOVE, tvTitre.getId());

		RelativeLayout.LayoutParams lpMeter = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpMeter.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpMeter.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpMeter.addRule(RelativeLayout.BELOW, tvTitre.getId());

		// Icons line up right to left: share against the parent's right edge, delete left of
		// share, play left of delete.
		RelativeLayout.LayoutParams lpDel = new RelativeLayout.LayoutParams(imgHeight,imgHeight);
		lpDel.setMargins(0, 0, secondarySmall, 0);
		lpDel.addRule(RelativeLayout.CENTER_VERTICAL);
		lpDel.addRule(RelativeLayout.LEFT_OF, ibShare.getId());

		RelativeLayout.LayoutParams lpShare = new RelativeLayout.LayoutParams(imgHeight,imgHeight);
		lpShare.setMargins(0, 0, secondarySmall, 0);
		lpShare.addRule(RelativeLayout.CENTER_VERTICAL);
		lpShare.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		RelativeLayout.LayoutParams lpPlay = new RelativeLayout.LayoutParams(imgHeight,imgHeight);
		lpPlay.setMargins(0, 0, secondarySmall, 0);
		lpPlay.addRule(RelativeLayout.CENTER_VERTICAL);
		lpPlay.addRule(RelativeLayout.LEFT_OF, ibDel.getId());

		rlImp.setLayoutParams(lpImp);
		tvTitre.setLayoutParams(lpTitre);
		tvDate.setLayoutParams(lpDate);
		tvMeter.setLayoutParams(lpMeter);
		ibDel.setLayoutParams(lpDel);
		ibShare.setLayoutParams(lpShare);
		ibPlay.setLayoutParams(lpPlay);
		
		rlImp.addView(tvTitre);
		rlImp.addView(tvDate);
		rlImp.addView(tvMeter);
		rowView.addView(rlImp);
		rowView.addView(ibDel);
		rowView.addView(ibShare);
		rowView.addView(ibPlay);
	
		// Cycles the five backgrounds by position, e.g. position 7 gives 7 % 5 = 2 and gets
		// color3.
		switch(position%colorCount) {
			case 0:
				rowView.setBackgroundResource(R.drawable.color1);
				break;
			case 1:
				rowView.setBackgroundResource(R.drawable.color2);
				break;
			case 2:
				rowView.setBackgroundResource(R.drawable.color3);
				break;
			case 3:
				rowView.setBackgroundResource(R.drawable.color4);
				break;
			case 4:
				rowView.setBackgroundResource(R.drawable.color5);
				break;
			default:
				break;
		}
	
		String filest = MainActivity.mRootPath + MainActivity.fileDirectory + values[position];

		// A throwaway player is prepared synchronously just to read the length, then released. A
		// length that can't be read shows as 0.
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(filest);
			mp.prepare();
			duration = mp.getDuration();
		} catch (Exception e) {
			duration = 0;
		} finally {
			mp.release();
		}

		ibPlay.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP acts; returning true consumes the gesture so the up event is
				// delivered here.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// The tag, not the image, holds the icon's state: "play" means idle, "pause"
					// means this row is playing.
					if (ibPlay.getTag() == "play") {
						MainActivity.savePlayed = true;
						// Another row was playing: restore its icon and meter, stop the shared
						// player and cancel that row's callbacks before this row takes over.
						if (activeView != null && position != activePos) {
							activeView.setTag("play");
							activeView.setImageResource(R.drawable.play);
							activeMeterView.setText(activeMeter);
							if (MainActivity.mPlayer != null && MainActivity.mPlayer.isPlaying()) {
								MainActivity.mPlayer.stop();
								MainActivity.mPlayer.reset();
							}
							handler.removeCallbacks(r);
							handler.removeCallbacks(r2);
						}
		
						ibPlay.setImageResource(R.drawable.pause);
						ibPlay.setTag("pause");
						activeView = ibPlay;
						activePos = position;
						activeMeterView = tvMeter;
						// The meter text at start is saved so that a pause or completion can
						// restore it.
						activeMeter = tvMeter.getText().toString();
						handler.postDelayed(r2, meterStep);
		
						try {
							String filest = MainActivity.mRootPath + MainActivity.fileDirectory + values[position];
		
							MainActivity.mPlayer.setDataSource(filest);
							MainActivity.mPlayer.prepare();
							MainActivity.mPlayer.start();
		
							// r fires after the file's full length to reset the row, while r2 is
							// already counting the meter down.
							handler.postDelayed(r, MainActivity.mPlayer.getDuration());
		
						} catch (Exception e) {
							// Nothing plays: r puts the row back and resets the shared player.
							r.run();
						}
		
					} else {
						// Pause path: cancels both callbacks, restores the icon and meter, and
						// clears the active row.
						handler.removeCallbacks(r);
						handler.removeCallbacks(r2);
						activeView.setTag("play");
						activeView.setImageResource(R.drawable.play);
						activeView = null;
						activePos = -1;
						activeMeterView.setText(activeMeter);
						if (MainActivity.mPlayer != null && MainActivity.mPlayer.isPlaying()) {
							MainActivity.mPlayer.stop();
							MainActivity.mPlayer.reset();
						}
		
					}
				}
				return true;
			}
		});

		ibShare.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					// r4 is queued before the chooser opens, so the interstitial follows 200 ms
					// later.
					handler.postDelayed(r4, 200);

					String filest = MainActivity.mRootPath + MainActivity.fileDirectory + values[position];
					shareSound(filest);

				}
				return true;
			}
		});
		
		ibDel.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					String file = MainActivity.mRootPath + MainActivity.fileDirectory + values[position];

					File fileDelete = new File(file);
					// Only a successful delete stops playback, cancels both callbacks and rebuilds
					// the list through openFileView.
					if (fileDelete.delete()) {
						if ((MainActivity.mPlayer != null) && MainActivity.mPlayer.isPlaying()) {
							MainActivity.mPlayer.stop();
							MainActivity.mPlayer.reset();
						}
						handler.removeCallbacks(r);
						handler.removeCallbacks(r2);
						((MainActivity) context).openFileView();
					}

				}
				return true;
			}
		});

		// The name up to its first dot is split on "_" as title, year, month, day, hour and
		// minute, e.g. "rec_1_2_3_4_5.wav" shows title "rec" and date "04:05 3/2/1"; a name with
		// no "_" shows only the title and leaves date and meter empty.
		String filei = values[position];
		String fileNamei = filei.split("\\.")[0];
		String segi[] = fileNamei.split("_");

		if(segi.length == 1) {
			tvTitre.setText(segi[0]);
		} else {
			String titre = segi[0];
			String yyyy = segi[1];
			String mm = segi[2];
			String dd = segi[3];
			String hh = segi[4];
			String min = segi[5];
			
			if(hh.length() == 1) hh = "0"+hh;
			if(min.length() == 1) min = "0"+min;
			
			String date = hh+":"+min+" "+dd+"/"+mm+"/"+yyyy;
			// The meter starts at the length read above and counts down from there during
			// playback.
			String duree = CalculateText(duration);
			
			tvTitre.setText(titre);
			tvDate.setText(date);
			tvMeter.setText(duree);
		}
		return rowView;
	}

}
