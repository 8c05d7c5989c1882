/*
 * Records the microphone to a WAV file, hands it to native FMOD code for playback or saving
 * through numbered voice effects, and switches one screen between a record page, an effect list
 * and a list of saved files. When a recording stops, the FMOD thread starts (or main runs again),
 * the step delays for the level animation are computed from the recording length, and the effect
 * list opens. callPlaySound and callSaveSound call the native player and saver, and the Runnables
 * r2 and r3 count levels down through the native update calls on the UI Handler. Page changes go
 * through openRecordView, openListView and openFileView. They can also follow an interstitial,
 * whose onAdOpened posts r4 to open the page stored in adReturnPage. Purchase, rating, promo,
 * play-count and per-effect reward values persist in the SharedPreferences groups SCORE, CHOICE
 * and EFFECTS, and lifecycle calls are forwarded to native state setters.
 */
package com.valdelia.voicechanger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.fmod.FMODAudioDevice;

/**
 * Implements Runnable so the activity itself is the body of the FMOD thread, and
 * RewardedVideoAdListener so rewarded-video callbacks arrive here.
 */
public class MainActivity extends Activity implements Runnable, RewardedVideoAdListener
{
	private static final String AD_UNIT_ID = "YOUR_REWARDED_AD_UNIT_ID";
	private static final String APP_ID = "YOUR_ADMOB_APP_ID";

    public static Typeface tf;

    /**
     * Each FMOD library variant is tried with its link error swallowed, so any one present is
     * enough. stlport_shared and example are loaded without a catch, so if either is missing,
     * class initialisation fails and the activity cannot start.
     */
    static
    {
        try
        {
            System.loadLibrary("fmodD");
        }catch (UnsatisfiedLinkError e)
        {

        }

        try
        {
            System.loadLibrary("fmodL");
        }catch (UnsatisfiedLinkError e)
        {

        }

        try
        {
            System.loadLibrary("fmod");
        }catch (UnsatisfiedLinkError e)
        {
        }

        System.loadLibrary("stlport_shared");
        System.loadLibrary("example");
    }

    public double ratio1 = 4.0/3.0;
    public double ratio2 = 3.0/2.0;
    public double ratio3 = 8.0/5.0;
    public double ratio4 = 5.0/3.0;
    public double ratio5 = 16.0/9.0;

    public double screenRatio;

    public static int heightInPixels;
    public static int widthInPixels;

    /**
     * Flipped on each accepted touch-down of the mic; true between starting and stopping the
     * recorder.
     */
    boolean recording = false;
    static String mRootPath;
    /**
     * Appended to mRootPath to form the saved-sounds folder; it starts and ends with a slash, so
     * both joins need no extra separator.
     */
    static String fileDirectory = "/valdelia/voicechanger/";
    static String mRecordFile;
    /**
     * Created in onCreate but started only by the first recording stop; a Thread may be started
     * once, which mainThreadStarted tracks.
     */
    private static Thread mThread;
    boolean mainThreadStarted = false;

    /**
     * Implemented in a loaded native library; main(mRecordFile) is the body of the FMOD thread and
     * is also called directly after later recordings.
     */
    private native void main(String filename);
    private native void playSound(int index);
    private native void releaseSound();
    private native void saveSound(int index, String filename);
    private native String getButtonLabel(int index);
    private native void createSound(String filename);

    private native void releaseSave();
    private native void release();
    private native void buttonUp(int index);

    private native void setStateCreate();
    private native void setStateDestroy();
    private native void setStateStart();
    private native void setStateStop();
    private native void updateFreq(int freq);
    private native void updateFreqSave(int freq);

    TextView pressText, pressText2, pressText3, recordMainText, recordText;
    ImageView recordView, settingsView;
    public ImageView buyView;
    SimpleArrayAdapter simpleArrayAdapter;
    FileArrayAdapter fileAdapter;
    ExtAudioRecorder extAudioRecorder;
    RelativeLayout appsRelative;
    Animation fadeAnimation;
    /**
     * names comes from the voices string array and feeds every adapter built for the effect list.
     */
    String[] names, files;
    Chronometer meter;
    public ListView listView, fileView;
    SaveSoundDialog saveDialog;
	ViewGroup view;
	DisplayMetrics metrics;
	SharedPreferences sharedPref;
	
	/**
	 * Shared player; onBackPressed stops and resets it when leaving the file page, and onDestroy
	 * releases it and sets it to null.
	 */
	public static MediaPlayer mPlayer = null;
	boolean directOpen;
	// save sound
	public static boolean saving = false, savePlayed = false;
	public static int soundType = -1;
	
	/**
	 * Set true by releaseSystem after the native release, and set back to false when a new
	 * recording starts.
	 */
	public static boolean released = false;
	
	// ads
	public Boolean isBuy = false, isProblem = false;
    /**
     * Built in onCreate after the views; onActivityResult, createBuyDialog and onDestroy go
     * through it.
     */
    BillingManager billingManager;

    private RewardedVideoAd rewardedVideoAd;
    private InterstitialAd interstitial;

    AdView adViewHome, adView;
    Dialog endPromoDialog;

    /**
     * Page that r4 opens after an interstitial: 1 is the effect list, 2 is the saved-file list,
     * and any other value opens nothing.
     */
    int adReturnPage = 0;
    /**
     * Milliseconds between the interstitial opening and r4 switching the page.
     */
    int pageDelay = 100;

    /**
     * Number of recording starts, counted in PLAY_COUNT, before the back button offers the rate
     * dialog instead of closing; with 2, the second recording arms it.
     */
    int playRateLimit = 2;
    int sparseInterval = 2;
    int sparse = 1;

    /**
     * Created while the activity is constructed on the main thread, so every Runnable posted to it
     * runs on the UI thread.
     */
    public Handler handler = new Handler();

    /**
     * Stays -1 until set; onRewarded writes under this id, so it must name the effect whose video
     * was shown.
     */
    public int selectedEffectId = -1;

    /**
     * Raises the music stream to three quarters of its maximum when it is lower, and never lowers
     * it.
     */
    public void arrangeSoundLevel()
    {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Integer math: a maximum of 15 gives 45/4 = 11. A current volume of 5 is raised to 11,
        // and a volume of 12 is left alone.
        maxVolume = (maxVolume * 3) / 4;

        if (currentVolume < maxVolume)
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
    }
	
	/**
	 * Billing results go to billingManager first; only results it reports as unhandled reach the
	 * default handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.d("", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	      // Pass on the activity result to the helper for handling
	      if (!billingManager.handleActivityResult(requestCode, resultCode, data)) {
	          // not handled, so handle it ourselves
	          super.onActivityResult(requestCode, resultCode, data);
	      }
	      else {
	          Log.d("", "onActivityResult handled by IABUtil.");
	      }
	}
	
	/**
	 * BUY in SCORE is 0 until setBuyChoise writes 1; onCreate turns any value above 0 into isBuy.
	 */
	public int getBuyChoise(){
		sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
		
		return sharedPref.getInt("BUY", 0);
		
	}
	
	/**
	 * commit writes synchronously; isBuy is not touched here, and onCreate reads the stored flag
	 * on the next launch.
	 */
	public void setBuyChoise(){
		sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("BUY", 1);
		editor.commit();
	}
	
	/**
	 * Index 23 toggles the level animation. The first call starts it at level 9 with the delay
	 * arrayBattery[0] and plays the sound; the next call cancels the pending step and calls
	 * releaseSound instead of playing. Any other index cancels a pending step and plays.
	 * arrayBattery must already be filled by initializeBattery, which runs when a recording stops.
	 */
	public void callPlaySound(int index){
		// check index
        Log.i("callPlaySound", "callPlaySound");
		
		if(index == 23){
			if(activeBattery){
				// cancel battery
				activeBattery = false;
                handler.removeCallbacks(r2);
				releaseSound();
			}else{
				// battery play
				activeBattery = true;
				freq = 9;
                Log.i("freq", "" + freq);
				// 9 - freq maps level 9 to arrayBattery[0]; r2 then moves through indexes 1 to 7
				// as the level falls.
				handler.postDelayed(r2, (long)arrayBattery[9 - freq]);
                Log.i("arrayBattery", "" + arrayBattery[9 - freq]);
				playSound(index);
			}
		}else{
			// stop battery animation
			handler.removeCallbacks(r2);
			playSound(index);
		}
	}
	
	/**
	 * Uses the app's external files folder when storage is mounted and the internal files folder
	 * otherwise; concatenating with an empty string turns the File into its path text.
	 */
	public void initializeDirectory(){
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			mRootPath = ""+getExternalFilesDir(null);
		else
			mRootPath = ""+getFilesDir();
		
		// The raw recording sits in valdelia, one level above fileDirectory, so readSavedFiles
		// never lists it.
		mRecordFile = mRootPath + "/valdelia/record.wav";
	}
	
	/**
	 * Builds the path from the saved-sounds folder, the given name and the local time fields
	 * joined by underscores, without padding. For example, the name robot saved at 9:05:07 ends in
	 * _9_5_7.wav. Time.month counts from 0, hence the +1. Two saves with the same name in the same
	 * second produce the same path.
	 */
	public void callSaveSound(int index, String name){
		Time time = new Time(Time.getCurrentTimezone());
		time.setToNow();

		String w_name = fileDirectory + name + "_" + time.year + "_" + (time.month + 1) + "_" + time.monthDay + "_" + time.hour
                + "_" + time.minute + "_" + time.second + ".wav";
		
		saveSound(index, mRootPath + w_name);
		
		// save battery animation
		if(index == 123){
			freq2 = 9;
			handler.postDelayed(r3, (long)arrayBattery[9 - freq2]);
		}
	}
	
	/**
	 * Returns false only when the folder is missing and mkdirs cannot create it; an existing or
	 * newly made folder gives true.
	 */
	public boolean createDirIfNotExists() {
	    boolean ret = true;

	    File file = new File(mRootPath + fileDirectory);
	    if (!file.exists()) {
	        if (!file.mkdirs()) {
	            ret = false;
	        }
	    }
	    return ret;
	}
	
	/**
	 * Returns the names of plain files in the saved-sounds folder, newest first. A missing folder
	 * makes listFiles return null and yields an empty array, and subfolders are skipped.
	 */
	public String[] readSavedFiles()
	{
		File file = new File(mRootPath + fileDirectory);
		ArrayList<String> retArr = new ArrayList<String>();
		File fList[] = file.listFiles();
		
		// newest first
		if(fList != null && fList.length > 1){
			// Newest first by modification time; files with equal times keep the folder's order.
			Arrays.sort(fList, new Comparator<File>(){
			     public int compare(File f1, File f2){
			         return Long.compare(f2.lastModified(), f1.lastModified());
					}
			   	});
		}
		
		if(fList != null){
			for (File f : fList) {
			    if (f.isFile()) {
			     retArr.add(f.getName());
			    }
			}
		}
		
		return retArr.toArray(new String[retArr.size()]);
	}

    final String adUnitID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    String testDeviceID = "YOUR_TEST_DEVICE_ID";

    /**
     * Builds the interstitial and requests its first ad; does nothing when isBuy is already true.
     * Its listener posts r4 once an ad opens, so the waiting page appears, and starts loading the
     * next ad once it closes.
     */
    public void createInterstitial()
    {
        if( isBuy )
        {
            return;
        }

        interstitial = new InterstitialAd(MainActivity.this);
        interstitial.setAdUnitId(adUnitID);
        interstitial.setAdListener(new AdListener() {

            @Override
            public void onAdOpened(){
                handler.postDelayed(r4, pageDelay);
            }

            @Override
            public void onAdClosed(){
                loadInterstitial();
            }
        });
        loadInterstitial();
    }

    public void loadInterstitial()
    {
        if( isBuy )
        {
            return;
        }

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        interstitial.loadAd(adRequest);
    }

    /**
     * Returns true only when an ad was shown; the caller then relies on onAdOpened and r4 to open
     * the page in adReturnPage. On false, the caller opens the page itself, and an ad that was not
     * ready is requested again for the next time.
     */
    public boolean displayInterstitial()
    {
        if( isBuy )
        {
            return false;
        }
        if (interstitial == null){
            return false;
        }
        if (interstitial.isLoaded()) {
            interstitial.show();
            return true;
        }else{
            loadInterstitial();
            return false;
        }
    }

    /**
     * Reads the effect's value from EFFECTS under its id as a string key, or 0 when absent. The
     * first run of onCreate writes 1 for twelve ids, and onRewarded writes 0.
     */
    public int getEffectRewarded(int effectID){
        sharedPref = getSharedPreferences("EFFECTS", Context.MODE_PRIVATE);

        return sharedPref.getInt("" + effectID, 0);
    }

    public void setEffectRewarded(int effectID, int type){
        sharedPref = getSharedPreferences("EFFECTS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("" + effectID, type);
        editor.commit();
    }

    /**
     * INIT guards the one-time seeding of effect values in onCreate.
     */
    public Boolean getInitialized(){
        sharedPref = getSharedPreferences("EFFECTS", Context.MODE_PRIVATE);

        return sharedPref.getBoolean("INIT", false);
    }

    public void setInitialized(){
        sharedPref = getSharedPreferences("EFFECTS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("INIT", true);
        editor.commit();
    }

    /**
     * Shows the rewarded video when one is ready and returns true; otherwise starts a load and
     * returns false, so the caller can react to no video.
     */
    public boolean showAdmobRewardedVideo(){
        if (rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
            return true;
        }else{
            loadRewardedVideoAd();
            return false;
        }
    }

    /**
     * Requests a new video only while none is loaded.
     */
    public void loadRewardedVideoAd()
    {
        if( ! rewardedVideoAd.isLoaded() )
        {
            AdRequest adRequest = new AdRequest.Builder().build();
            rewardedVideoAd.loadAd(AD_UNIT_ID, adRequest);
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() { }

    @Override
    public void onRewardedVideoAdOpened() { }

    @Override
    public void onRewardedVideoStarted() { }

    /**
     * A shown video is used up, so closing one starts loading the next.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardedVideoAd();
    }

    /**
     * Writes 0 for selectedEffectId and redraws the effect list so its rows reflect the stored
     * value.
     */
    @Override
    public void onRewarded(RewardItem reward) {
        setEffectRewarded(selectedEffectId, 0);

        simpleArrayAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) { }

    @Override
    public void onRewardedVideoCompleted() { }

    /**
     * Delays in milliseconds between level steps, indexes 0 to 7, filled by initializeBattery.
     */
    float[] arrayBattery;
    float timeBattery;
    /**
     * Length of the last recording in milliseconds, measured from the chronometer base set at its
     * start.
     */
    public static long recordTime;
    boolean activeBattery;
    /**
     * Current levels of the play animation (r2) and the save animation (r3); both count down from
     * 9.
     */
    int freq, freq2;

    // step delays of the battery animation, derived from the recording length
    public void initializeBattery(){
        arrayBattery = new float[8];

        // recordTime*10 and its divisor use long division before dividing by 8.0f. For 4000 ms
        // this gives 500, 555.5, 625, 714.25, 833.25, 1000, 1250 and 1666.625 ms, so the steps
        // lengthen as the level drops.
        arrayBattery[0] = (recordTime*10)/10/8.0f;
        arrayBattery[1] = (recordTime*10)/9/8.0f;
        arrayBattery[2] = (recordTime*10)/8/8.0f;
        arrayBattery[3] = (recordTime*10)/7/8.0f;
        arrayBattery[4] = (recordTime*10)/6/8.0f;
        arrayBattery[5] = (recordTime*10)/5/8.0f;
        arrayBattery[6] = (recordTime*10)/4/8.0f;
        arrayBattery[7] = (recordTime*10)/3/8.0f;

        // Sum of the eight steps, which is the full animation length: 7144.625 ms for a 4000 ms
        // recording.
        timeBattery = arrayBattery[0] + arrayBattery[1] + arrayBattery[2] + arrayBattery[3] +
                arrayBattery[4] + arrayBattery[5] + arrayBattery[6] + arrayBattery[7];

        // Each new recording resets the toggle, so the next index-23 call starts the animation
        // instead of cancelling it.
        activeBattery = false;
    }

    // battery animation while playing
    public final Runnable r2 = new Runnable() {
        // Each run passes the current level to updateFreq, decrements it through the
        // post-decrement, and schedules the next step with the delay for the new level. Levels 9
        // down to 3 are sent (seven calls) across eight delays, and the run that finds freq at 2
        // ends the chain.
        public void run() {
            if(freq > 2){
                Log.i("freq", "" + freq);
                updateFreq(freq--);
                handler.postDelayed(r2, (long)arrayBattery[9 - freq]);
                Log.i("arrayBattery", "" + arrayBattery[9 - freq]);
            }
        }
    };

    // battery animation while saving
    public final Runnable r3 = new Runnable() {
        // Same countdown as r2, using freq2 and sending levels through updateFreqSave.
        public void run() {
            if(freq2 > 2){
                Log.i("freq2", "" + freq2);
                updateFreqSave(freq2--);
                handler.postDelayed(r3, (long)arrayBattery[9 - freq2]);
                Log.i("arrayBattery", "" + arrayBattery[9 - freq2]);
            }
        }
    };

    // runs when saving has finished
    public final Runnable r = new Runnable() {
        // Closes the save dialog, clears saving and frees the native save resources before
        // leaving. directOpen false makes back from the file list return to the effect list. The
        // file list then opens directly, or through r4 after an interstitial.
        public void run(){
            saveDialog.dismiss();

            saving = false;
            releaseSystemSave();
            directOpen = false;

            adReturnPage = 2;
            if( ! displayInterstitial() )
            {
                openFileView();
            }
        }
    };

    // opens the page to return to after an interstitial
    final Runnable r4 = new Runnable() {
        public void run() {
            if( adReturnPage == 1 )
                openListView();
            else if( adReturnPage == 2 )
                openFileView();
        }
    };

	@SuppressLint("InflateParams")
	@Override
    protected void onCreate(Bundle state){
        super.onCreate(state);

        // First launch only: writes 1 for twelve effect ids, then sets INIT so later launches keep
        // values that rewards have changed.
        if( ! getInitialized() )
        {
            setEffectRewarded(1,1);
            setEffectRewarded(3,1);
            setEffectRewarded(5,1);
            setEffectRewarded(7,1);
            setEffectRewarded(8,1);
            setEffectRewarded(10,1);
            setEffectRewarded(11,1);
            setEffectRewarded(13,1);
            setEffectRewarded(14,1);
            setEffectRewarded(16,1);
            setEffectRewarded(20,1);
            setEffectRewarded(21,1);

            setInitialized();
        }

        MobileAds.initialize(this, APP_ID);



        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);

        loadRewardedVideoAd();

        createInterstitial();

        initializeDirectory();

        // Any exception from changing the volume is ignored so startup continues.
        try
        {
            arrangeSoundLevel();
        }catch(Exception e){ }

        // check buy
        if( getBuyChoise() > 0 )
        {
            isBuy = true;
        }
		
		mPlayer = new MediaPlayer();
		// mkdirs also creates the valdelia parent folder that holds record.wav.
		createDirIfNotExists();
		saveDialog = new SaveSoundDialog(MainActivity.this);
		// metrics		
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// initialize
		names = getResources().getStringArray(R.array.voices);
		
		tf = Typeface.createFromAsset(getAssets(), "tuffybold.otf");
		
		view = (ViewGroup) getLayoutInflater().inflate(R.layout.main_layout, null);
		
		createView();
		
		setContentView(view);

        // setup In-app billing.
        billingManager = new BillingManager(MainActivity.this);
        // Setup failures are swallowed; the buy dialog still calls startBuy on the same manager.
        try{
            billingManager.setup();
        }catch (Exception e){ }
		
		// The bottom banner starts hidden; openListView and openFileView show it when nothing was
		// bought.
		adView = view.findViewById(R.id.adView);
		if(! isBuy)
		{
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		adView.setVisibility(View.GONE);

		adViewHome = view.findViewById(R.id.adViewHome);
		if(! isBuy)
		{
			AdRequest adRequest = new AdRequest.Builder().build();

            adViewHome.loadAd(adRequest);
		}
		
		// initialize AdManager
		if(! isBuy)
		{
			// The ad manager is started only for users who have not bought.
			new AdManager(MainActivity.this).start();
		}

		// The audio device is set up before the FMOD thread object exists. The thread is only
		// created here and starts with the first recording stop. setStateCreate then reports the
		// created state to native code.
		FMODAudioDevice.init(this);

		mThread = new Thread(this, "FMOD");
		setStateCreate();
		
		fadeAnimation = AnimationUtils.loadAnimation(MainActivity.this,
				R.anim.fade);
    }

    protected void createView()
    {
    	// Every size is a fraction of the screen in pixels. On 1080x1920 the mic is 360 px, the
    	// icons 135 px, the main text 112 px, the side margins 90 px and the chronometer 96 px.
    	Display display = getWindowManager().getDefaultDisplay();
 	
    	heightInPixels = display.getHeight();
    	widthInPixels = display.getWidth();
    	screenRatio = (double)heightInPixels / (double)widthInPixels;
    	
    	int iconDimen = widthInPixels / 8;
    	int recordDimen = widthInPixels / 3;
    	int record_margin_top = heightInPixels / 30;
    	int record_margin_bottom = heightInPixels / 40;
    	int listDivider = heightInPixels / 64;
    	int left_right_margin = widthInPixels / 12;
    	int meter_height = heightInPixels / 20;
    	int main_text_size = heightInPixels / 17;
    	int main_record_text_size = heightInPixels / 23;
    	int promotes_bottom_margin;
    	// Screen height in dp chooses the room kept at the edge: 90 dp above 720 dp, else 50 dp.
    	// For example, 1920 px at density 3 is 640 dp, which gives 150 px.
    	if( heightInPixels / metrics.density > 720 )
        {
    		promotes_bottom_margin = (int) Math.ceil(90*metrics.density); 
    	}
    	else
    	{
    		promotes_bottom_margin = (int) Math.ceil(50*metrics.density);
    	}
    	int file_icon_margin = widthInPixels / 40;
    	
    	
    	
    	//buy
    	buyView = new ImageView(this);
    	// The fixed ids 1 to 6, 21 and 22 let the RelativeLayout rules below refer to these views.
    	buyView.setId(6);
    	buyView.setImageResource(R.drawable.buy);
    
    	if(isBuy || isProblem)
    	{
    		buyView.setVisibility(View.INVISIBLE);
    	}
    	else
    	{
    		buyView.setVisibility(View.VISIBLE);
    	}
    	
    	// Consumes every touch and opens the buy dialog on finger up.
    	buyView.setOnTouchListener(new OnTouchListener() {
			@Override 
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
				}
				else if(event.getAction() == MotionEvent.ACTION_UP) {
					createBuyDialog();
				}
				return true;
			}
		});
    	
    	pressText = new TextView(this);
    	pressText.setId(1);
    	pressText.setTypeface(tf);
    	pressText.setText(R.string.press1);
    	pressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, main_text_size);
    	pressText.setTextColor(Color.YELLOW);
    	pressText.setGravity(Gravity.CENTER);
    	
    	pressText2 = new TextView(this);
    	pressText2.setId(2);
    	pressText2.setTypeface(tf);
    	pressText2.setText(R.string.press2);
    	pressText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, main_text_size);
    	pressText2.setTextColor(Color.YELLOW);
    	pressText2.setGravity(Gravity.CENTER);
    	
    	pressText3 = new TextView(this);
    	pressText3.setId(3);
    	pressText3.setTypeface(tf);
    	pressText3.setText(R.string.press3);
    	pressText3.setTextSize(TypedValue.COMPLEX_UNIT_PX, main_text_size);
    	pressText3.setTextColor(Color.YELLOW);
    	pressText3.setGravity(Gravity.CENTER);
    	
    	recordView = new ImageView(this);
    	recordView.setId(4);
    	recordView.setImageResource(R.drawable.mic);
    	// Only touch-down acts; each accepted one either starts or stops a recording.
    	recordView.setOnTouchListener(new OnTouchListener() {
			@Override 
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					
					// On newer Android versions the grant arrives later in
					// onRequestPermissionsResult, so a first tap without permission returns here
					// and a later tap records.
					requestPermissionRecordAudio();
					if( ! recordPermission )
					{
						return false;
					}
					
					recording = !recording;
					
					released = false;
					
					if(recording){
						recordMainText.setVisibility(View.GONE);
						// Each recording start counts toward playRateLimit.
						setPlayCount();
						recordView.startAnimation(fadeAnimation);
						meter.setBase(SystemClock.elapsedRealtime());
		        		meter.start();

                        extAudioRecorder = ExtAudioRecorder.getInstanse(false);
		        		extAudioRecorder.setOutputFile(mRecordFile);
					    extAudioRecorder.prepare();
					    extAudioRecorder.start();
					}else{
						recordMainText.setVisibility(View.VISIBLE);
						
						// Elapsed milliseconds since the chronometer base set at start;
						// initializeBattery turns this into step delays.
						recordTime = SystemClock.elapsedRealtime() - meter.getBase();
						Log.i("record time", recordTime + "");
						
						recordView.clearAnimation();
						meter.stop();
						extAudioRecorder.stop();
						extAudioRecorder.release();
						
						// The first stop starts the FMOD thread, which runs main(mRecordFile).
						// Later stops call main directly on the UI thread with the new recording,
						// since the thread cannot be started again.
						if(!mainThreadStarted)
						{
							mThread.start();
							mainThreadStarted = true;
						}
						else
						{
							main(mRecordFile);
						}

                        // Opens the effect list, either directly or through r4 after an
                        // interstitial.
                        adReturnPage = 1;
                        if( ! displayInterstitial() )
                        {
                            openListView();
                        }

						// initialize battery
						initializeBattery();
					}
				}
				return true;
			}
		});
    	
    	meter = new Chronometer(this);
    	meter.setId(5);
    	meter.setTextSize(TypedValue.COMPLEX_UNIT_PX, meter_height);
    	meter.setTextColor(Color.YELLOW);
    	meter.setGravity(Gravity.CENTER);
    	meter.setTypeface(tf);
    	
    	recordMainText = new TextView(this);
    	recordMainText.setTypeface(tf);
    	recordMainText.setText(R.string.record);
    	recordMainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, main_record_text_size);
    	recordMainText.setTextColor(getResources().getColor(R.color.pink));
    	recordMainText.setGravity(Gravity.CENTER);
    	// Opens saved files straight from the record page; directOpen true makes back return here
    	// instead of to the effect list.
    	recordMainText.setOnTouchListener(new OnTouchListener() {
			@Override 
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
				}
				else if(event.getAction() == MotionEvent.ACTION_UP) {
					directOpen = true;

                    adReturnPage = 2;
                    if( ! displayInterstitial() )
                    {
                        openFileView();
                    }
				}
				return true;
			}
		});
    	
    	listView = new ListView(this);
    	listView.setDivider(getResources().getDrawable(android.R.color.transparent));
		listView.setDividerHeight(listDivider);
		listView.setVisibility(View.GONE);
		
		simpleArrayAdapter = new SimpleArrayAdapter(this, names);
		
		listView.setAdapter(simpleArrayAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){ 
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){ 
			}
		});
		
		recordText = new TextView(this);
    	recordText.setId(21);
    	recordText.setTypeface(tf);
    	recordText.setText(R.string.record);
    	recordText.setTextSize(TypedValue.COMPLEX_UNIT_PX, meter_height);
    	recordText.setTextColor(getResources().getColor(R.color.pink));
    	recordText.setGravity(Gravity.CENTER);
    	recordText.setVisibility(View.GONE);
		
		fileView = new ListView(this);
		fileView.setDivider(getResources().getDrawable(android.R.color.transparent));
		fileView.setDividerHeight(listDivider);
		fileView.setVisibility(View.GONE);
	
		// Filled once here; openFileView rebuilds the adapter so new files appear.
		FileArrayAdapter adapter = new FileArrayAdapter(this, readSavedFiles());
		fileView.setAdapter(adapter);
		
		fileView.setOnItemClickListener(new AdapterView.OnItemClickListener(){ 
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){ 
				
			}
		});
		// setting view
		settingsView = new ImageView(this);
        settingsView.setId(22);
        settingsView.setImageResource(R.drawable.settings);
        settingsView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {

                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {

                }
                return true;
            }
        });
		
		// layout
		
		RelativeLayout.LayoutParams buyParam = new RelativeLayout.LayoutParams(
    			iconDimen, iconDimen);
    	buyParam.setMargins(0, promotes_bottom_margin, 0, 0);
    	buyParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	buyParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	
    	RelativeLayout.LayoutParams pressTextParam = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	// Vertical chain: pressText sits above pressText2, which sits above pressText3, which sits
    	// above the centred mic; the chronometer and the record text follow below the mic.
    	pressTextParam.addRule(RelativeLayout.ABOVE, pressText2.getId());
    	pressTextParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	
    	RelativeLayout.LayoutParams pressText2Param = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	pressText2Param.addRule(RelativeLayout.ABOVE, pressText3.getId());
    	pressText2Param.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	
    	RelativeLayout.LayoutParams pressText3Param = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	pressText3Param.addRule(RelativeLayout.ABOVE, recordView.getId());
    	pressText3Param.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	
    	RelativeLayout.LayoutParams recordParam = new RelativeLayout.LayoutParams(
    			recordDimen, recordDimen);
    	recordParam.setMargins(0, record_margin_top, 0, record_margin_bottom);
    	recordParam.addRule(RelativeLayout.CENTER_IN_PARENT);
    	
    	RelativeLayout.LayoutParams timeParam = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	timeParam.addRule(RelativeLayout.BELOW, recordView.getId());
    	timeParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	
    	RelativeLayout.LayoutParams recordMainTextParam = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	recordMainTextParam.addRule(RelativeLayout.BELOW, this.meter.getId());
    	recordMainTextParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	recordMainTextParam.setMargins(0, record_margin_bottom, 0, 0);
    	
    	RelativeLayout.LayoutParams listParam = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	listParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	// The effect list is inset by the side margins, one chronometer height at the top and the
    	// ad room at the bottom.
    	listParam.setMargins(left_right_margin, meter_height, left_right_margin, promotes_bottom_margin);
    	
    	RelativeLayout.LayoutParams recordTextParam = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	recordTextParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	recordTextParam.setMargins(left_right_margin, meter_height / 2, left_right_margin, 0);
    	
    	RelativeLayout.LayoutParams fileParam = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    	fileParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	// The saved-file list sits below the recordText title, with the same ad room at the
    	// bottom.
    	fileParam.addRule(RelativeLayout.BELOW, recordText.getId());
    	fileParam.setMargins(left_right_margin, meter_height / 2, left_right_margin, promotes_bottom_margin);
    	
    	RelativeLayout.LayoutParams appIconParam = new RelativeLayout.LayoutParams(
    			meter_height, meter_height);
    	appIconParam.setMargins(file_icon_margin, file_icon_margin, 0, 0);
    	appIconParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	appIconParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	
        buyView.setLayoutParams(buyParam);
        
        pressText.setLayoutParams(pressTextParam);
        pressText2.setLayoutParams(pressText2Param);
        pressText3.setLayoutParams(pressText3Param);
        
        recordView.setLayoutParams(recordParam);
        
        meter.setLayoutParams(timeParam);
        recordMainText.setLayoutParams(recordMainTextParam);
        
        listView.setLayoutParams(listParam);
        recordText.setLayoutParams(recordTextParam);
        
        fileView.setLayoutParams(fileParam);
        
        settingsView.setLayoutParams(appIconParam);
        
		// Add order sets drawing order, so later views draw over earlier ones where they overlap.
		view.addView(buyView);
		view.addView(pressText);
		view.addView(pressText2);
		view.addView(pressText3);
		view.addView(recordView);
		view.addView(meter);
		view.addView(recordMainText);
		view.addView(listView);
		view.addView(recordText);
		view.addView(fileView);
		view.addView(settingsView);
    }
    
    /**
     * Hides every record-page and file-page view, then shows the effect list with a freshly built
     * adapter; the banner shows only when nothing was bought.
     */
    public void openListView()
    {
    	adViewHome.setVisibility(View.GONE);
        settingsView.setVisibility(View.GONE);
    	buyView.setVisibility(View.GONE);
    	pressText.setVisibility(View.GONE);
		pressText2.setVisibility(View.GONE);
		pressText3.setVisibility(View.GONE);
		recordView.setVisibility(View.GONE);
		meter.setVisibility(View.GONE);
		recordMainText.setVisibility(View.GONE);
		if(appsRelative != null){
			    appsRelative.setVisibility(View.GONE);
		}
		recordText.setVisibility(View.GONE);
		fileView.setVisibility(View.GONE);

        simpleArrayAdapter = new SimpleArrayAdapter(MainActivity.this, names);
        listView.setAdapter(simpleArrayAdapter);

		listView.setVisibility(View.VISIBLE);

		if(! isBuy)
		{
            adView.setVisibility(View.VISIBLE);
		}
    }

    /**
     * Resets the chronometer to zero and shows the record page. The buy icon uses INVISIBLE, not
     * GONE, so it keeps its space.
     */
    public void openRecordView()
    {
    	meter.setBase(SystemClock.elapsedRealtime());
    	
    	if(! isBuy)
    	{
    		adViewHome.setVisibility(View.VISIBLE);
    	}

    	settingsView.setVisibility(View.VISIBLE);
    	
    	if(isBuy || isProblem)
    	{
    		buyView.setVisibility(View.INVISIBLE);
    	}
    	else
    	{
    		buyView.setVisibility(View.VISIBLE);
    	}
    	pressText.setVisibility(View.VISIBLE);
		pressText2.setVisibility(View.VISIBLE);
		pressText3.setVisibility(View.VISIBLE);
		recordView.setVisibility(View.VISIBLE);
		meter.setVisibility(View.VISIBLE);
		recordMainText.setVisibility(View.VISIBLE);
		if(appsRelative != null && ! isBuy){
			    appsRelative.setVisibility(View.VISIBLE);
		}
		recordText.setVisibility(View.GONE);
		fileView.setVisibility(View.GONE);

		listView.setVisibility(View.GONE);
		adView.setVisibility(View.GONE);
    }
    
    /**
     * Re-reads the folder on every open, so a just-saved file appears first; the adapter is kept
     * in fileAdapter so onBackPressed can cancel its timers.
     */
    public void openFileView()
    {
    	meter.setBase(SystemClock.elapsedRealtime());
    	adViewHome.setVisibility(View.GONE);
        settingsView.setVisibility(View.GONE);
    	buyView.setVisibility(View.GONE);
    	pressText.setVisibility(View.GONE);
		pressText2.setVisibility(View.GONE);
		pressText3.setVisibility(View.GONE);
		recordView.setVisibility(View.GONE);
		meter.setVisibility(View.GONE);
		recordMainText.setVisibility(View.GONE);
		if(appsRelative != null){
			    appsRelative.setVisibility(View.GONE);
		}
		fileAdapter = new FileArrayAdapter(this, readSavedFiles());
		 fileView.setAdapter(fileAdapter);
		fileView.setVisibility(View.VISIBLE);
		
		recordText.setVisibility(View.VISIBLE);
		
		listView.setVisibility(View.GONE);
		
		if(! isBuy)
		{
            adView.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Native code gets the start state after the system call, and the stop state before it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        setStateStart();
    }

    @Override
    protected void onStop()
    {
        setStateStop();
        super.onStop();
    }

    /**
     * setStateDestroy is sent first, and join then blocks until main returns on the FMOD thread. A
     * thread that never started is not alive, so join returns at once. The audio device is closed
     * only after the thread is done.
     */
    @Override
    protected void onDestroy()
    {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        setStateDestroy();

        try
        {
            mThread.join();
        } 
        catch (InterruptedException e)
        {
        }

        FMODAudioDevice.close();

        super.onDestroy();

        billingManager.destroy();
    }

    /**
     * Body of the FMOD thread, started once by the first recording stop.
     */
    @Override
    public void run(){
        main(mRecordFile);
    }

    /**
     * Back moves up the pages. Saved files return to the record page or the effect list, depending
     * on directOpen. The effect list asks before leaving. The record page stops the recorder, then
     * toggles the promo dialog, offers rating, or finishes.
     */
    @Override
    public void onBackPressed(){
        if(fileView.isShown())
        {
            // Only a saved file played from this page is stopped and reset, with its row's timers,
            // so they don't stop a file played later.
            if(savePlayed && mPlayer != null && mPlayer.isPlaying())
            {
                mPlayer.stop();
                mPlayer.reset();
                fileAdapter.handler.removeCallbacks(fileAdapter.r);
                fileAdapter.handler.removeCallbacks(fileAdapter.r2);
            }
            if(directOpen){
                openRecordView();
            }else{
                openListView();
            }
            savePlayed = false;
        }
        else if(listView.isShown())
    	{
            createListExitDialog();
    	}
        else
        {
        	if(extAudioRecorder != null)
        	{
            	extAudioRecorder.stop();
    			extAudioRecorder.release();
        	}
            // endPromoDialog exists only after createEndPromoDialog has run; each back press then
            // toggles it, sized to the square adPromoWidth.
            if(endPromoDialog != null)
    		{
            	if( endPromoDialog.isShowing())
    			{
            		endPromoDialog.dismiss();
    			}
    			else
    			{
    		        endPromoDialog.show();
    		        endPromoDialog.getWindow().setLayout(adPromoWidth, adPromoWidth);
    			}
    		}
            else if(getRateChoise() == 0 && getPlayCount() >= playRateLimit){
            	createAppExitDialog();
            }
            else
            {
    			super.onBackPressed();
    		}
        }
    }
    
    /**
     * No stores 1 and quits, Yes stores 2 and opens the store page, and Later stores 0 and quits.
     * Only Later leaves RATE_TYPE at 0, so the dialog returns on later exits.
     */
    public void createAppExitDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.app_quit_title)
               .setNegativeButton(R.string.no,
                          new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   setRateChoise(1);
            	   MainActivity.this.finish();
               		}
               }
               )
               .setPositiveButton(R.string.yes,
            		   new DialogInterface.OnClickListener() {
            		   public void onClick(DialogInterface dialog, int id) {
            			   // move to google play
            			   setRateChoise(2);
            			   Intent intent = new Intent();
            		    	intent.setAction(Intent.ACTION_VIEW);
            		    	intent.setData(Uri.parse(AdManager.appStoreURI + AdManager.appName));
            		    	// A failure to start the store activity is ignored, and the activity
            		    	// stays open.
            		    	try{
            		    		MainActivity.this.startActivity(intent);
            		    	}catch(Exception e){};
            		   }
    		   }
               )
        .setNeutralButton(R.string.later, 
        		   new DialogInterface.OnClickListener() {
        		   public void onClick(DialogInterface dialog, int id) {
        			   // exit
        			   setRateChoise(0);
        			   MainActivity.this.finish();
        		   }
		   });
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
	}

	public int getRateChoise()
    {
    	sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
    	return sharedPref.getInt("RATE_TYPE", 0);
    }
    
    public void setRateChoise(int choice)
    {
		sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("RATE_TYPE", choice);
		editor.commit();
    }
    
    public int getPlayCount()
    {
    	sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
    	return sharedPref.getInt("PLAY_COUNT", 0);
    }
    
    /**
     * Read-then-write increment of PLAY_COUNT, called at each recording start.
     */
    public void setPlayCount()
    {
		sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("PLAY_COUNT", getPlayCount() + 1);
		editor.commit();
    }
    
    /**
     * Set by createEndPromoDialog; onBackPressed uses it for both sides of the promo window.
     */
    int adPromoWidth;
    @SuppressLint("InflateParams")
	public void createEndPromoDialog()
	{
		// Width 1080 gives a 150 px unit, a 900x750 main image and two 450x150 buttons under it,
		// so the content totals 900x900 and matches the square window that onBackPressed sets.
		int grid_unit = (widthInPixels * 5) / 36;
		int promote_width = grid_unit * 6;
		int promotes_height = grid_unit * 5;
		
		int promote_grid_unit = promote_width / 2;
		adPromoWidth = promote_width;

		endPromoDialog = new Dialog(MainActivity.this);
        endPromoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ViewGroup container = (ViewGroup) getLayoutInflater().inflate(R.layout.endgame_dialog, null);
	    
	    ImageView promoteNo = new ImageView(MainActivity.this);
	    promoteNo.setId(100);
	    promoteNo.setPadding(0, 0, 0, 0);
	    
	    promoteNo.setImageBitmap(AdManager.promoteNo);
	    promoteNo.setOnClickListener(new ImageView.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Counts one more refusal in NO_COUNT, then quits.
		    	setNoCount();

            	MainActivity.this.finish();
		    }
		});
	    
	    ImageView promoteYes = new ImageView(MainActivity.this);
	    promoteYes.setId(101);
	    promoteYes.setPadding(0, 0, 0, 0);
	    
	    promoteYes.setImageBitmap(AdManager.promoteYes);
	    promoteYes.setOnClickListener(new ImageView.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Stores acceptance in CHOICE_TYPE, finishes and opens the promoted app's store
		    	// page; tapping the main image does the same.
		    	setAdChoice(1);
            	// open market
            	MainActivity.this.finish();
            	Intent intent = new Intent();
		    	intent.setAction(Intent.ACTION_VIEW);
		    	intent.setData(Uri.parse(AdManager.appStoreURI + AdManager.promoteAppName));
		    	
		    	MainActivity.this.startActivity(intent);
		    }
		});
	    
	    ImageView promoteMain = new ImageView(MainActivity.this);
	    promoteMain.setId(102);
	    
	    promoteMain.setImageBitmap(AdManager.promoteMain);
	    promoteMain.setOnClickListener(new ImageView.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	setAdChoice(1);
		    	// open market
		    	MainActivity.this.finish();
		    	Intent intent = new Intent();
		    	intent.setAction(Intent.ACTION_VIEW);
		    	intent.setData(Uri.parse(AdManager.appStoreURI + AdManager.promoteAppName));
		    	
		    	MainActivity.this.startActivity(intent);
		    }
		});
	    
	    RelativeLayout.LayoutParams promoRelParams = new RelativeLayout.LayoutParams(promote_width, promotes_height);
	    promoRelParams.setMargins(0, 0, 0, 0);
	    promoRelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    promoRelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    
	    RelativeLayout.LayoutParams imgParamsNo = new RelativeLayout.LayoutParams(promote_grid_unit, grid_unit);
	    imgParamsNo.setMargins(0, 0, 0, 0);
	    imgParamsNo.addRule(RelativeLayout.BELOW, promoteMain.getId());
	    imgParamsNo.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    
	    RelativeLayout.LayoutParams imgParamsYes = new RelativeLayout.LayoutParams(promote_grid_unit, grid_unit);
	    imgParamsYes.setMargins(0, 0, 0, 0);
	    imgParamsYes.addRule(RelativeLayout.BELOW, promoteMain.getId());
	    imgParamsYes.addRule(RelativeLayout.RIGHT_OF, promoteNo.getId());
	    
	    promoteMain.setLayoutParams(promoRelParams);
	    promoteNo.setLayoutParams(imgParamsNo);
	    promoteYes.setLayoutParams(imgParamsYes);
	    
	    container.addView(promoteMain);
	    container.addView(promoteNo);
	    container.addView(promoteYes);

        endPromoDialog.setContentView(container);
        endPromoDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}
    
    /**
     * The CHOICE group holds the promo answer and the refusal count, both 0 until written;
     * resetDialogChoices zeroes both in one commit.
     */
    public int getAdChoice()
    {
    	sharedPref = getSharedPreferences("CHOICE", Context.MODE_PRIVATE);
    	return sharedPref.getInt("CHOICE_TYPE", 0);
    }
    
    public void setAdChoice(int choice)
    {
		sharedPref = getSharedPreferences("CHOICE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("CHOICE_TYPE", choice);
		editor.commit();
    }
    
    public int getNoCount()
    {
    	sharedPref = getSharedPreferences("CHOICE", Context.MODE_PRIVATE);
    	return sharedPref.getInt("NO_COUNT", 0);
    }
    
    public void setNoCount()
    {
		sharedPref = getSharedPreferences("CHOICE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("NO_COUNT", getNoCount() + 1);
		editor.commit();
    }
    
    public void resetDialogChoices()
    {
		sharedPref = getSharedPreferences("CHOICE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("CHOICE_TYPE", 0);
		editor.putInt("NO_COUNT", 0);
		editor.commit();
    }
    
    /**
     * CODE in SCORE is 0 until setPromoteCode writes it.
     */
    public int getPromoteCode(){
		sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
		return sharedPref.getInt("CODE", 0);
	}
	
	public void setPromoteCode(int code)
    {
		sharedPref = getSharedPreferences("SCORE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("CODE", code);
		editor.commit();
    }
    
	/**
	 * Frees native resources and sets released; the next recording start clears the flag.
	 */
	public void releaseSystem()
	{
		release();
		released = true;
	}

	public void releaseSystemSave()
	{
		releaseSave();
	}
	
	/**
	 * Yes frees native resources and returns to the record page; No only closes the dialog.
	 */
	public void createListExitDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.quit_title)
               .setPositiveButton(R.string.yes,
                          new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   releaseSystem();
            	   openRecordView();
               }
           }
        )
        .setNegativeButton(R.string.no, null);
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	/**
	 * Yes starts the purchase through billingManager; if the manager is null, nothing happens.
	 */
	public void createBuyDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.remove_ads)
               .setPositiveButton(R.string.yes,
                          new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   if(billingManager != null)
            	   {
                       billingManager.startBuy();
            	   }
               }
           }
        )
        .setNegativeButton(R.string.no, null);
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
	}

	/**
	 * Cached permission result, updated by requestPermissionRecordAudio and
	 * onRequestPermissionsResult and read by the mic handler.
	 */
	public boolean recordPermission = false;
	/**
	 * Request code that onRequestPermissionsResult matches.
	 */
	final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;

	/**
	 * On Android 5.1 and older the permission is granted at install, so the flag is set before the
	 * check. On newer versions, a missing grant starts the system request and leaves the flag
	 * unchanged for the current tap.
	 */
	public void requestPermissionRecordAudio()
	{
		if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 )
		{
			recordPermission = true;
		}

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
		if( permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_RECORD_AUDIO);
		}
		else
		{
			recordPermission = true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_RECORD_AUDIO: {
				// An empty grantResults, as when the request is cancelled, counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					recordPermission = true;
				} else {
					recordPermission = false;

					// After a denial, a false rationale means the user chose not to be asked
					// again, so a toast explains why recording cannot start.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.record_alert), Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
		}
	}
}
