/*
 * Builds each row of the effects list in code: a name label, a save icon and a play/pause icon
 * over a background that cycles through five drawables. Rows share one playback state held by the
 * adapter (activeView, activePos and the runnable r posted on handler), so one row at a time shows
 * pause, and r reverts that row once its duration passes. Each row's duration comes from
 * MainActivity.recordTime scaled by position. A tap on the action icon either toggles playback
 * through callPlaySound or, for a locked effect, asks the host to show a rewarded video. A tap on
 * save opens the host's save dialog and schedules the host's own runnable. The context is cast to
 * MainActivity everywhere, so it must be one.
 */
package com.valdelia.voicechanger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SimpleArrayAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final String[] values;
	/**
	 * Matches the five background drawables; the row colour index is position % 5.
	 */
	private int colorCount = 5;
	
	
	public SimpleArrayAdapter(Context context, String[] values) {
		super(context, R.layout.rowlayout, values);
		this.context = context;
		this.values = values;
	}

	
	Handler handler = new Handler();
	
	/**
	 * Icon and position of the row currently showing pause; null and -1 when no row is playing.
	 */
	ImageView activeView = null;
	int activePos = -1;
	
	/**
	 * Posted with the active row's duration. If the host is released or no row is active it does
	 * nothing. Otherwise it resets that icon to play, calls callPlaySound with activePos and
	 * clears activeView, leaving activePos as it was.
	 */
	public final Runnable r = new Runnable() {
		
		@Override
		public void run() {
			if (MainActivity.released) return;
			if (activeView == null) return;
				
			activeView.setTag("play");
			activeView.setImageResource(R.drawable.play);
			((MainActivity)context).callPlaySound(activePos);
			activeView = null;
		}
	}; 
	
	/**
	 * convertView is ignored and a new row is built on every call, which is why the ViewHolder
	 * lint warning is suppressed.
	 */
	@SuppressLint("ViewHolder") 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		RelativeLayout rowView = new RelativeLayout(context);
		
		rowView.setId(position);

		// Sizes scale from one eighth of the screen height. For heightInPixels 1920: rowHeight
		// 240, padding 24, textSize 240*8/30 = 64 px, imgSize 120, imgPadding 16.
		int rowHeight = MainActivity.heightInPixels/8;
		int padding = rowHeight/10;
		int textSize = (rowHeight*8)/30;
		int imgSize = rowHeight/2;
		int imgPadding = rowHeight/15;

		RelativeLayout lblLabel = new RelativeLayout(context);
		// The fixed ids 202–205 repeat in every row; they only need to be distinct inside one row,
		// where the LEFT_OF rule refers to 204.
		lblLabel.setId(202);
		TextView nameLabel = new TextView(context);
		nameLabel.setId(203);
		
		
		nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		nameLabel.setTextColor(Color.WHITE);
		nameLabel.setTypeface(MainActivity.tf);

		nameLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		
		ImageView saveIcon = new ImageView(context);
		saveIcon.setId(204);
		saveIcon.setImageResource(R.drawable.save);

		// A value of 0 from getEffectRewarded shows the save icon; any other value hides it with
		// INVISIBLE, which still keeps its space, so the action icon stays in the same place.
		if(((MainActivity)context).getEffectRewarded(position) == 0){
			saveIcon.setVisibility(View.VISIBLE);
		} else {
			saveIcon.setVisibility(View.INVISIBLE);
		}

		
		ImageView actionIcon = new ImageView(context);
		actionIcon.setId(205);
		// A bought app shows play on every row; otherwise rows whose value is not 0 show the video
		// icon. The tag starts as "play" either way.
		if(((MainActivity)context).isBuy  || ((MainActivity)context).getEffectRewarded(position) == 0){
			actionIcon.setImageResource(R.drawable.play);
		} else {
			actionIcon.setImageResource(R.drawable.video);
		}
		actionIcon.setTag("play");
		
		RelativeLayout.LayoutParams lpLabel = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, rowHeight);
		lpLabel.setMargins(padding, 0, 0,0);
		lpLabel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	
		RelativeLayout.LayoutParams lpName = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpName.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpName.addRule(RelativeLayout.CENTER_VERTICAL);
		
		RelativeLayout.LayoutParams lpSave = new RelativeLayout.LayoutParams(imgSize, imgSize);
		lpSave.setMargins(imgPadding, 0, imgPadding, 0);
		lpSave.addRule(RelativeLayout.CENTER_VERTICAL);
		lpSave.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		RelativeLayout.LayoutParams lpAction = new RelativeLayout.LayoutParams(imgSize, imgSize);
		lpAction.addRule(RelativeLayout.CENTER_VERTICAL);
		lpAction.addRule(RelativeLayout.LEFT_OF, saveIcon.getId());
		
		lblLabel.setLayoutParams(lpLabel);
		nameLabel.setLayoutParams(lpName);
		saveIcon.setLayoutParams(lpSave);
		actionIcon.setLayoutParams(lpAction);
		
		lblLabel.addView(nameLabel);
	
		rowView.addView(lblLabel);

		rowView.addView(saveIcon);
		rowView.addView(actionIcon);
		  
		int colorIndex = position % colorCount;
		if (colorIndex == 0) {
			rowView.setBackgroundResource(R.drawable.color1);
		} else if (colorIndex == 1) {
			rowView.setBackgroundResource(R.drawable.color2);
		} else if (colorIndex == 2) {
			rowView.setBackgroundResource(R.drawable.color3);
		} else if (colorIndex == 3) {
			rowView.setBackgroundResource(R.drawable.color4);
		} else if (colorIndex == 4) {
			rowView.setBackgroundResource(R.drawable.color5);
		}
		
		final String label = values[position];
		
		// how long the effect plays, used to reset the play icon and finish saving
		long timeWait = 0;
		
		// Playback length per row, in the units of recordTime. With recordTime 9000: row 4 gives
		// 5400, row 8 gives 10000, row 12 gives 4500, row 15 gives 5000 and row 17 gives 13500.
		// Row 2 adds 3 instead of scaling, row 23 uses the host's timeBattery, and any position
		// past 23 stays 0, so r fires at once.
		if (position == 0) {
			timeWait = MainActivity.recordTime;
		} else if (position == 1) {
			timeWait = MainActivity.recordTime*2;
		} else if (position == 2) {
			timeWait = MainActivity.recordTime+3;
		} else if (position == 3) {
			timeWait = MainActivity.recordTime*2;
		} else if (position == 4) {
			timeWait = 3 * MainActivity.recordTime / 5;
		} else if (position == 5) {
			timeWait = MainActivity.recordTime;
		} else if (position == 6) {
			timeWait = MainActivity.recordTime;
		} else if (position == 7) {
			timeWait = MainActivity.recordTime;
		} else if (position == 8) {
			timeWait = 10 * MainActivity.recordTime  / 9 ;
		} else if (position == 9) {
			timeWait = MainActivity.recordTime;
		} else if (position == 10) {
			timeWait = MainActivity.recordTime;
		} else if (position == 11) {
			timeWait = MainActivity.recordTime;
		} else if (position == 12 ) {
			timeWait = MainActivity.recordTime/2;
		} else if (position == 13) {
			timeWait = MainActivity.recordTime;
		} else if (position == 14) {
			timeWait = MainActivity.recordTime;
		} else if (position == 15) {
			timeWait = 5 * MainActivity.recordTime  / 9 ;
		} else if (position == 16) {
			timeWait = MainActivity.recordTime;
		} else if (position == 17) {
			timeWait = 3 * MainActivity.recordTime  / 2 ;
		} else if (position == 18) {
			timeWait = MainActivity.recordTime;
		} else if (position == 19) {
			timeWait = MainActivity.recordTime;
		} else if (position == 20) {
			timeWait = MainActivity.recordTime;
		} else if (position == 21) {
			timeWait = MainActivity.recordTime;
		} else if (position == 22) {
			timeWait = MainActivity.recordTime*2;
		} else if (position == 23) {
			timeWait = (long) ((MainActivity)context).timeBattery;
		}
		final long time = timeWait;
		
		saveIcon.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                // Acting only on ACTION_UP; DOWN still returns true, which is needed for the view
                // to receive the rest of the gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                	
                } else if(event.getAction() == MotionEvent.ACTION_UP) { 
                	// The static saving flag makes taps after the first one do nothing until the
                	// flag is cleared again.
                	if (!MainActivity.saving) {
            			MainActivity.saving = true;
            			((MainActivity)context).saveDialog.show();
            			((MainActivity)context).callSaveSound(position+100, label);
            			((MainActivity)context).handler.postDelayed(((MainActivity)context).r, time );
                	}
                }
				return true;
			}
		});

		actionIcon.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                	
                } else if(event.getAction() == MotionEvent.ACTION_UP) {

                	// Locked-effect path: remember the row and ask for a rewarded video. If
                	// showAdmobRewardedVideo returns false, the effect is set to 0 and the list is
                	// redrawn, making the row playable. Both cases return without starting
                	// playback.
                	if(!((MainActivity)context).isBuy  && ((MainActivity)context).getEffectRewarded(position) == 1) {
                		((MainActivity) context).selectedEffectId = position;
                		if (!((MainActivity) context).showAdmobRewardedVideo()) {
                			((MainActivity) context).setEffectRewarded(((MainActivity) context).selectedEffectId, 0);
                			((MainActivity) context).simpleArrayAdapter.notifyDataSetChanged();
                		}
                		return false;
                	}

					// A "play" tag means this row is idle, so the tap starts it; any other tag
					// means it is playing, so the tap stops it.
					if (actionIcon.getTag() == "play") {
						// Another row still playing is reverted first: its icon goes back to play,
						// callPlaySound is called with its position and its pending r is
						// cancelled.
						if (activeView != null) {
							if (position != activePos) {
								activeView.setTag("play");
								activeView.setImageResource(R.drawable.play);
								((MainActivity)context).callPlaySound(activePos);
								handler.removeCallbacks(r);
							}
						}
						actionIcon.setTag("pause");
						actionIcon.setImageResource(R.drawable.pause);
						((MainActivity)context).callPlaySound(position);
						activeView = actionIcon;
						activePos = position;
						// r now waits on this row's duration to revert its icon.
						handler.postDelayed(r, time);						
					} else {
						// The stop path resets the icon, clears the shared state and cancels the
						// pending r so it cannot fire later.
						actionIcon.setTag("play");
						actionIcon.setImageResource(R.drawable.play);
						((MainActivity)context).callPlaySound(position);
						activeView = null;
						activePos = -1;
						handler.removeCallbacks(r);
					}
					Log.i("play", position+"");
                }

				return true;
			}
		});
		
		nameLabel.setText(values[position]);
		return rowView;
	}
}
