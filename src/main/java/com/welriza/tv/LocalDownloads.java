/*
 * Gates playback of downloaded videos behind a cached account check and parental age limits,
 * answering action requests through handle. remember stores a snapshot of account, profile, cookie
 * hash, name and age limit, tied to the current logout epoch. forget drops that snapshot and
 * advances the epoch, so snapshots taken before it no longer match. handle first rejects unknown
 * request keys. It then either updates the parent policy or checks the cookie against the snapshot
 * before listing or opening files. A file record in the files preferences is shown only when it
 * belongs to the verified profile, passes both age limits, and its DownloadManager entry finished
 * and still opens.
 */
package com.welriza.tv;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalDownloads {
  private final Activity activity;
  private final DownloadManager manager;
  /**
   * Per-file JSON records, keyed as account, a colon, then a numeric id.
   */
  private final SharedPreferences files;
  /**
   * Holds the verified snapshot, the logout epoch and the parent settings in a separate private
   * preferences file.
   */
  private final SharedPreferences context;

  LocalDownloads(Activity activity, DownloadManager manager, SharedPreferences files) {
    this.activity = activity;
    this.manager = manager;
    this.files = files;
    context = activity.getSharedPreferences("offline-context-v1", Activity.MODE_PRIVATE);
  }

  // Order-independent hash of the cookie header.
  static String fingerprint(String cookie) throws Exception {
    // A null or empty cookie yields an empty hash, which verified always rejects.
    if (cookie == null || cookie.isEmpty()) return "";
    String[] cookies = cookie.split(";\\s*");
    // Sorting the pieces makes "a=1; b=2" and "b=2;a=1" produce the same digest.
    Arrays.sort(cookies);
    return Base64.encodeToString(
        MessageDigest.getInstance("SHA-256").digest(TextUtils.join(";", cookies).getBytes(StandardCharsets.UTF_8)),
        Base64.NO_WRAP);
  }

  synchronized long epoch() {
    // Stays 0 until forget runs for the first time.
    return context.getLong("logoutEpoch", 0);
  }

  synchronized void remember(
      String account, String profile, String cookie, JSONObject provider, long epoch) throws Exception {
    // The caller passes the epoch it read before checking the account, so a forget in between
    // makes this snapshot be refused.
    if (epoch != epoch()) throw new IllegalArgumentException("حساب دستگاه تغییر کرده است؛ دوباره بررسی کنید.");
    JSONObject policy = provider.getJSONObject("profile_policy");
    // Only kids profiles carry a limit; -1 means no profile restriction, and otherwise 0 to 17 is
    // accepted.
    int profileLimit = policy.getString("type").equals("kids")
        ? policy.getInt("maturityLimit")
        : -1;
    if (profileLimit < -1 || profileLimit > 17) {
      throw new IllegalArgumentException("رده\u0654 سنی پروفایل معتبر نیست.");
    }
    // Control characters become spaces and the name is cut to 200 characters.
    String name = provider.getJSONObject("profile").optString("display_name", "")
        .replaceAll("\\p{Cntrl}", " ");
    name = name.length() > 200 ? name.substring(0, 200) : name;
    JSONObject current = new JSONObject()
        .put("account", account)
        .put("profile", profile)
        .put("cookieHash", fingerprint(cookie))
        .put("name", name)
        .put("maxAge", profileLimit)
        .put("checkedAt", System.currentTimeMillis())
        .put("epoch", epoch);
    // commit writes synchronously, so the snapshot is stored before the method returns.
    context.edit().putString("verified", current.toString()).commit();
  }

  synchronized void forget() {
    context.edit()
        .remove("verified")
        .putLong("logoutEpoch", Math.max(System.currentTimeMillis(), epoch() + 1))
        .commit();
  }

  private synchronized JSONObject verified(String cookie) throws Exception {
    JSONObject current = new JSONObject(context.getString("verified", "{}"));
    String hash = fingerprint(cookie);
    // A missing snapshot parses as {} and fails here, because its epoch reads as -1 while epoch()
    // is never below 0.
    if (hash.isEmpty() || current.optLong("epoch", -1) != epoch() ||
        !hash.equals(current.optString("cookieHash")) ||
        !current.optString("account").matches("[1-9][0-9]{0,9}") ||
        !current.optString("profile").matches("pr_[a-z0-9_-]{8,64}")) {
      throw new IllegalArgumentException("برای بررسی فایل\u200cهای این حساب، یک بار با اینترنت وارد شوید.");
    }
    return current;
  }

  static int minimumAge(String rating) {
    // Normalizes case and spacing: " pg - 13 " becomes "PG-13" and returns 13.
    rating = rating == null ? "" : rating.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "");
    switch (rating) {
      case "G", "TV-G", "TV-Y" -> {
        return 0;
      }
      case "PG", "TV-PG" -> {
        return 10;
      }
      case "TV-Y7" -> {
        return 7;
      }
      case "PG-13" -> {
        return 13;
      }
      case "TV-14" -> {
        return 14;
      }
      case "R" -> {
        return 17;
      }
      case "NC-17", "TV-MA" -> {
        return 18;
      }
      default -> {
        // Accepts forms like "16+" or "AGE12+", giving 16 and 12; anything unmatched returns -1.
        if (rating.matches("(?:AGE)?[0-9]{1,2}\\+")) {
          return Integer.parseInt(rating.replace("AGE", "").replace("+", ""));
        }
        return -1;
      }
    }
  }

  private boolean allowed(JSONObject file, JSONObject verified) {
    if (context.getBoolean("parentBlocked", false)) return false;
    int limit = verified.optInt("maxAge", -1);
    int parentLimit = context.getInt("parentLimit", -1);
    // A negative side defers to the other, otherwise the stricter wins: a profile limit of 13 and
    // a parent limit of 10 give 10, and both at -1 leave no limit.
    limit = limit < 0 ? parentLimit : parentLimit < 0 ? limit : Math.min(limit, parentLimit);
    int age = file.optInt("minAge", -1);
    // Under any limit, a file without a minAge counts as -1 and is hidden.
    return limit < 0 || (age >= 0 && age <= limit);
  }

  private boolean completed(long id) {
    try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
      // The entry must exist and report success; a failed or running download is skipped.
      if (cursor == null || !cursor.moveToFirst() ||
          cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) !=
              DownloadManager.STATUS_SUCCESSFUL) return false;
      Uri uri = manager.getUriForDownloadedFile(id);
      if (uri == null) return false;
      // Opening the file proves it is still present and readable; the descriptor is closed right
      // away.
      try (ParcelFileDescriptor descriptor = activity.getContentResolver().openFileDescriptor(uri, "r")) {
        return descriptor != null;
      }
    } catch (Exception error) {
      // Any failure, including a missing content provider entry, counts as not completed.
      return false;
    }
  }

  private JSONArray list(JSONObject verified) throws Exception {
    JSONArray output = new JSONArray();
    String prefix = verified.getString("account") + ":";
    for (String key : files.getAll().keySet()) {
      // The id part must be 1 to 9 digits with no leading zero, which matches the range
      // offlineOpen accepts.
      if (!key.startsWith(prefix) || !key.substring(prefix.length()).matches("[1-9][0-9]{0,8}")) continue;
      JSONObject file = new JSONObject(files.getString(key, "{}"));
      if (!verified.getString("profile").equals(file.optString("profileKey")) ||
          !allowed(file, verified) || !completed(file.getLong("localId"))) continue;
      long bytes = 0;
      try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(file.getLong("localId")))) {
        if (cursor != null && cursor.moveToFirst()) {
          // A negative size is clamped to zero.
          bytes = Math.max(0, cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
        }
      }
      output.put(new JSONObject()
          .put("id", Long.parseLong(key.substring(prefix.length())))
          .put("title", file.optString("title", file.optString("filename", "فیلم دانلودشده")))
          .put("bytes", bytes)
          .put("positionMs", file.optLong("positionMs"))
          .put("durationSeconds", file.optInt("pendingDurationSeconds", 0)));
    }
    return output;
  }

  Object handle(String action, JSONObject request, String cookie) throws Exception {
    for (Iterator<String> keys = request.keys(); keys.hasNext();) {
      String key = keys.next();
      // The && clauses bind tighter than ||, so limit and blocked are allowed only for
      // offlinePolicy and id only for offlineOpen.
      if (key.equals("requestId") || key.equals("action") ||
          action.equals("offlinePolicy") && (key.equals("limit") || key.equals("blocked")) ||
          action.equals("offlineOpen") && key.equals("id")) continue;
      throw new IllegalArgumentException("درخواست فایل دستگاه معتبر نیست.");
    }
    // Forgetting and the parent policy work without a cookie check.
    if (action.equals("offlineForget")) {
      forget();
      return true;
    }
    if (action.equals("offlinePolicy")) {
      Object limit = request.opt("limit");
      // limit may be absent or JSON null, which is stored as -1; otherwise it must be an Integer
      // from 0 to 17. blocked must always be a Boolean.
      if ((limit != JSONObject.NULL && limit != null) &&
          (!(limit instanceof Integer) || (Integer) limit < 0 || (Integer) limit > 17) ||
          !(request.opt("blocked") instanceof Boolean)) {
        throw new IllegalArgumentException("تنظیم قفل والدین معتبر نیست.");
      }
      context.edit()
          .putInt("parentLimit", limit instanceof Integer ? (Integer) limit : -1)
          .putBoolean("parentBlocked", request.getBoolean("blocked"))
          .commit();
      return true;
    }
    // Every remaining action needs a snapshot matching the current cookie and epoch.
    JSONObject verified = verified(cookie);
    if (action.equals("offlineContext")) {
      return new JSONObject()
          .put("mode", "local-files")
          .put("name", verified.getString("name"))
          .put("count", list(verified).length());
    }
    if (action.equals("offlineList")) return list(verified);
    if (!action.equals("offlineOpen")) {
      throw new IllegalArgumentException("درخواست فایل دستگاه معتبر نیست.");
    }
    long id = request.getLong("id");
    if (id <= 0 || id > 999999999L) {
      throw new IllegalArgumentException("شناسه\u0654 فایل معتبر نیست.");
    }
    String key = verified.getString("account") + ":" + id;
    JSONObject file = new JSONObject(files.getString(key, "{}"));
    // These are the same checks list applies, so only listed files can be opened.
    if (!verified.getString("profile").equals(file.optString("profileKey")) ||
        !allowed(file, verified) ||
        !completed(file.getLong("localId"))) {
      throw new IllegalArgumentException("این فایل در پروفایل و رده\u0654 سنی فعلی در دسترس نیست.");
    }
    Uri uri = manager.getUriForDownloadedFile(file.getLong("localId"));
    Intent player = new Intent(activity, OfflinePlayerActivity.class)
        .setData(uri)
        .putExtra("fileKey", key);
    // The check is repeated on the UI thread with the cookie CookieManager holds at launch time,
    // so an account change since the request stops playback and shows a toast instead.
    activity.runOnUiThread(() -> {
      try {
        verified(CookieManager.getInstance().getCookie("https://1.tvservice.example"));
        if (!activity.isDestroyed()) activity.startActivity(player);
      } catch (Exception error) {
        Toast.makeText(
            activity,
            "حساب دستگاه تغییر کرده است؛ فهرست را دوباره بررسی کنید.",
            Toast.LENGTH_LONG).show();
      }
    });
    // Returns as soon as the launch is queued, before the player starts.
    return true;
  }
}
