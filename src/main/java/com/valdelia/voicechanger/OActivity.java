/*
 * Shows a white full-screen page holding one WebView, which loads one of two fixed web pages
 * chosen by the integer "flg" extra of the starting intent. onCreate builds the layout and sets up
 * the WebView. It then installs a client that keeps http and https navigation inside the view and
 * passes other schemes to external apps. The back key walks the WebView history before leaving the
 * screen, and onDestroy clears cookies and cache, then detaches and destroys the view. A click
 * from any view that uses this activity as its listener closes the screen.
 */
package com.valdelia.voicechanger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class OActivity extends Activity implements View.OnClickListener {
    private WebView webView;
    /**
     * Page selector read from the "flg" extra. Values 1 and 2 each pick a page, while the default
     * 0 or any other value loads nothing and leaves the view blank.
     */
    private int mode;

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getIntent().getIntExtra("flg", 0);
        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setBackgroundColor(Color.WHITE);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);
        // The WebView is added after setContentView and fills the root layout, so it covers the
        // whole white background.
        webView = new WebView(this);
        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.addView(webView, webParams);
        WebSettings webSettings = webView.getSettings();
        // Remote debugging of WebView contents is a static, process-wide switch that only exists
        // from KitKat (API 19), so the version check keeps older devices from calling a method
        // they lack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // With display controls turned off just above, pinch zoom works but no on-screen zoom
        // buttons appear.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        // Combined with the wide viewport, overview mode zooms the page out so that its width fits
        // the screen.
        webSettings.setLoadWithOverviewMode(true);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WebSettings.ZoomDensity zoomDensity;
        // Maps screen density to a default zoom. Xhigh, tv and high give FAR, medium gives MEDIUM
        // and low gives CLOSE. Any other density falls to MEDIUM: a 320 dpi xhigh device gets FAR,
        // while a 480 dpi xxhigh device gets MEDIUM.
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_XHIGH:
                zoomDensity = WebSettings.ZoomDensity.FAR;
                break;
            case DisplayMetrics.DENSITY_TV:
                zoomDensity = WebSettings.ZoomDensity.FAR;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                zoomDensity = WebSettings.ZoomDensity.FAR;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                zoomDensity = WebSettings.ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_LOW:
                zoomDensity = WebSettings.ZoomDensity.CLOSE;
                break;
            default:
                zoomDensity = WebSettings.ZoomDensity.MEDIUM;
        }
        webSettings.setDefaultZoom(zoomDensity);
        // This second layout call replaces the SINGLE_COLUMN value set earlier, so NARROW_COLUMNS
        // is the one in effect.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // The app cache is kept under the application's own cache directory.
        webSettings.setAppCachePath(getApplication().getCacheDir().getAbsolutePath());
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        if (mode == 1) webView.loadUrl("http://cdn.example/resourcelabel/word/Jx3vIlZwq7yyGj9REez.html");
        if (mode == 2) webView.loadUrl("http://cdn.example/resourcelabel/word/0d1M0Uu04hMXR9IozXP.html");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // http(s) stays in the WebView, other schemes go to an external app
                    if (Uri.parse(url).getScheme().contains("http")) {
                        view.loadUrl(url);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing the component leaves the intent to be resolved only by its
                        // action, category and data.
                        intent.setComponent(null);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                    return false;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // createInstance must run before getInstance on this older cookie API. The sync call then
        // pushes the removal of every cookie in the app's WebView store to storage.
        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
        // Teardown order: drop the clients, turn off JavaScript, clear the cache including disk
        // files, detach the view from its parent and destroy it. Setting the field to null
        // afterwards makes any repeat pass skip this block.
        if (this.webView != null) {
            this.webView.setWebChromeClient(null);
            this.webView.setWebViewClient(null);
            this.webView.getSettings().setJavaScriptEnabled(false);
            this.webView.clearCache(true);
            ((ViewGroup) this.webView.getParent()).removeView(this.webView);
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Non-back keys go to the default handling. Back steps to the previous page while history
        // exists, and otherwise runs onBackPressed to leave; both back paths return true to
        // consume the key.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (!this.webView.canGoBack()) {
            onBackPressed();
            return true;
        }
        this.webView.goBack();
        return true;
    }
}
