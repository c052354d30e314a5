/*
 * The README's start. Android hosts this app; here Robolectric does. Launches MainActivity as the
 * launcher would, with the stub update backend serving stubs/backend/updates, and prints what the
 * screen holds. -Dcalls="updateCheck updateDownload updateInstall" then makes those page calls on
 * the bridge, as the page's buttons do, and prints what the app posts back to the page;
 * updateCancel after a call cancels that job while it runs.
 */
package com.elrivik.game;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import app.update.JsBridge;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.InstallerSession.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    MainActivity activity = Host.launch();
    for (File file : new File("stubs/backend/updates").listFiles()) {
      Files.copy(file.toPath(), new File(Host.updates, file.getName()).toPath());
    }
    System.out.println("WebView loaded " + shadowOf(activity.webView).getLastLoadedUrl());
    JsBridge bridge = Host.bridge(activity);
    System.out.println("StickersNative attached: " + (bridge != null));
    WebResourceResponse page = Host.get(activity, Host.INDEX);
    System.out.println("index.html served as " + page.getMimeType() + ": "
      + new String(page.getData().readNBytes(60)).replace('\n', ' ') + "...");
    System.out.println("page hook: " + shadowOf(activity.webView).getLastEvaluatedJavascript());
    String[] calls = System.getProperty("calls", "").trim().split(" +");
    for (int i = 0; i < calls.length; i++) {
      String call = calls[i];
      if (call.equals("updateCancel")) bridge.updateCancel();
      Object answer = call.equals("updateCheck") ? bridge.updateCheck("dev-token", "dev-key")
        : call.equals("updateDownload") ? bridge.updateDownload("dev-token", "dev-key", 43)
        : call.equals("updateInstall") ? (Object) bridge.updateInstall() : "sent";
      // A cancel that comes next is made while this job runs.
      boolean cancelNext = i + 1 < calls.length && calls[i + 1].equals("updateCancel");
      if (!call.isEmpty()) System.out.println(call + " -> " + answer
        + (cancelNext ? "" : ", page: " + Host.settle(activity)));
    }
  }
}
