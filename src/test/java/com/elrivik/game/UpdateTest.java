/*
 * The self-update client (check, download, install, cancel), through the bridge of MainActivity as
 * Robolectric launches it, against the stub backend; then the rules these rest on.
 */
package com.elrivik.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import app.update.JsBridge;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each test gets a freshly launched MainActivity and its bridge from launch(), with the sample
 * backend files copied into Host.updates. It drives bridge calls and reads the state the page is
 * told through state().
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  /**
   * The sample folder itself is never written. Tests change only the copies in Host.updates and
   * compare results against these originals.
   */
  private static final File SAMPLE = new File("stubs/backend/updates");
  private MainActivity activity;
  private JsBridge bridge;

  @Before
  public void launch() throws Exception {
    activity = Host.launch();
    bridge = Host.bridge(activity);
    // REPLACE_EXISTING matters because missingFilesAreUnavailable calls launch() a second time
    // while the earlier copies are still there, and a plain Files.copy would throw
    // FileAlreadyExistsException.
    for (File file : SAMPLE.listFiles()) {
      Files.copy(file.toPath(), new File(Host.updates, file.getName()).toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** The state the page hears once the job that the bridge started has ended. */
  private String state(boolean started) throws Exception {
    // A false return means the bridge refused the call and started no job, so there is nothing to
    // settle.
    assertTrue(started);
    String call = Host.settle(activity);
    // Host.settle returns the script posted to the page. The JSON object lies between "(" and the
    // closing ")", so for cb({"state":"ready"}) this parses {"state":"ready"}.
    return new JSONObject(call.substring(call.indexOf("({") + 1, call.length() - 1)).getString("state");
  }

  private void serveManifest(String json) throws Exception {
    Files.writeString(new File(Host.updates, "latest.json").toPath(), json);
  }

  private void installerAnswers(int status, Intent confirm) throws Exception {
    // Delivers to the status PendingIntent that Host.InstallerSession recorded, carrying what the
    // platform installer reports: a status and, for pending user action, the confirmation intent.
    Host.InstallerSession.status.sendIntent(activity, 0, new Intent()
      .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm), null, null);
    // The result is handled on the main looper, so it must be idled before the assertions see its
    // effects.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void checkFindsTheNewerRelease() throws Exception {
    assertEquals("available", state(bridge.updateCheck("token", "key")));
    // The check keeps the manifest it accepted. Download later accepts only this version.
    assertEquals(43, activity.fetcher.pendingManifest.versionCode);
  }

  @Test
  public void downloadFetchesTheVerifiedApk() throws Exception {
    state(bridge.updateCheck("token", "key"));
    assertEquals("ready", state(bridge.updateDownload("token", "key", 43)));
    assertArrayEquals(Files.readAllBytes(new File(SAMPLE, "stickers-43.apk").toPath()),
      Files.readAllBytes(activity.fetcher.readyFile.toPath()));
  }

  @Test
  @Config(shadows = Host.InstallerSession.class)
  public void installHandsTheApkToTheInstallerAndStartsItsConfirmation() throws Exception {
    state(bridge.updateCheck("token", "key"));
    state(bridge.updateDownload("token", "key", 43));
    // Install is only allowed after a check and a download that reached ready.
    assertEquals("installing", state(bridge.updateInstall()));
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    installerAnswers(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
    assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    installerAnswers(PackageInstaller.STATUS_SUCCESS, null);
    assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("\"installed\""));
  }

  @Test
  public void cancelStopsACheckAndADownload() throws Exception {
    // The latch task holds back the check job until after updateCancel. Cancel therefore lands on
    // a job that has started but not run, and the page still hears "cancelled" once it ends.
    CountDownLatch busy = new CountDownLatch(1);
    activity.fetcher.executor.execute(() -> {
      try { busy.await(); } catch (InterruptedException ignored) { }
    });
    assertTrue(bridge.updateCheck("token", "key"));
    bridge.updateCancel();
    busy.countDown();
    assertEquals("cancelled", state(true));
    // A fresh check is needed because download is refused without a pending manifest.
    state(bridge.updateCheck("token", "key"));
    CountDownLatch downloading = new CountDownLatch(1);
    activity.fetcher.executor.execute(() -> {
      try { downloading.await(); } catch (InterruptedException ignored) { }
    });
    assertTrue(bridge.updateDownload("token", "key", 43));
    bridge.updateCancel();
    downloading.countDown();
    assertEquals("cancelled", state(true));
    assertNull(activity.fetcher.readyFile);
    // A cancelled download leaves neither a ready file nor a partial update.apk behind.
    assertFalse(new File(activity.getFilesDir(), "update.apk").exists());
  }

  @Test
  public void missingFilesAreUnavailable() throws Exception {
    new File(Host.updates, "latest.json").delete();
    assertEquals("unavailable", state(bridge.updateCheck("token", "key")));
    // Relaunching restores latest.json, so the second half can reach the download step.
    launch();
    state(bridge.updateCheck("token", "key"));
    new File(Host.updates, "stickers-43.apk").delete();
    assertEquals("unavailable", state(bridge.updateDownload("token", "key", 43)));
  }

  @Test
  public void lowerAndEqualVersionsAreCurrentAndOfferNoDownload() throws Exception {
    String sample = Files.readString(new File(SAMPLE, "latest.json").toPath());
    // Every "43" in the manifest becomes "41", and then "42" below. Both count as current, so the
    // installed version must be 42.
    serveManifest(sample.replace("43", "41"));
    assertEquals("current", state(bridge.updateCheck("token", "key")));
    assertNull(activity.fetcher.pendingManifest);
    serveManifest(sample.replace("43", "42"));
    assertEquals("current", state(bridge.updateCheck("token", "key")));
    // A "current" answer leaves no pending manifest, so the download is refused outright.
    assertFalse(bridge.updateDownload("token", "key", 42));
  }

  @Test
  public void oversizedManifestIsAnError() throws Exception {
    // Leading spaces keep the JSON valid, so the error comes from the 32768 extra bytes and not
    // from parsing.
    serveManifest(" ".repeat(32768) + Files.readString(new File(SAMPLE, "latest.json").toPath()));
    assertEquals("error", state(bridge.updateCheck("token", "key")));
    assertNull(activity.fetcher.pendingManifest);
  }

  @Test
  public void unsafeIdentifiersStartNothing() throws Exception {
    // Tokens or keys with a space, empty, null, or a CR/LF are refused at once, and no job starts.
    assertFalse(bridge.updateCheck("bad token", "key"));
    assertFalse(bridge.updateCheck("", "key"));
    assertFalse(bridge.updateCheck("token", null));
    state(bridge.updateCheck("token", "key"));
    assertFalse(bridge.updateDownload("token", "key\r\nx", 43));
  }

  @Test
  public void downloadIsRefusedForAnyVersionButThePendingOne() throws Exception {
    assertFalse(bridge.updateDownload("token", "key", 43));
    state(bridge.updateCheck("token", "key"));
    assertFalse(bridge.updateDownload("token", "key", 44));
  }

  @Test
  public void hashMismatchDeletesTheFile() throws Exception {
    String sample = Files.readString(new File(SAMPLE, "latest.json").toPath());
    // This alters the value beginning with f1, so the downloaded bytes no longer match the
    // manifest.
    serveManifest(sample.replace("\"f1", "\"e1"));
    state(bridge.updateCheck("token", "key"));
    assertEquals("error", state(bridge.updateDownload("token", "key", 43)));
    assertNull(activity.fetcher.readyFile);
    assertFalse(new File(activity.getFilesDir(), "update.apk").exists());
    serveManifest(sample);
    state(bridge.updateCheck("token", "key"));
    state(bridge.updateDownload("token", "key", 43));
    // The file is overwritten after it was verified. Install checks it again, reports error and
    // deletes it.
    Files.write(activity.fetcher.readyFile.toPath(), new byte[72]);
    assertEquals("error", state(bridge.updateInstall()));
    assertFalse(new File(activity.getFilesDir(), "update.apk").exists());
  }

  @Test
  public void installNeedsAReadyFile() throws Exception {
    // Install is refused both before any check and after a check without a download.
    assertFalse(bridge.updateInstall());
    state(bridge.updateCheck("token", "key"));
    assertFalse(bridge.updateInstall());
  }
}
