/*
 * Does Android's part for the start and the tests: launches MainActivity under Robolectric with
 * the stub update backend on this machine, asks the app's own WebViewClient for URLs, and lets
 * the update worker's posts reach the page.
 */
package com.elrivik.game;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import backend.StubBackend;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.robolectric.Robolectric;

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
}
