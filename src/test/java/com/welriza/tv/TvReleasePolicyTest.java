/*
 * Checks TvReleasePolicy through MainActivity: cached or fetched minimum builds raise a blocking
 * dialog, release notes appear once per build, and bad manifests change nothing. The serve helper
 * writes a manifest into a temporary file that a local HTTPS server hands out. The start helper
 * launches the activity, and settle then waits for the policy's check and runs the UI work it
 * posted.
 */
package com.welriza.tv;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TvReleasePolicyTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /**
   * The policy's cache: "minimum" and "notes" stored here block the app even before any fetch.
   */
  private final SharedPreferences prefs =
      RuntimeEnvironment.getApplication().getSharedPreferences("tv-release", 0);
  private Path manifest;
  private TvAppServer server;
  private ActivityController<MainActivity> app;

  @After
  public void stop() {
    // Frees port 443 for the next test's server.
    if (server != null) server.close();
  }

  private void serve(String manifestPackage, int build, int minimum, String notes) throws Exception {
    // There is one server per test; later calls only rewrite the file, which the server reads
    // again on each request.
    if (server == null) {
      manifest = folder.newFile().toPath();
      server = new TvAppServer(manifest);
    }
    Files.writeString(manifest, new JSONObject().put("package", manifestPackage).put("build", build)
        .put("minimum_build", minimum).put("notes", notes).toString());
  }

  private MainActivity start() throws Exception {
    app = Robolectric.buildActivity(MainActivity.class).setup();
    settle();
    return app.get();
  }

  // Waits for the update check on the policy's worker, then runs what it handed to the UI thread.
  private void settle() throws Exception {
    ExecutorService worker = ReflectionHelpers.getField(ReflectionHelpers.getField(app.get(), "release"), "worker");
    // An empty task queued behind the check finishes after it when the worker runs tasks in order;
    // the idle then runs what the check posted.
    worker.submit(() -> {}).get(10, SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void cachedMinimumBlocksOfflineWithItsNotesAndExitFinishes() throws Exception {
    prefs.edit().putInt("minimum", 20).putString("notes", "Faster start").commit();
    MainActivity activity = start();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    // The block dialog cannot be dismissed with back.
    assertFalse(shadowOf(dialog).isCancelable());
    // Cached notes follow the message after a newline.
    assertTrue(shadowOf(dialog).getMessage().toString().endsWith("\nFaster start"));
    // The negative button finishes the activity.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void downloadButtonOpensTheAppsPageOrSaysHowWithoutABrowser() throws Exception {
    prefs.edit().putInt("minimum", 20).commit();
    MainActivity activity = start();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://tvapp.example/apps/", view.getDataString());
    // Opening the page leaves the dialog up, so the app stays blocked.
    assertTrue(dialog.isShowing());
    // From here startActivity fails when no activity resolves, so the same button shows
    // instructions instead.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(shadowOf(dialog).getMessage().toString().startsWith("در گوشی یا رایانه"));
  }

  @Test
  public void fetchedMinimumBlocksUntilALaterCheckLowersIt() throws Exception {
    serve("com.welriza.tv", 20, 20, "");
    start();
    assertEquals(20, prefs.getInt("minimum", 0));
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    serve("com.welriza.tv", 20, 19, "");
    // A resume right after the first check does not fetch again, so the cached 20 stays.
    app.pause().resume();
    settle();
    assertEquals(20, prefs.getInt("minimum", 0));
    // After the looper clock advances a minute, the next resume fetches and lowers the minimum to
    // 19, closing the dialog.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    app.pause().resume();
    settle();
    assertEquals(19, prefs.getInt("minimum", 0));
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test
  public void notesShowOncePerBuildWithDownloadOnlyForANewerBuild() throws Exception {
    serve("com.welriza.tv", 19, 19, "Fixes");
    start();
    AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("تازه‌های نسخهٔ نصب‌شده", shadowOf(notes).getTitle());
    assertEquals("Fixes", shadowOf(notes).getMessage());
    // With build 19 in the manifest, the download button is hidden.
    assertEquals(View.GONE, notes.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    start();
    // A second start with the same build shows no further dialog.
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    serve("com.welriza.tv", 20, 19, "New player");
    start();
    notes = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("نسخهٔ جدید آماده است", shadowOf(notes).getTitle());
    assertEquals(View.VISIBLE, notes.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
  }

  @Test
  public void invalidManifestsAreIgnored() throws Exception {
    // Notes of 4001 characters, a body of 8200 spaces, another package, a minimum of 0 and a
    // minimum above the build are each ignored: nothing is cached or shown.
    serve("com.welriza.tv", 20, 20, "x".repeat(4001));
    start();
    serve("com.welriza.tv", 20, 20, " ".repeat(8200));
    start();
    serve("com.example.other", 20, 20, "");
    start();
    serve("com.welriza.tv", 20, 0, "");
    start();
    serve("com.welriza.tv", 20, 21, "");
    start();
    assertFalse(prefs.contains("minimum"));
    assertTrue(ShadowDialog.getShownDialogs().isEmpty());
  }
}
