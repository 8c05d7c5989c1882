/*
 * Shows a blank white screen and, on first launch, a ConsentDialog. Accepting stores isFirst = 1
 * in the "loginUser" preferences and opens MainActivity, while declining closes the activity. On
 * later launches the stored flag skips the dialog and goes straight to MainActivity.
 */
package com.valdelia.voicechanger;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class NsActivity extends Activity {
    private SharedPreferences prefs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout rl = new RelativeLayout(NsActivity.this);
        rl.setBackgroundColor(Color.WHITE);
        rl.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rl);
        prefs = getSharedPreferences("loginUser", MODE_PRIVATE);
        // 0 is the default when the key was never written, so a fresh install shows the dialog.
        int isFirst = prefs.getInt("isFirst", 0);
        if (isFirst == 0) {
            ConsentDialog dialog = new ConsentDialog(this);
            dialog.setListener(new ConsentDialog.ChoiceListener() {
                @Override
                public void onDecline() {
                    finish();
                }
                @Override
                public void onAccept() {
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putInt("isFirst", 1);
                    // commit writes synchronously, so the flag is stored before MainActivity
                    // starts.
                    ed.commit();
                    launchMainActivity();
                }
            });
            dialog.show();
        } else {
            launchMainActivity();
        }
    }

    private void launchMainActivity() {
        Intent intent = new Intent();
        intent.setClassName(getApplicationContext(),"com.valdelia.voicechanger.MainActivity");
        startActivity(intent);
        // Finishing keeps this blank screen from staying under MainActivity on the back stack.
        finish();
    }
}
