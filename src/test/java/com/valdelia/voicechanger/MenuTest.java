/*
 * Drives MainActivity through inherited helpers and checks what happens around its pages: the back
 * key walking from files to record page and then to a quit or rating dialog, the stored rating,
 * ad-removal and end-promotion choices, banners and interstitials that stop once removal is
 * bought, and the music volume set at start. Dialogs are answered by clicking an AlertDialog
 * button and idling the main looper. Several tests call start() again to check that a stored
 * choice holds at the next launch.
 */
package com.valdelia.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.android.vending.billing.BillingService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Back, the rating prompt, ads and their removal, the end promotion and the volume. */
public class MenuTest extends AppRun {
    /**
     * Casts the latest dialog without a check, so a caller whose latest dialog is not an
     * AlertDialog fails with ClassCastException.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog on screen; its answer comes through the main looper. */
    private static void answer(int button) {
        dialog().getButton(button).performClick();
        // Idling runs every task already queued on the main looper, so the button's listener and
        // whatever it posts have finished before the caller's next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The title is read through the shadow because AlertDialog has no public getter for it.
     */
    private static CharSequence title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle();
    }

    @Test
    public void backWalksThePagesThenLeaves() throws Exception {
        start();
        pass(300);
        // The walk below expects no promotion dialog after 300 ms, since a pending one is what
        // back opens in the promotion test.
        assertNull(app.endPromoDialog);
        press(app.recordMainText);
        pass(150);
        assertTrue(app.fileView.isShown());
        // From the files page, back returns to the record page with no dialog.
        app.onBackPressed();
        assertTrue(app.recordView.isShown());
        app.openListView();
        // Back from the list page asks to quit; the positive answer sets the static
        // MainActivity.released flag and lands on the record page instead of closing.
        app.onBackPressed();
        assertEquals(app.getString(R.string.quit_title), title(dialog()));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(MainActivity.released);
        assertTrue(app.recordView.isShown());
        // From the record page, back finishes the activity outright.
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test
    public void ratingPromptAfterTwoRecordings() throws Exception {
        start();
        record(100);
        app.openRecordView();
        record(100);
        app.openRecordView();
        // After two recordings, back on the record page shows the rating prompt instead of
        // finishing.
        app.onBackPressed();
        assertEquals(app.getString(R.string.app_quit_title), title(dialog()));
        answer(AlertDialog.BUTTON_POSITIVE);
        // The positive answer opens the store page of the app's package, stores choice 2 and keeps
        // the activity alive; only the following back finishes it.
        assertEquals("market://details?id=com.valdelia.voicechanger", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(2, app.getRateChoise());
        assertFalse(app.isFinishing());
        app.onBackPressed();
        assertTrue(app.isFinishing());

        // Resetting the choice to 0 brings the prompt back: the negative answer stores 1, while
        // the neutral answer leaves 0 so the prompt can come again.
        app.setRateChoise(0);
        app.onBackPressed();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, app.getRateChoise());
        app.setRateChoise(0);
        app.onBackPressed();
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, app.getRateChoise());
    }

    @Test
    public void onlyAConfirmedPurchaseRemovesTheAds() {
        start();
        assertTrue(app.buyView.isShown());
        press(app.buyView);
        assertEquals(app.getString(R.string.remove_ads), title(dialog()));
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent purchase = shadowOf(app).getNextStartedActivityForResult().intent;
        Intent result = new Intent().putExtra(BillingService.EXTRA_ITEM, BillingManager.ITEM_REMOVE_ADS);
        // A cancelled result, and an OK result that the store does not confirm, both leave the ads
        // and the stored choice at 0.
        shadowOf(app).receiveResult(purchase, Activity.RESULT_CANCELED, null);
        shadowOf(app).receiveResult(purchase, Activity.RESULT_OK, result);
        assertFalse(app.isBuy);
        assertEquals(0, app.getBuyChoise());
        assertTrue(app.adViewHome.isShown());

        // Once the store holds the item bought, the same OK result is confirmed: choice 1, buy
        // icon invisible and both banners hidden.
        BillingService.setBought(BillingManager.ITEM_REMOVE_ADS, true);
        shadowOf(app).receiveResult(purchase, Activity.RESULT_OK, result);
        assertEquals(1, app.getBuyChoise());
        assertEquals(View.INVISIBLE, app.buyView.getVisibility());
        assertFalse(app.adViewHome.isShown());
        app.openListView();
        assertFalse(app.adView.isShown());

        // A fresh start reads the stored choice and keeps the icon and banner hidden.
        start();
        assertEquals(View.INVISIBLE, app.buyView.getVisibility());
        assertFalse(app.adViewHome.isShown());
    }

    @Test
    public void billingTakesOnlyItsOwnResultAndHidesTheIconWithoutAStore() {
        start();
        BillingService.setBought(BillingManager.ITEM_REMOVE_ADS, true);
        Intent result = new Intent().putExtra(BillingService.EXTRA_ITEM, BillingManager.ITEM_REMOVE_ADS);
        // A result under a request code other than REQUEST_BUY is refused, even for an item the
        // store holds as bought.
        assertFalse(app.billingManager.handleActivityResult(BillingManager.REQUEST_BUY + 1, Activity.RESULT_OK, result));
        assertFalse(app.isBuy);

        BillingService.setBought(BillingManager.ITEM_REMOVE_ADS, false);
        // With the store unreachable at start, the app flags a problem and keeps the buy icon
        // invisible, also after changing page.
        BillingService.setReachable(false);
        start();
        assertTrue(app.isProblem);
        assertEquals(View.INVISIBLE, app.buyView.getVisibility());
        app.openRecordView();
        assertEquals(View.INVISIBLE, app.buyView.getVisibility());
    }

    @Test
    public void adsBetweenPagesAndOnThemUntilBought() throws Exception {
        start();
        assertTrue(app.adViewHome.isShown());
        press(app.recordMainText);
        assertFalse(app.fileView.isShown());
        // The files page appears only after 100 ms of main-looper time, not at the press itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(app.fileView.isShown());
        assertTrue(app.adView.isShown());

        // With the removal bought, the same press shows the page at once, with no banner, and no
        // interstitial is offered.
        app.setBuyChoise();
        start();
        press(app.recordMainText);
        assertTrue(app.fileView.isShown());
        assertFalse(app.adView.isShown());
        assertFalse(app.displayInterstitial());
    }

    /**
     * Starts the app and polls up to 100 times, 20 ms apart, stopping at the first promotion
     * dialog; if none arrives it returns with the dialog still null, which the third round relies
     * on.
     */
    private void promotion() throws InterruptedException {
        start();
        for (int i = 0; i < 100 && app.endPromoDialog == null; i++) {
            pass(20);
        }
    }

    @Test
    public void endPromotionOfferedOnBackUntilTakenOrRefused() throws Exception {
        // Serves each request path as a file under the local stubs directory with status 200, so
        // the promotion's images can load from localhost.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8642), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(new File("stubs" + exchange.getRequestURI().getPath()).toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            promotion();
            app.onBackPressed();
            assertTrue(app.endPromoDialog.isShowing());
            // Views 100 to 102 of the dialog each hold a decoded bitmap.
            for (int id = 100; id <= 102; id++) {
                assertNotNull(((BitmapDrawable) ((ImageView) app.endPromoDialog.findViewById(id)).getDrawable()).getBitmap());
            }
            // View 100 refuses: the refusal count becomes 1 and the app finishes.
            app.endPromoDialog.findViewById(100).performClick();
            assertEquals(1, app.getNoCount());
            assertTrue(app.isFinishing());

            promotion();
            app.onBackPressed();
            // View 101 takes the offer: it opens the store page of the promoted package and stores
            // choice 1.
            app.endPromoDialog.findViewById(101).performClick();
            assertEquals("market://details?id=com.valdelia.promoted", shadowOf(app).getNextStartedActivity().getDataString());
            assertEquals(1, app.getAdChoice());

            // Once taken, the offer is not made again until the promote code is set back to 1,
            // after which it shows and the code moves on to 2.
            promotion();
            assertNull(app.endPromoDialog);
            app.setPromoteCode(1);
            promotion();
            assertNotNull(app.endPromoDialog);
            assertEquals(2, app.getPromoteCode());
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void musicVolumeRaisedToThreeQuartersNeverLowered() {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // With a maximum of 15, a volume of 2 is raised to three quarters: 15 × 3 / 4 = 11.25,
        // kept as 11.
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        start();
        assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A volume of 14, already above 11, is left as it is.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 14, 0);
        start();
        assertEquals(14, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
