/*
 * Builds a consent card entirely in code and shows it inside a transparent full-screen dialog. The
 * card is a vertical white rounded stack of a bold title, a body text, a row of two policy links
 * and a row of two buttons, centred in the window. Each link starts OActivity with a title extra
 * and a flg extra that tells the two pages apart. Each button first dismisses the dialog and then
 * calls the matching ChoiceListener method. All sizes except the text paddings go through dip2px,
 * so the layout scales with screen density.
 */
package com.valdelia.voicechanger;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Consent dialog built in code: text, two links opening OActivity, and decline/accept buttons
 * reported to the ChoiceListener.
 */
public class ConsentDialog extends Dialog {
    /**
     * Converts dp to px, rounding to nearest: density 2.75 and 10 dp give 27.5 + 0.5 -> 28.
     */
    public int dip2px(Context context, float f) {
        return (int) ((context.getResources().getDisplayMetrics().density * f) + 0.5f);
    }
    /**
     * OActivity is started with startActivity and no FLAG_ACTIVITY_NEW_TASK, so this is expected
     * to be an Activity context.
     */
    final Context context;
    /**
     * Package-private and assigned only through setListener. It is null until then.
     */
    ChoiceListener listener;
    /**
     * setListener must be called before a button is pressed; both button handlers call listener
     * without a null check.
     */
    public ConsentDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view tree is built here and not in the constructor, so it exists only once the
        // dialog is first created or shown.
        super.onCreate(savedInstanceState);
        RelativeLayout rootLayout = new RelativeLayout(context);
        // The root fills the window and is transparent, so only the centred white card shows.
        rootLayout.setBackgroundColor(Color.TRANSPARENT);
        // This is the card itself. Its children appear top to bottom in the order of the addView
        // calls: title, body, link row, button row.
        LinearLayout backgroundLayout = new LinearLayout(context);
        backgroundLayout.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE);
        // Gives 10 dp corners. At density 3 that is 30 px.
        gd.setCornerRadius(dip2px(context,10));
        backgroundLayout.setBackgroundDrawable(gd);
        // The card takes the full width less the margins set below and is as tall as its content.
        // CENTER_IN_PARENT centres it both ways in the full-window root.
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Insets the card 35 dp from each side.
        rlParams.leftMargin = dip2px(context,35);
        rlParams.rightMargin = dip2px(context,35);
        rootLayout.addView(backgroundLayout, rlParams);
        TextView titleTxt = new TextView(context);
        titleTxt.setText("用户协议和隐私政策");
        titleTxt.setTextSize(16);
        // This padding is raw pixels, unlike the margins, which go through dip2px.
        titleTxt.setPadding(0,10,0,10);
        titleTxt.setTextColor(Color.BLACK);
        titleTxt.setTypeface(Typeface.DEFAULT_BOLD);
        titleTxt.setGravity(Gravity.CENTER);
        titleTxt.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER;
        // The title is centred in the card with 15 dp above and below it.
        titleParams.topMargin = titleParams.bottomMargin = dip2px(context,15);
        backgroundLayout.addView(titleTxt,titleParams);
        // 内容
        TextView contentTxt = new TextView(context);
        contentTxt.setText("请您务必审慎阅读，并充分理解\"用户协议\"和\"隐私政策\"各条款，包括但不限于：未来为您提供及时通训、内容分享等服务，我们需要您的手机设备信息、操作日志等个人信息。您可阅读《用户协议》和《隐私政策》了解详细信息。如您同意，请点击\"同意\"开始接受我们的服务。");
        contentTxt.setTextSize(16);
        contentTxt.setPadding(0,10,0,10);
        contentTxt.setTextColor(Color.BLACK);
        contentTxt.setGravity(Gravity.LEFT);
        contentTxt.setBackgroundColor(Color.WHITE);
        // The body spans the card width less 15 dp on each side. Its text is left-aligned within
        // that span.
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.leftMargin = dip2px(context,15);
        contentParams.rightMargin = dip2px(context,15);
        backgroundLayout.addView(contentTxt,contentParams);
        // A horizontal row holding the two policy links, placed 25 dp below the body.
        LinearLayout userProtocolPrivacyLayout = new LinearLayout(context);
        userProtocolPrivacyLayout.setOrientation(LinearLayout.HORIZONTAL);
        userProtocolPrivacyLayout.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams upParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        upParams.leftMargin = dip2px(context,15);
        upParams.topMargin = dip2px(context,25);
        upParams.rightMargin = dip2px(context,15);
        backgroundLayout.addView(userProtocolPrivacyLayout, upParams);
        TextView userProtocolTxt = new TextView(context);
        userProtocolTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes a "title" and a "flg" extra; flg is 2 here and 1 for the other link.
                Intent intent = new Intent(context, OActivity.class);
                intent.putExtra("title","用户协议");
                intent.putExtra("flg",2);
                context.startActivity(intent);
            }
        });
        // Blue bracketed text is the only cue that this label is a link.
        userProtocolTxt.setText("《用户协议》");
        userProtocolTxt.setTextSize(14);
        userProtocolTxt.setGravity(Gravity.CENTER);
        userProtocolTxt.setTextColor(Color.BLUE);
        // Zero width with weight 1 splits the row evenly between the two links.
        LinearLayout.LayoutParams centerUpParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        centerUpParams.weight = 1;
        userProtocolPrivacyLayout.addView(userProtocolTxt,centerUpParams);
        TextView privacyTxt = new TextView(context);
        privacyTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, OActivity.class);
                intent.putExtra("title","隐私政策");
                intent.putExtra("flg",1);
                context.startActivity(intent);
            }
        });
        privacyTxt.setText("《隐私政策》");
        privacyTxt.setTextSize(14);
        privacyTxt.setGravity(Gravity.CENTER);
        privacyTxt.setTextColor(Color.BLUE);
        LinearLayout.LayoutParams centerDownParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Weight is shared out after margins. Each link therefore gets half of what remains after
        // this 25 dp: a 300 px row at density 2.75 loses 69 px, leaving 115.5 px per link.
        centerDownParams.leftMargin = dip2px(context,25);
        centerDownParams.weight = 1;
        userProtocolPrivacyLayout.addView(privacyTxt,centerDownParams);
        LinearLayout downLayout = new LinearLayout(context);
        downLayout.setOrientation(LinearLayout.HORIZONTAL);
        downLayout.setBackgroundColor(Color.WHITE);
        // The button row is a fixed 40 dp tall, with 25 dp above it and 30 dp below it closing off
        // the card.
        LinearLayout.LayoutParams downParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip2px(context,40));
        downParams.bottomMargin = dip2px(context,30);
        downParams.topMargin = dip2px(context,25);
        downParams.leftMargin = dip2px(context,15);
        downParams.rightMargin = dip2px(context,15);
        backgroundLayout.addView(downLayout, downParams);
        // The decline button, which calls onDecline.
        Button noBtm = new Button(context);
        noBtm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the callback so the dialog is no longer showing when the
                // listener finishes the activity.
                dismiss();
                listener.onDecline();
            }
        });
        noBtm.setText("退出");
        noBtm.setTextSize(12);
        noBtm.setGravity(Gravity.CENTER);
        noBtm.setTextColor(Color.WHITE);
        // A teal pill background with 20 dp corners. The accept button uses this same drawable.
        GradientDrawable gd2 = new GradientDrawable();
        gd2.setColor(Color.rgb(23,203,160));
        gd2.setCornerRadius(dip2px(context,20));
        noBtm.setBackgroundDrawable(gd2);
        // Both buttons are 35 dp tall inside the 40 dp row and split its width by weight 1. The 25
        // dp margins on their facing sides leave 50 dp between them.
        LinearLayout.LayoutParams noParams = new LinearLayout.LayoutParams(0, dip2px(context,35));
        noParams.weight = 1;
        noParams.rightMargin = dip2px(context,25);
        downLayout.addView(noBtm,noParams);
        // 按钮----------------------同意
        Button yesBtm = new Button(context);
        yesBtm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the decline button: dismiss first, then onAccept.
                dismiss();
                listener.onAccept();
            }
        });
        yesBtm.setText("同意");
        yesBtm.setTextSize(12);
        yesBtm.setGravity(Gravity.CENTER);
        yesBtm.setTextColor(Color.WHITE);
        yesBtm.setBackgroundDrawable(gd2);
        LinearLayout.LayoutParams yesParams = new LinearLayout.LayoutParams(0, dip2px(context,35));
        yesParams.weight = 1;
        yesParams.leftMargin = dip2px(context,25);
        downLayout.addView(yesBtm, yesParams);
        // The transparent root becomes the content, not the card, so the card's centring rule
        // works against the whole window.
        setContentView(rootLayout);
        // 点击返回键，是否取消当前的alert对话框，设置false，点击返回键，无法取消；设置true，则可以取消。
        setCanceledOnTouchOutside(true);
        // setCanceledOnTouchOutside(true) also turns cancelable on. This later call turns it off
        // again, so only the two buttons close the dialog.
        setCancelable(false);
        // Transparent window background so only the rounded card is drawn, not the default dialog
        // frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(android.R.color.transparent)));
        // Full-screen window; the root layout centres the card inside it.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    /**
     * Replaces any earlier listener. Only the latest one receives the button callbacks.
     */
    public void setListener(ChoiceListener listener) {
        this.listener = listener;
    }
    /**
     * Implemented by the dialog's owner. The two methods match the two buttons of the bottom row,
     * left to right.
     */
    interface ChoiceListener{
        void onDecline();
        void onAccept();
    }
}
