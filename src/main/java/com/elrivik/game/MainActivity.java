/*
 * Hosts the game as one full-screen WebView that loads an index page from the app's assets, and
 * bridges that page to native Android behaviour. Lifecycle callbacks forward pause, resume and
 * back presses to optional page functions, and pause and resume only reach the page while it is on
 * the asset index URL. Auth deep links are parsed by handleAuthIntent into pendingAuthUri and
 * delivered by dispatchAuthCallback once pageLoaded is true. Immersive mode is reapplied after
 * activity results, focus gain, resume, configuration changes and keyboard dismissal.
 */
package com.elrivik.game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.startup.AssetLoaderConfig;
import app.startup.DisplayCutoutHelper;
import app.startup.StartupTask;

import androidx.profileinstaller.ProfileInstallerInitializer;

import app.update.ActivityHolder;
import app.update.AppWebViewClient;
import app.update.AssetWebChromeClient;
import app.update.ExitDialogCallback;
import app.update.JsBridge;
import app.update.UpdateManager;
import app.update.WindowInsetsHelper;

import app.webasset.AssetPathPair;

import assetloader.AssetPathHandler;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Request codes that let onActivityResult tell a file-picker result from a save-document
     * result.
     */
    public static final int PICK_FILE_REQUEST = 7101;
    public static final int CREATE_RECORD_REQUEST = 7102;
    public WebView webView;
    public UpdateManager fetcher;
    /**
     * Pending WebView file-chooser answer; it is cleared before being invoked in onActivityResult,
     * or answered with null in onDestroy, so it is called at most once.
     */
    public ValueCallback<Uri[]> filePickerCallback;
    /**
     * Bytes to write into the document chosen for CREATE_RECORD_REQUEST; taken and cleared as soon
     * as that result arrives, even if the save is cancelled.
     */
    public byte[] pendingFileData;
    /**
     * onBackPressed ignores presses while either flag is true; backRequested is set before asking
     * the page, so repeated presses during one query are dropped.
     */
    public boolean backBlocked;
    public boolean backRequested;
    public boolean resumed;
    /**
     * Kept current by the insets listener on API 30 and up; while true, applyImmersiveMode leaves
     * the system bars shown.
     */
    public boolean imeVisible;
    public FrameLayout rootLayout;
    public boolean pageLoaded;
    public String pendingAuthUri;

    public final void handleAuthIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        Uri uri = intent.getData();
        if (uri == null
                || !getPackageName().equals(uri.getScheme())
                || !"auth".equals(uri.getEncodedAuthority())
                || !"/callback".equals(uri.getEncodedPath())) {
            return;
        }
        // Rejects URIs with a fragment or longer than 4096 characters, since the string is later
        // embedded in a JavaScript call.
        if (uri.getFragment() != null || uri.toString().length() > 4096) return;

        pendingAuthUri = uri.toString();
        // Clearing the data means a later pass over the same Intent object finds no URI and leaves
        // pendingAuthUri unchanged.
        intent.setData(null);
    }

    /**
     * Delivers the stored URI at most once: it is cleared before evaluation. If the page is not
     * loaded or not on the index URL, the URI stays pending for the next call from onNewIntent or
     * onResume.
     */
    public final void dispatchAuthCallback() {
        if (!pageLoaded || webView == null) return;
        if (!"https://appassets.androidplatform.net/assets/index.html".equals(webView.getUrl())) return;
        if (pendingAuthUri == null) return;

        String uri = pendingAuthUri;
        pendingAuthUri = null;
        // JSONObject.quote yields an escaped, quoted string literal, and the optional call ?.()
        // makes this a no-op when the page defines no handler.
        webView.evaluateJavascript(
                "window.stickersGoogleCallback?.(" + JSONObject.quote(uri) + ")",
                null);
    }

    /**
     * On API 30 and up, uses the insets controller and hides system bars only when the keyboard is
     * not visible; older versions set the legacy sticky full-screen flags every time.
     */
    public final void applyImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsHelper.disableFitSystemWindows(getWindow());
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                WindowInsetsHelper.applyBarsBehavior(controller);
                if (!imeVisible) controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Calls the page's resume or pause hook according to the current value of resumed, so callers
     * must set that flag first.
     */
    public final void notifyResumeState() {
        if (webView != null && "https://appassets.androidplatform.net/assets/index.html".equals(webView.getUrl())) {
            webView.evaluateJavascript(resumed
                            ? "window.stickersNativeResume?.()"
                            : "window.stickersNativePause?.()",
                    null);
        }
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == PICK_FILE_REQUEST && filePickerCallback != null) {
            ValueCallback<Uri[]> cb = filePickerCallback;
            filePickerCallback = null;
            // Only intent.getData() is passed on, as a one-element array; a cancelled or empty
            // result sends null to the chooser callback.
            Uri[] result = (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null)
                    ? new Uri[]{intent.getData()} : null;
            cb.onReceiveValue(result);
        }
        if (requestCode == CREATE_RECORD_REQUEST) {
            // The buffer is cleared before the outcome is checked, so a cancelled or failed save
            // discards the data.
            byte[] data = pendingFileData;
            pendingFileData = null;
            if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null && data != null) {
                try {
                    // Mode "wt" truncates the chosen document before writing; a null stream is
                    // thrown as a failure so that it shows the same error toast.
                    try (OutputStream os = getContentResolver().openOutputStream(intent.getData(), "wt")) {
                        if (os == null) throw new Exception();
                        os.write(data);
                        Toast.makeText(this, "기록 파일을 저장했습니다.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ignored) {
                    Toast.makeText(this, "기록 내보내기 실패", Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Returning from another activity can bring back the system bars, so they are hidden again
        // here.
        applyImmersiveMode();
    }

    /**
     * super is never called, so the activity is not finished here; ExitDialogCallback receives the
     * page's boolean result and decides what happens next.
     */
    @Override public final void onBackPressed() {
        if (webView == null || backBlocked || backRequested || !resumed) return;
        backRequested = true;
        // The page decides whether it handled the back press
        webView.evaluateJavascript("Boolean(window.stickersNativeBack?.())",
                new ExitDialogCallback(this));
    }

    @Override public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reruns the insets listener so the padding matches the new orientation or size.
        if (rootLayout != null) rootLayout.requestApplyInsets();
        if (resumed) applyImmersiveMode();
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleAuthIntent(getIntent());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // Cutout mode is set on the window attributes before any content view is attached.
            DisplayCutoutHelper.enableShortEdgeCutout(attributes);
            getWindow().setAttributes(attributes);
        }

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.rgb(23, 27, 34));
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(23, 27, 34));
        rootLayout.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            rootLayout.setOnApplyWindowInsetsListener((view, windowInsets) -> {
                Insets bars = windowInsets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                Insets ime = windowInsets.getInsets(WindowInsets.Type.ime());
                // Each side is padded by the larger of bars/cutout and keyboard: with a 48 px
                // navigation bar and an 800 px keyboard at the bottom, the bottom padding becomes
                // 800 and the WebView shrinks above the keyboard.
                int left = Math.max(bars.left, ime.left);
                int top = Math.max(bars.top, ime.top);
                int right = Math.max(bars.right, ime.right);
                int bottom = Math.max(bars.bottom, ime.bottom);
                // Padding is only reset when it differs, which avoids a relayout on every insets
                // dispatch.
                if (view.getPaddingLeft() != left
                        || view.getPaddingTop() != top
                        || view.getPaddingRight() != right
                        || view.getPaddingBottom() != bottom) {
                    view.setPadding(left, top, right, bottom);
                }
                boolean wasVisible = imeVisible;
                imeVisible = windowInsets.isVisible(WindowInsets.Type.ime());
                // When the keyboard has just closed while resumed, StartupTask with id 3 falls to
                // its default branch and hides the bars again.
                if (wasVisible && !imeVisible && resumed) {
                    view.post(new StartupTask(this, 3));
                }
                // The insets are already applied as padding, so they are consumed here
                WindowInsets.Builder builder = new WindowInsets.Builder(windowInsets);
                return WindowInsetsHelper.withEmptyInsets(builder, WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime())
                        .build();
            });
        }
        // Triggers the first insets pass so the padding is set before the page appears.
        rootLayout.requestApplyInsets();

        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setTextZoom(100);
        settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);

        // Builds one AssetLoaderConfig for this activity, wraps it in an AssetPathPair, wraps each
        // pair's handler in an AssetPathHandler, and passes the combined loader config to the WebView
        // client.
        ArrayList<AssetPathPair> assetPaths = new ArrayList<>();
        assetPaths.add(new AssetPathPair(new AssetLoaderConfig(this)));
        ArrayList<AssetPathHandler> handlers = new ArrayList<>();
        for (AssetPathPair pair : assetPaths) handlers.add(new AssetPathHandler(pair.handler));
        AssetLoaderConfig assetLoader = new AssetLoaderConfig(handlers);
        webView.setWebViewClient(new AppWebViewClient(this, assetLoader));
        webView.setWebChromeClient(new AssetWebChromeClient(this));
        // The fetcher is created before the page loads; onDestroy stops it and shuts down its
        // executor.
        fetcher = new UpdateManager(this, new ActivityHolder(this));
        // Exposed to page scripts as window.StickersNative and removed again in onDestroy before
        // the WebView is destroyed.
        webView.addJavascriptInterface(new JsBridge(this), "StickersNative");
        webView.loadUrl("https://appassets.androidplatform.net/assets/index.html");
        applyImmersiveMode();
        // Task 0 starts the start-up profile install chain, once per launch.
        if (savedInstanceState == null) new StartupTask(new ProfileInstallerInitializer(), getApplicationContext()).run();
    }

    @Override public final void onDestroy() {
        // The closed and cancelled flags are set before the connection is disconnected and the
        // executor is interrupted with shutdownNow.
        if (fetcher != null) {
            // Stop the fetcher and abort any running connection
            fetcher.closed = true;
            fetcher.cancelled = true;
            HttpURLConnection connection = fetcher.connection;
            if (connection != null) {
                connection.disconnect();
            }
            fetcher.executor.shutdownNow();
        }
        // Answers any open file chooser with null so the page is not left waiting for a result.
        if (filePickerCallback != null) {
            filePickerCallback.onReceiveValue(null);
            filePickerCallback = null;
        }
        if (webView != null) {
            webView.removeJavascriptInterface("StickersNative");
            // The WebView is detached from its parent before destroy() and then nulled, so later
            // callbacks that check webView do nothing.
            if (webView.getParent() instanceof FrameLayout) {
                ((FrameLayout) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent; the callback is dispatched at once
        // if the page is ready, otherwise it waits for onResume.
        setIntent(intent);
        handleAuthIntent(intent);
        dispatchAuthCallback();
    }

    @Override public final void onPause() {
        // The page is told it is pausing before the WebView itself is paused, and the
        // keep-screen-on flag is dropped while the activity is in the background.
        resumed = false;
        notifyResumeState();
        if (webView != null) webView.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override public final void onResume() {
        super.onResume();
        // resumed is set before notifyResumeState so the page receives its resume hook, and any
        // auth URI that arrived while paused is delivered here.
        resumed = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (webView != null) webView.onResume();
        notifyResumeState();
        dispatchAuthCallback();
        applyImmersiveMode();
        if (rootLayout != null) rootLayout.requestApplyInsets();
    }

    @Override public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog closes, can leave the bars visible, so
        // immersive mode and the insets are reapplied.
        if (hasFocus && resumed) {
            applyImmersiveMode();
            if (rootLayout != null) rootLayout.requestApplyInsets();
        }
    }

}
