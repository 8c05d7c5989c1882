/*
 * Runs as a background thread that downloads a JSON promotion descriptor and the three pictures it
 * names, then posts the result to the UI thread. On the UI thread the result is stored in the
 * static promote fields and MainActivity is asked to build its end dialog. The static fields are
 * written only after every download and decode has succeeded, so a partial promotion is never
 * published. The activity's stored promotion code and its answer counts decide whether anything is
 * shown. A changed code resets those answers first.
 */
package com.valdelia.voicechanger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches the end promotion from the promotion server (R.string.promote_url) off the UI thread and
 * offers it through MainActivity.createEndPromoDialog. Any failure leaves no promotion.
 */
public class AdManager extends Thread {
    /**
     * Followed by a package name, such as appName or promoteAppName, this prefix forms a store
     * details URI.
     */
    public static final String appStoreURI = "market://details?id=";
    public static final String appName = "com.valdelia.voicechanger";
    /**
     * These four are written together on the UI thread, just before createEndPromoDialog is
     * called. They keep the last promotion that was offered.
     */
    public static String promoteAppName;
    public static Bitmap promoteMain, promoteYes, promoteNo;

    private final MainActivity activity;
    private final String promoteUrl;

    public AdManager(MainActivity activity) {
        super("AdManager");
        this.activity = activity;
        // Read once on the thread that constructs the object, so run needs only the URL string.
        promoteUrl = activity.getString(R.string.promote_url);
    }

    @Override
    public void run() {
        try {
            // The descriptor: {"code": n, "app": package, "main": picture, "yes": picture, "no": picture},
            // the pictures named relative to it.
            URL base = new URL(promoteUrl);
            // The whole body is read into memory and decoded as UTF-8 before parsing. A missing
            // key or a non-integer code throws JSONException, which the catch below takes.
            JSONObject promote = new JSONObject(new String(read(base), "UTF-8"));
            final int code = promote.getInt("code");
            final String app = promote.getString("app");
            // All three pictures are fetched before anything is posted, so one failed download
            // leaves the earlier promotion fields untouched.
            final Bitmap main = picture(base, promote.getString("main"));
            final Bitmap yes = picture(base, promote.getString("yes"));
            final Bitmap no = picture(base, promote.getString("no"));
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // A new promotion asks again, whatever was answered to the last one.
                    if (code != activity.getPromoteCode()) {
                        activity.setPromoteCode(code);
                        activity.resetDialogChoices();
                    }
                    // The dialog is offered unless the recorded answer is 1 or the no count has
                    // reached 3. For example, at a count of 2 it appears once more, and at 3 it
                    // stops.
                    if (activity.getAdChoice() != 1 && activity.getNoCount() < 3) {
                        promoteAppName = app;
                        promoteMain = main;
                        promoteYes = yes;
                        promoteNo = no;
                        activity.createEndPromoDialog();
                    }
                }
            });
        } catch (Exception e) {
            // Network, JSON and decode failures all end here, and the thread simply finishes.
            Log.i("AdManager", "no promotion: " + e);
        }
    }

    /**
     * The name is resolved against the descriptor URL. A relative name such as pics/yes.png lands
     * in the descriptor's own directory, while an absolute URL replaces the base.
     */
    private static Bitmap picture(URL base, String name) throws IOException {
        byte[] data = read(new URL(base, name));
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // decodeByteArray returns null for bytes it can't decode. Turning that into IOException
        // sends it to run's catch.
        if (bitmap == null) {
            throw new IOException("not a picture: " + name);
        }
        return bitmap;
    }

    private static byte[] read(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        // Both waits are capped at 5 seconds, so an unreachable server ends the thread with a
        // timeout instead of blocking it.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies at most 8 KB per read until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed even when copying throws.
            in.close();
        }
    }
}
