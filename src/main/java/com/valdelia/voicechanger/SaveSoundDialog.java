package com.valdelia.voicechanger;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

/**
 * Shown while an effect is being saved; MainActivity dismisses it when the save has run its time.
 */
public class SaveSoundDialog extends Dialog {
    public SaveSoundDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView text = new TextView(context);
        text.setText(R.string.saving);
        text.setTextSize(18);
        text.setGravity(Gravity.CENTER);
        text.setPadding(40, 40, 40, 40);
        setContentView(text);
        // Only the end of the save closes it.
        setCancelable(false);
    }
}
