/*
 * Drives NsActivity's first start through the consent dialog with Robolectric and checks both
 * answers and the pages behind the policy links. The find helper locates views by their visible
 * text, so these tests depend on the dialog's exact labels. Accepting must store the isFirst flag
 * and lead to MainActivity. Declining must finish without starting anything and leave the question
 * for the next start. The last test covers the OActivity page's loading, link handling and back
 * key.
 */
package com.valdelia.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The first start's consent dialog and the policy pages it links. */
public class ConsentTest extends AppRun {
    /**
     * A depth-first search that returns the first TextView whose text equals text, or null.
     * Buttons match as well, since Button extends TextView.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void consentAskedOnceThenTheRecordPage() {
        NsActivity first = Robolectric.buildActivity(NsActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConsentDialog && dialog.isShowing());
        find(dialog.getWindow().getDecorView(), "同意").performClick();
        assertFalse(dialog.isShowing());
        assertTrue(first.isFinishing());
        // Accepting writes isFirst = 1 to the loginUser preferences. The default 0 would mean
        // nothing was stored.
        assertEquals(1, first.getSharedPreferences("loginUser", 0).getInt("isFirst", 0));
        Intent main = shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // The intent NsActivity started is reused to build MainActivity, as the system would
        // launch it.
        controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        app = controller.get();
        assertTrue(app.recordView.isShown());
        assertEquals(R.drawable.mic, shadowOf(app.recordView.getDrawable()).getCreatedFromResId());
        assertSame(MainActivity.tf, app.pressText.getTypeface());

        // Once consent is stored, a later NsActivity shows no new dialog, so the latest dialog is
        // still the first one, and it goes straight to MainActivity.
        NsActivity later = Robolectric.buildActivity(NsActivity.class).setup().get();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void declineLeavesAndAsksAgain() {
        NsActivity first = Robolectric.buildActivity(NsActivity.class).setup().get();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "退出").performClick();
        assertTrue(first.isFinishing());
        assertNull(shadowOf(first).getNextStartedActivity());
        // Kept so the next start can be shown to create a dialog of its own.
        Dialog finished = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(NsActivity.class).setup();
        // Declining stored nothing, so the next start builds and shows a fresh consent dialog.
        assertTrue(ShadowDialog.getLatestDialog() != finished && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void policyLinksOpenTheirPagesWhichKeepWebLinksAndWalkBack() {
        NsActivity start = Robolectric.buildActivity(NsActivity.class).setup().get();
        View card = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(card, "《隐私政策》").performClick();
        // The privacy link passes flg 1 and the agreement link passes flg 2.
        assertEquals(1, shadowOf(start).getNextStartedActivity().getIntExtra("flg", 0));
        find(card, "《用户协议》").performClick();
        Intent agreement = shadowOf(start).getNextStartedActivity();
        assertEquals(OActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals(2, agreement.getIntExtra("flg", 0));

        OActivity page = Robolectric.buildActivity(OActivity.class, agreement).setup().get();
        // The WebView is the first child of the first child of the activity's content view.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        assertTrue(shadow.getLastLoadedUrl().endsWith("/0d1M0Uu04hMXR9IozXP.html"));

        // An https link is loaded in the same WebView, while a mailto link goes to another app
        // through an ACTION_VIEW intent. Both calls return true.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/terms"));
        assertEquals("https://example.org/terms", shadow.getLastLoadedUrl());
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@example.org"));
        Intent mail = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:help@example.org", mail.getDataString());

        // Keys other than back leave the page open.
        page.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(page.isFinishing());
        shadow.setCanGoBack(true);
        // Back walks the WebView history while it can go back, and only finishes the page once it
        // can't.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadow.setCanGoBack(false);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }
}
