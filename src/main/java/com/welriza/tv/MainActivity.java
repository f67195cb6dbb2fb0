/*
 * Hosts the service's web app in a WebView and answers its TvApp bridge with JSON replies. Each
 * post call parses one JSON request, reads the current session cookie for SITE and dispatches on
 * its action. The download action enqueues a file with DownloadManager and stores its record in
 * the "downloads" preferences, while the offline actions go to LocalDownloads. TvReleasePolicy is
 * resumed on each onResume and closed in onDestroy.
 */
package com.welriza.tv;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Holds the service's web app and hands its TvApp bridge requests to the device's parts. */
public class MainActivity extends Activity {
  private static final String SITE = "https://1.tvservice.example";
  private DownloadManager manager;
  private SharedPreferences files;
  private LocalDownloads downloads;
  private TvReleasePolicy release;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    manager = getSystemService(DownloadManager.class);
    // The same "downloads" file that OfflinePlayerActivity reads by record key, so both must keep
    // this name.
    files = getSharedPreferences("downloads", MODE_PRIVATE);
    downloads = new LocalDownloads(this, manager, files);
    release = new TvReleasePolicy(this);
    WebView web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new Bridge(), "TvApp");
    setContentView(web);
    web.loadUrl(SITE + "/");
  }

  @Override
  protected void onResume() {
    super.onResume();
    release.resume();
  }

  @Override
  protected void onDestroy() {
    release.close();
    super.onDestroy();
  }

  // Enqueues the file with the session cookie and writes the record that LocalDownloads reads.
  private boolean download(JSONObject request, String cookie) throws Exception {
    // The Cookie header carries the web session, so the file is fetched as the logged-in user.
    long localId = manager.enqueue(new DownloadManager.Request(Uri.parse(request.getString("url")))
        .setTitle(request.getString("title"))
        .addRequestHeader("Cookie", cookie));
    // A missing durationSeconds gives 0 through optInt, and a rating such as " pg - 13 " becomes
    // minAge 13.
    JSONObject file = new JSONObject()
        .put("profileKey", request.getString("profile"))
        .put("localId", localId)
        .put("title", request.getString("title"))
        .put("minAge", LocalDownloads.minimumAge(request.optString("rating")))
        .put("pendingDurationSeconds", request.optInt("durationSeconds"));
    // The key is account:id, e.g. "42:7", so a second download of the same id overwrites the
    // record; commit's success is the bridge's result.
    return files.edit().putString(request.getString("account") + ":" + request.getLong("id"), file.toString()).commit();
  }

  final class Bridge {
    // Replies {"requestId", "result"}, or {"requestId", "error"} with the exception's message.
    @JavascriptInterface
    public String post(String message) {
      Map<String, Object> reply = new LinkedHashMap<>();
      try {
        JSONObject request = new JSONObject(message);
        // Copied first so that a later failure's error reply still carries the requestId.
        reply.put("requestId", request.opt("requestId"));
        String action = request.getString("action");
        String cookie = CookieManager.getInstance().getCookie(SITE);
        switch (action) {
          case "download" -> reply.put("result", download(request, cookie));
          case "offlineEpoch" -> reply.put("result", downloads.epoch());
          case "offlineRemember" -> {
            downloads.remember(request.getString("account"), request.getString("profile"), cookie,
                request.getJSONObject("provider"), request.getLong("epoch"));
            reply.put("result", true);
          }
          default -> reply.put("result", downloads.handle(action, request, cookie));
        }
      } catch (Exception error) {
        reply.put("error", error.getMessage());
      }
      return new JSONObject(reply).toString();
    }
  }
}
