/*
 * Does Android's part for the start and the tests: launches MainActivity under Robolectric with
 * the stub update backend on this machine, asks the app's own WebViewClient for URLs, lets the
 * update worker's posts reach the page, and stands in for the installer's session.
 */
package com.elrivik.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.update.JsBridge;

import backend.StubBackend;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

final class Host {
  static final String INDEX = "https://appassets.androidplatform.net/assets/index.html";
  /** The folder the stub backend serves. */
  static File updates;

  static MainActivity launch() throws Exception {
    if (updates == null) {
      updates = Files.createTempDirectory("updates").toFile();
      int port = StubBackend.start(updates).getAddress().getPort();
      System.setProperty("stickers.backend", "https://localhost:" + port);
    }
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The WebView has loaded the page: its client hears so.
    shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, INDEX);
    return activity;
  }

  static JsBridge bridge(MainActivity activity) {
    return (JsBridge) shadowOf(activity.webView).getJavascriptInterface("StickersNative");
  }

  static WebResourceRequest request(String url) {
    Uri uri = Uri.parse(url);
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return uri; }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  static WebResourceResponse get(MainActivity activity, String url) {
    return shadowOf(activity.webView).getWebViewClient()
      .shouldInterceptRequest(activity.webView, request(url));
  }

  /** Waits for the update job to end, runs what it posted, and returns the page's last call. */
  static String settle(MainActivity activity) throws InterruptedException {
    while (activity.fetcher.running) Thread.sleep(10);
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(activity.webView).getLastEvaluatedJavascript();
  }

  /**
   * Android's installer session: commit keeps the status receiver, through which a test answers as
   * the installer does (Robolectric's own session answers at once, without a status).
   */
  @Implements(PackageInstaller.Session.class)
  public static class InstallerSession extends ShadowPackageInstaller.ShadowSession {
    static IntentSender status;

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
      status = statusReceiver;
    }
  }
}
