/*
 * Drives MainActivity's TvApp bridge under Robolectric with a session cookie and checks downloads,
 * the offline profile flow and its refusals. Helpers build JSON requests with requestId 5, post
 * them and split replies into results or error prefixes. The download helper also marks a file
 * finished in the DownloadManager shadow and writes its bytes where the downloads provider reads
 * them. The remember helper passes the current epoch with a provider profile, and listed returns
 * the sorted ids that offlineList gives.
 */
package com.welriza.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.nio.file.Files;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Must equal MainActivity's SITE, since the bridge reads cookies for this origin.
   */
  private static final String SITE = "https://1.tvservice.example";
  /**
   * A kids profile with maturity limit 13 and the name Sara, which offlineContext echoes.
   */
  private static final String KIDS =
      "{\"profile_policy\":{\"type\":\"kids\",\"maturityLimit\":13},\"profile\":{\"display_name\":\"Sara\"}}";
  private static final String REMEMBER = ",\"account\":\"42\",\"profile\":\"pr_kids_0001\",\"provider\":";
  private MainActivity activity;
  private WebView web;

  @Before
  public void start() {
    Robolectric.setupContentProvider(DownloadsProvider.class, "downloads");
    // Set before the activity starts; every bridge call reads it afresh.
    CookieManager.getInstance().setCookie(SITE, "session=a1");
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private MainActivity.Bridge bridge() {
    return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("TvApp");
  }

  private String request(String action, String fields) {
    return "{\"requestId\":5,\"action\":\"" + action + "\"" + fields + "}";
  }

  private JSONObject post(String action, String fields) throws Exception {
    JSONObject reply = new JSONObject(bridge().post(request(action, fields)));
    assertEquals(5, reply.getInt("requestId"));
    return reply;
  }

  private Object result(String action, String fields) throws Exception {
    JSONObject reply = post(action, fields);
    assertFalse(reply.optString("error"), reply.has("error"));
    return reply.get("result");
  }

  private void refused(String message, String action, String fields) throws Exception {
    // Only the start of the error message is compared.
    assertTrue(post(action, fields).getString("error").startsWith(message));
  }

  // Downloads file `id` of account 42 through the bridge; a finished one gets its status and file.
  private long download(long id, String profile, String rating, boolean finished) throws Exception {
    result("download", ",\"account\":\"42\",\"profile\":\"" + profile + "\",\"id\":" + id + ",\"url\":\"" + SITE +
        "/" + id + "\",\"title\":\"Film " + id + "\",\"rating\":\"" + rating + "\",\"durationSeconds\":60");
    long localId = record(id).getLong("localId");
    if (finished) {
      // A finished file gets status successful, size 3 and a 3-byte file, which offlineList
      // reports as bytes 3.
      DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(localId);
      shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
      shadowOf(request).setTotalSize(3);
      Files.write(DownloadsProvider.file(activity, localId).toPath(), new byte[3]);
    }
    return localId;
  }

  private JSONObject record(long id) throws Exception {
    return new JSONObject(activity.getSharedPreferences("downloads", 0).getString("42:" + id, "{}"));
  }

  private void remember(String provider) throws Exception {
    // Reads the epoch right before remembering, so it is current.
    result("offlineRemember", REMEMBER + provider + ",\"epoch\":" + result("offlineEpoch", ""));
  }

  private String listed() throws Exception {
    JSONArray files = (JSONArray) result("offlineList", "");
    TreeSet<Long> ids = new TreeSet<>();
    // A TreeSet sorts the ids, so the check ignores list order.
    for (int i = 0; i < files.length(); i++) ids.add(files.getJSONObject(i).getLong("id"));
    return ids.toString();
  }

  @Test
  public void startOpensTheWebAppWithTheBridge() {
    assertEquals(SITE + "/", shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertTrue(shadowOf(web).getJavascriptInterface("TvApp") instanceof MainActivity.Bridge);
  }

  @Test
  public void downloadEnqueuesWithTheCookieAndWritesTheRecord() throws Exception {
    // The padded lowercase rating still yields minAge 13.
    long localId = download(7, "pr_kids_0001", " pg - 13 ", false);
    assertEquals("{\"profileKey\":\"pr_kids_0001\",\"localId\":" + localId + ",\"title\":\"Film 7\",\"minAge\":13," +
        "\"pendingDurationSeconds\":60}", record(7).toString());
    DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(localId);
    assertEquals(SITE + "/7", shadowOf(request).getUri().toString());
    assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "session=a1")));
  }

  @Test
  public void rememberedProfileGetsItsContextAndFinishedFiles() throws Exception {
    download(7, "pr_kids_0001", "PG-13", true);
    remember(KIDS);
    assertEquals("{\"mode\":\"local-files\",\"name\":\"Sara\",\"count\":1}", result("offlineContext", "").toString());
    assertEquals("[{\"id\":7,\"title\":\"Film 7\",\"bytes\":3,\"positionMs\":0,\"durationSeconds\":60}]",
        result("offlineList", "").toString());
  }

  @Test
  public void openStartsThePlayerWithTheFileUriAndKey() throws Exception {
    long localId = download(7, "pr_kids_0001", "PG", true);
    remember(KIDS);
    assertEquals(true, result("offlineOpen", ",\"id\":7"));
    Intent player = shadowOf(activity).getNextStartedActivity();
    assertEquals(OfflinePlayerActivity.class.getName(), player.getComponent().getClassName());
    assertEquals("content://downloads/all_downloads/" + localId, player.getDataString());
    assertEquals("42:7", player.getStringExtra("fileKey"));
  }

  @Test
  public void parentalLockAndForgetNeedNoVerification() throws Exception {
    assertEquals(true, result("offlinePolicy", ",\"limit\":null,\"blocked\":true"));
    download(7, "pr_kids_0001", "PG", true);
    remember(KIDS);
    // Blocked true hides every file; blocked false shows file 7 again.
    assertEquals("[]", listed());
    result("offlinePolicy", ",\"blocked\":false");
    assertEquals("[7]", listed());
    assertEquals(true, result("offlineForget", ""));
    // After offlineForget, offline listing is refused.
    refused("برای بررسی", "offlineList", "");
  }

  @Test
  public void staleEpochAndAnotherOrNoCookieAreRefused() throws Exception {
    Object epoch = result("offlineEpoch", "");
    result("offlineForget", "");
    // The epoch read before offlineForget is now stale, so remembering with it is refused.
    refused("حساب دستگاه", "offlineRemember", REMEMBER + KIDS + ",\"epoch\":" + epoch);
    remember(KIDS);
    // Another session cookie, or none, makes the remembered profile unusable.
    CookieManager.getInstance().setCookie(SITE, "session=b2");
    refused("برای بررسی", "offlineContext", "");
    CookieManager.getInstance().removeAllCookies(null);
    refused("برای بررسی", "offlineContext", "");
  }

  @Test
  public void listKeepsFinishedFilesOfTheProfileWithinTheStricterLimit() throws Exception {
    download(1, "pr_kids_0001", "PG", true);
    download(2, "pr_kids_0001", "PG-13", true);
    download(3, "pr_kids_0001", "", true);
    download(4, "pr_other_0001", "PG", true);
    download(5, "pr_kids_0001", "PG", false);
    remember(KIDS);
    result("offlinePolicy", ",\"limit\":10,\"blocked\":false");
    // The stricter of the kids limit 13 and the policy limit 10 applies, so only file 1 (PG)
    // passes. File 2 (PG-13) is over the limit, 3 has no rating, 4 belongs to another profile and
    // 5 is unfinished.
    assertEquals("[1]", listed());
    refused("این فایل", "offlineOpen", ",\"id\":2");
    result("offlinePolicy", ",\"limit\":null,\"blocked\":false");
    assertEquals("[1, 2]", listed());
    // An adult profile without a limit also lists file 3, whose rating is empty.
    remember("{\"profile_policy\":{\"type\":\"adult\"},\"profile\":{}}");
    assertEquals("[1, 2, 3]", listed());
    result("offlinePolicy", ",\"limit\":10,\"blocked\":false");
    assertEquals("[1]", listed());
  }

  @Test
  public void badRequestsAreRejected() throws Exception {
    assertTrue(new JSONObject(bridge().post("[")).has("error"));
    // A policy limit of 18 and a non-boolean blocked are both refused.
    refused("تنظیم قفل", "offlinePolicy", ",\"limit\":18,\"blocked\":false");
    refused("تنظیم قفل", "offlinePolicy", ",\"limit\":3,\"blocked\":\"yes\"");
    // A kids profile whose maturity limit is 18 is refused.
    refused("رده\u0654 سنی", "offlineRemember", REMEMBER + KIDS.replace("13", "18") + ",\"epoch\":0");
    remember(KIDS);
    // offlineList refuses an id and offlineDelete needs one; offlineOpen refuses id 0.
    refused("درخواست فایل", "offlineList", ",\"id\":1");
    refused("درخواست فایل", "offlineDelete", "");
    refused("شناسه\u0654 فایل", "offlineOpen", ",\"id\":0");
  }

  @Test
  public void accountChangedBeforeOpenShowsAToastInstead() throws Exception {
    download(7, "pr_kids_0001", "PG", true);
    remember(KIDS);
    // Posting from another thread mirrors the WebView's bridge thread. The player start waits for
    // the main looper, so the cookie change lands first and the start is dropped for a toast.
    Thread page = new Thread(() -> bridge().post(request("offlineOpen", ",\"id\":7")));
    page.start();
    page.join();
    CookieManager.getInstance().setCookie(SITE, "session=b2");
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals("حساب دستگاه تغییر کرده است؛ فهرست را دوباره بررسی کنید.", ShadowToast.getTextOfLatestToast());
  }
}
