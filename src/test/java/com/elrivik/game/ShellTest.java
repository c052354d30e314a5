/*
 * What the shell does, each through MainActivity as Robolectric launches it, then the
 * rules they rest on: the request filter, the sign-in, export and deep-link checks, the back locks.
 */
package com.elrivik.game;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.profileinstaller.ProfileVerifier;
import androidx.test.platform.app.InstrumentationRegistry;

import app.update.JsBridge;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Most tests start through Host.launch, which starts the stub backend once per run and points the
 * stickers.backend property at it, so update fetches stay on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
  /**
   * A sign-in link in the app's own scheme. The check tests append to it or alter it to build
   * near-misses that must be refused.
   */
  private static final String CALLBACK = "com.elrivik.game://auth/callback?code=abc";
  /**
   * A Google authorize URL whose redirect_uri is the URL-encoded backend callback. The refusal
   * test changes one part of it at a time.
   */
  private static final String GOOGLE = "https://accounts.google.com/o/oauth2/v2/auth?client_id=c"
    + "&redirect_uri=https%3A%2F%2Fbackend.example%2Fauth%2Fv1%2Fcallback";
  /**
   * Drives lifecycle calls such as pause, resume, new intent and destroy on an already launched
   * activity.
   */
  private static final Instrumentation ANDROID = InstrumentationRegistry.getInstrumentation();

  /**
   * Tests call evaluateJavascript("", null) to reset this to "" before checking that nothing new
   * was run.
   */
  private static String js(MainActivity activity) {
    return shadowOf(activity.webView).getLastEvaluatedJavascript();
  }

  /**
   * Runs what was posted to the main thread, such as runOnUiThread tasks, dialog click handlers
   * and delayed posts.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Intent view(String uri) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
  }

  /**
   * Keeps only the system-bar bits of the requested visible types, so 0 means the bars are hidden.
   */
  private static int systemBarsShown(MainActivity activity) {
    return activity.getWindow().getInsetsController().getRequestedVisibleTypes()
      & WindowInsets.Type.systemBars();
  }

  /**
   * A 40-pixel top bar, a 48-pixel bottom bar, and an 800-pixel keyboard when it is shown. The
   * bottom padding follows the keyboard while it is open (800) and falls back to the bar (48) when
   * it closes.
   */
  private static WindowInsets insets(boolean keyboard) {
    return new WindowInsets.Builder()
      .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 48))
      .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, keyboard ? 800 : 0))
      .setVisible(WindowInsets.Type.ime(), keyboard)
      .build();
  }

  @Test
  public void launchShowsTheIndexPageFullScreenWithTheBridge() throws Exception {
    MainActivity activity = Host.launch();
    assertEquals(Host.INDEX, shadowOf(activity.webView).getLastLoadedUrl());
    assertEquals(activity.rootLayout, activity.webView.getParent());
    assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
    assertFalse(activity.webView.getSettings().getAllowFileAccess());
    assertTrue(shadowOf(activity.webView).getJavascriptInterface("StickersNative") instanceof JsBridge);
    // The pause test checks that this flag is cleared again.
    assertNotEquals(0, activity.getWindow().getAttributes().flags
      & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
      activity.getWindow().getInsetsController().getSystemBarsBehavior());
    assertEquals(0, systemBarsShown(activity));
  }

  @Test
  public void bundledFilesAreServedAndNavigationStaysOnTheIndex() throws Exception {
    MainActivity activity = Host.launch();
    android.webkit.WebResourceResponse page = Host.get(activity, Host.INDEX);
    assertEquals("text/html", page.getMimeType());
    // The marker text shows that the app's bundled index is served, not an empty page.
    assertTrue(new String(page.getData().readAllBytes(), UTF_8).contains("stickersUpdateEvent"));
    // A missing asset gets a response with no data rather than null, so the request is not left
    // for the WebView to load itself.
    assertNull(Host.get(activity, "https://appassets.androidplatform.net/assets/missing.png").getData());
    WebViewClient client = shadowOf(activity.webView).getWebViewClient();
    // false leaves the index in the WebView. true for any other URL stops the WebView from
    // navigating there.
    assertFalse(client.shouldOverrideUrlLoading(activity.webView, Host.request(Host.INDEX)));
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, Host.request("https://example.com/")));
    boolean[] cancelled = {false};
    // The handler only records cancel. Passing a null error shows the client cancels without
    // needing error details.
    client.onReceivedSslError(activity.webView, new SslErrorHandler() {
      @Override public void cancel() { cancelled[0] = true; }
    }, null);
    assertTrue(cancelled[0]);
  }

  @Test
  public void requestFilterLetsOnlyTheBackendDataAndBlobThrough() throws Exception {
    MainActivity activity = Host.launch();
    // A doubled slash in the asset path still resolves to index.html.
    assertEquals("text/html",
      Host.get(activity, "https://appassets.androidplatform.net/assets//index.html").getMimeType());
    // Other paths on the asset host, a non-default backend port, and plain http are all answered
    // with an empty body.
    assertEquals(0, Host.get(activity, "https://appassets.androidplatform.net/other/index.html")
      .getData().available());
    // null hands the request back to the WebView. This happens only for the backend's https origin
    // on its default port, and for data: and blob: URLs.
    assertNull(Host.get(activity, "https://backend.example/updates/latest.json"));
    assertNull(Host.get(activity, "data:text/plain,hi"));
    assertNull(Host.get(activity, "blob:https://appassets.androidplatform.net/1"));
    assertEquals(0, Host.get(activity, "https://backend.example:8443/x").getData().available());
    assertEquals(0, Host.get(activity, "http://backend.example/x").getData().available());
  }

  @Test
  public void pageLoadedRunsTheResumeHook() {
    // Built without Host.launch, so onPageFinished has not run yet and pageLoaded starts false.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.webView.evaluateJavascript("", null);
    WebViewClient client = shadowOf(activity.webView).getWebViewClient();
    // A URL with a query does not count as the index, so pageLoaded stays false and no script
    // runs.
    client.onPageFinished(activity.webView, Host.INDEX + "?x");
    assertFalse(activity.pageLoaded);
    assertEquals("", js(activity));
    client.onPageFinished(activity.webView, Host.INDEX);
    assertTrue(activity.pageLoaded);
    // The optional call lets a page without the hook ignore it.
    assertEquals("window.stickersNativeResume?.()", js(activity));
  }

  @Test
  public void pauseAndResumeReachThePage() throws Exception {
    MainActivity activity = Host.launch();
    // Pause tells the page and drops keep-screen-on; resume tells the page again.
    ANDROID.callActivityOnPause(activity);
    assertEquals("window.stickersNativePause?.()", js(activity));
    assertEquals(0, activity.getWindow().getAttributes().flags
      & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    ANDROID.callActivityOnResume(activity);
    assertEquals("window.stickersNativeResume?.()", js(activity));
  }

  @Test
  public void backPressAsksThePageThenOffersExit() throws Exception {
    MainActivity activity = Host.launch();
    activity.onBackPressed();
    assertEquals("Boolean(window.stickersNativeBack?.())", js(activity));
    // The answer "false" means the page did not handle back, so the exit dialog opens. Its
    // negative button keeps the app running and clears backBlocked, so the next press asks the
    // page again.
    shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("계속하기", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertFalse(activity.backBlocked);
    activity.onBackPressed();
    shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("종료", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    // The positive button finishes the activity.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backPressIsDroppedWhileAskingWhileTheDialogIsOpenAndWhenHandled() throws Exception {
    MainActivity activity = Host.launch();
    activity.onBackPressed();
    // The first answer is held back. A second press while it is pending evaluates nothing, as the
    // empty js shows.
    ValueCallback<String> answer = shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
    activity.webView.evaluateJavascript("", null);
    activity.onBackPressed();
    assertEquals("", js(activity));
    // "true" means the page handled back, so no dialog opens.
    answer.onReceiveValue("true");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    activity.onBackPressed();
    shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    activity.webView.evaluateJavascript("", null);
    // While the dialog is showing, a press again evaluates nothing.
    activity.onBackPressed();
    assertEquals("", js(activity));
  }

  @Test
  public void rendererCrashDropsTheWebViewAndOffersExit() throws Exception {
    MainActivity activity = Host.launch();
    WebView webView = activity.webView;
    // true marks the crash as handled. The WebView is removed from the layout, destroyed and
    // dropped from the field, and a dialog offers to leave.
    assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
    assertNull(activity.webView);
    assertEquals(0, activity.rootLayout.getChildCount());
    assertTrue(shadowOf(webView).wasDestroyCalled());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("게임 화면 오류", shadowOf(dialog).getTitle().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void signInLinkWaitsForThePageOnAColdAndAWarmStart() throws Exception {
    // JSONObject.quote makes the link a valid JS string literal inside the call.
    String call = "window.stickersGoogleCallback?.(" + JSONObject.quote(CALLBACK) + ")";
    // On a cold start the link waits in pendingAuthUri until the index finishes loading, then it
    // is sent and cleared. On a warm start the page is already loaded, so onNewIntent sends it at
    // once.
    MainActivity cold = Robolectric.buildActivity(MainActivity.class, view(CALLBACK)).setup().get();
    assertEquals(CALLBACK, cold.pendingAuthUri);
    shadowOf(cold.webView).getWebViewClient().onPageFinished(cold.webView, Host.INDEX);
    assertEquals(call, js(cold));
    assertNull(cold.pendingAuthUri);
    MainActivity warm = Host.launch();
    ANDROID.callActivityOnNewIntent(warm, view(CALLBACK));
    assertEquals(call, js(warm));
  }

  @Test
  public void signInLinkChecks() throws Exception {
    MainActivity activity = Host.launch();
    // Refused in turn: a non-VIEW action, another scheme, a longer path, a fragment, and an
    // over-long link; none is kept as pending.
    activity.handleAuthIntent(new Intent(Intent.ACTION_SEND, Uri.parse(CALLBACK)));
    activity.handleAuthIntent(view("other.app://auth/callback?code=abc"));
    activity.handleAuthIntent(view("com.elrivik.game://auth/callbacks?code=abc"));
    activity.handleAuthIntent(view(CALLBACK + "#x"));
    activity.handleAuthIntent(view(CALLBACK + "a".repeat(4096)));
    assertNull(activity.pendingAuthUri);
    Intent intent = view(CALLBACK);
    activity.handleAuthIntent(intent);
    // An accepted intent has its data cleared.
    assertNull(intent.getData());
  }

  @Test
  public void googleSignInOpensTheBrowserOrTellsThePage() throws Exception {
    MainActivity activity = Host.launch();
    JsBridge bridge = Host.bridge(activity);
    // true means the URL was accepted. The browser is started through a main-thread post, hence
    // idle before reading the started intent.
    assertTrue(bridge.openGoogleAuth(GOOGLE));
    idle();
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(GOOGLE, browser.getDataString());
    assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    // checkActivities(true) makes startActivity fail when nothing resolves, as with no browser.
    // The bridge still returns true, but the page is told through stickersGoogleBrowserFailed.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(bridge.openGoogleAuth(GOOGLE));
    idle();
    assertEquals("window.stickersGoogleBrowserFailed?.()", js(activity));
  }

  @Test
  public void googleSignInRefusesOtherUrls() throws Exception {
    MainActivity activity = Host.launch();
    JsBridge bridge = Host.bridge(activity);
    // Refused in turn: null, over-long, http, an explicit port, user info, another host, a
    // fragment, another path, and a redirect_uri on another host. idle then shows no browser was
    // started.
    assertFalse(bridge.openGoogleAuth(null));
    assertFalse(bridge.openGoogleAuth(GOOGLE + "&x=" + "a".repeat(8192)));
    assertFalse(bridge.openGoogleAuth(GOOGLE.replace("https:", "http:")));
    assertFalse(bridge.openGoogleAuth(GOOGLE.replace(".com/", ".com:8443/")));
    assertFalse(bridge.openGoogleAuth(GOOGLE.replace("//", "//user@")));
    assertFalse(bridge.openGoogleAuth(GOOGLE.replace("accounts.", "evil.")));
    assertFalse(bridge.openGoogleAuth(GOOGLE + "#x"));
    assertFalse(bridge.openGoogleAuth(GOOGLE.replace("/v2/auth", "/v3/auth")));
    assertFalse(bridge.openGoogleAuth(GOOGLE.replace("backend.example", "evil.example")));
    idle();
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void recoverySignInOpensTheBackendsAuthorizeUrl() throws Exception {
    MainActivity activity = Host.launch();
    String challenge = "A".repeat(43);
    // A 42-character challenge is refused and a 43-character one accepted.
    assertFalse(Host.bridge(activity).openRecoveryAuth("A".repeat(42)));
    assertTrue(Host.bridge(activity).openRecoveryAuth(challenge));
    idle();
    Uri uri = shadowOf(activity).getNextStartedActivity().getData();
    // The authorize URL points at the backend host, carries the challenge, and redirects back to
    // the app's callback link.
    assertEquals("backend.example", uri.getHost());
    assertEquals("/auth/v1/authorize", uri.getPath());
    assertEquals(challenge, uri.getQueryParameter("code_challenge"));
    assertEquals("com.elrivik.game://auth/callback", uri.getQueryParameter("redirect_to"));
  }

  @Test
  public void exportJsonWritesTheChosenDocument() throws Exception {
    MainActivity activity = Host.launch();
    Host.bridge(activity).exportJson("record.json", "{\"score\":1}");
    idle();
    IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    // 7102 is the export request code. The registered output stream captures what is written to
    // the chosen document, and a toast confirms it.
    assertEquals(7102, picker.requestCode);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    assertEquals("record.json", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
    Uri document = Uri.parse("content://documents/record.json");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
    assertArrayEquals("{\"score\":1}".getBytes(UTF_8), written.toByteArray());
    assertEquals("기록 파일을 저장했습니다.", ShadowToast.getTextOfLatestToast());
    Host.bridge(activity).exportJson("record.json", "{}");
    idle();
    picker = shadowOf(activity).getNextStartedActivityForResult();
    // Nothing is registered for this Uri, so the write fails and the failure toast is shown
    // instead.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
      new Intent().setData(Uri.parse("content://nowhere/record.json")));
    assertEquals("기록 내보내기 실패", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void exportJsonChecksNameSizeAndPendingExport() throws Exception {
    MainActivity activity = Host.launch();
    JsBridge bridge = Host.bridge(activity);
    // The second string has fewer characters than the first but takes 4,500,000 bytes in UTF-8,
    // three per character. Its refusal shows the size is not judged by character count alone; null
    // is refused as well.
    bridge.exportJson("record.json", "a".repeat(2_000_001));
    bridge.exportJson("record.json", "가".repeat(1_500_000));
    bridge.exportJson("record.json", null);
    idle();
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    // An unsafe name is replaced by the default title. The export that follows while the picker is
    // still pending starts no second picker.
    bridge.exportJson("../a.json", "{}");
    bridge.exportJson("second.json", "{}");
    idle();
    assertEquals("Stickers-game-record.json", shadowOf(activity).getNextStartedActivityForResult()
      .intent.getStringExtra(Intent.EXTRA_TITLE));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void fileInputGetsThePickedFile() throws Exception {
    MainActivity activity = Host.launch();
    Uri[][] answer = {null};
    // A stub whose createIntent gives a plain ACTION_GET_CONTENT intent, enough for the chooser to
    // start a picker.
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[0]; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
    };
    assertTrue(shadowOf(activity.webView).getWebChromeClient()
      .onShowFileChooser(activity.webView, value -> answer[0] = value, params));
    IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    // 7101 is PICK_FILE_REQUEST. The picked Uri comes back as a one-element array, and the
    // callback is cleared after its one answer.
    assertEquals(7101, picker.requestCode);
    Uri file = Uri.parse("content://files/a.png");
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
    assertArrayEquals(new Uri[]{file}, answer[0]);
    assertNull(activity.filePickerCallback);
  }

  @Test
  public void insetsPadTheScreenAndClosingTheKeyboardHidesTheBars() throws Exception {
    MainActivity activity = Host.launch();
    // The bars are shown first so the test can see them hidden again later.
    activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
    WindowInsets left = activity.rootLayout.dispatchApplyWindowInsets(insets(true));
    // The root consumes the system-bar insets and turns them into its own padding.
    assertEquals(Insets.NONE, left.getInsets(WindowInsets.Type.systemBars()));
    assertEquals(800, activity.rootLayout.getPaddingBottom());
    assertEquals(40, activity.rootLayout.getPaddingTop());
    assertTrue(activity.imeVisible);
    // Focus while the keyboard is open leaves the bars shown. Closing it resets the bottom padding
    // to 48 and hides the bars through a post, hence idle.
    activity.onWindowFocusChanged(true);
    assertNotEquals(0, systemBarsShown(activity));
    activity.rootLayout.dispatchApplyWindowInsets(insets(false));
    assertEquals(48, activity.rootLayout.getPaddingBottom());
    idle();
    assertEquals(0, systemBarsShown(activity));
  }

  @Test
  public void startupInstallsTheProfileSomeSecondsAfterLaunch() throws Exception {
    Host.launch();
    // After 4 seconds of main-looper time nothing has been logged; after 6 a result line appears.
    // The polling loop waits up to 500 × 10 ms = 5 s for it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    Thread.sleep(200);
    assertTrue(ShadowLog.getLogsForTag("ProfileInstaller").isEmpty());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    for (int i = 0; i < 500 && ShadowLog.getLogsForTag("ProfileInstaller").stream()
        .noneMatch(log -> log.msg.startsWith("result")); i++) {
      Thread.sleep(10);
    }
    assertTrue(ShadowLog.getLogsForTag("ProfileInstaller").stream()
      .anyMatch(log -> log.msg.startsWith("result")));
    // The compilation status can be read once the profile step has run.
    assertNotNull(ProfileVerifier.getCompilationStatusAsync().get(5, TimeUnit.SECONDS));
  }

  @Test
  public void shutdownStopsTheFetcherAnswersTheChooserAndDestroysTheWebView() throws Exception {
    MainActivity activity = Host.launch();
    WebView webView = activity.webView;
    boolean[] answered = {false};
    // A pending chooser that must be answered with null on destroy.
    activity.filePickerCallback = value -> answered[0] = value == null;
    ANDROID.callActivityOnDestroy(activity);
    // Destroy closes the fetcher and shuts its executor down, answers the chooser, removes the
    // bridge, and destroys the WebView before dropping the field.
    assertTrue(activity.fetcher.closed);
    assertTrue(activity.fetcher.executor.isShutdown());
    assertTrue(answered[0]);
    assertNull(shadowOf(webView).getJavascriptInterface("StickersNative"));
    assertTrue(shadowOf(webView).wasDestroyCalled());
    assertNull(activity.webView);
  }
}
