/*
 * Keeps the TV app from being used below a minimum build and shows release notes, using a small
 * JSON manifest fetched over HTTPS. Each resume call shows or clears the blocking dialog from the
 * last saved minimum, then queues a throttled fetch on one background thread. A valid manifest is
 * saved to preferences on the UI thread and the dialog is re-evaluated. Call close when the
 * activity ends; it stops later UI callbacks and the worker.
 */
package com.welriza.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class TvReleasePolicy {
  private static final String MANIFEST = "https://tvapp.example/downloads/apps/tv-stable.json";
  private static final Uri DOWNLOADS = Uri.parse("https://tvapp.example/apps/");
  private final Activity activity; private final SharedPreferences prefs;
  /**
   * A single thread runs fetches one at a time, so overlapping resumes never fetch in parallel.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private AlertDialog dialog; private boolean closed;
  /**
   * A value of -1 means no fetch has happened yet, so the first resume always fetches.
   */
  private long lastCheck = -1L;
  TvReleasePolicy(Activity activity){this.activity=activity;
    prefs=activity.getSharedPreferences("tv-release",Context.MODE_PRIVATE);}
  /**
   * The saved minimum blocks the app before any network access; a resume at 50,000 ms after one at
   * 10,000 ms is skipped, while one at 75,000 ms fetches again.
   */
  void resume(){present(prefs.getInt("minimum",0)); long now=android.os.SystemClock.elapsedRealtime();
    if(lastCheck>=0&&now-lastCheck<60000L) return; lastCheck=now; worker.execute(()->{
      HttpsURLConnection c=null; try{
        // Redirects are not followed, so a 301 ends the check quietly through the non-200 return.
        c=(HttpsURLConnection)new URL(MANIFEST).openConnection();c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(4000);c.setReadTimeout(4000);c.setUseCaches(false);
        if(c.getResponseCode()!=200)return; java.io.ByteArrayOutputStream o=new java.io.ByteArrayOutputStream();
        // the manifest body is capped at 8 KiB
        byte[] d=new byte[1024];int n; try(java.io.InputStream in=c.getInputStream()){
          // With 8,000 bytes buffered and a 500-byte read, the total of 8,500 abandons the whole
          // check without parsing.
          while((n=in.read(d))!=-1){if(o.size()+n>8192)return;o.write(d,0,n);}}
        JSONObject j=new JSONObject(o.toString("UTF-8"));int build=j.getInt("build"),min=j.getInt("minimum_build");
        // A manifest for another package, or with a minimum below 1 or above its own build, is
        // ignored entirely.
        if(!"com.welriza.tv".equals(j.getString("package"))||min<1||min>build)return;
        String notes=j.optString("notes","").trim();if(notes.length()>4000)return;
        // The activity may close or finish while the fetch runs, so nothing is saved or shown
        // then.
        activity.runOnUiThread(()->{if(closed||activity.isFinishing())return;
          prefs.edit().putInt("minimum",min).putString("notes",notes).apply(); present(min);
          // Notes appear only when this build isn't blocked, and once per manifest build,
          // tracked by notesSeen.
          if(min<=BuildConfig.VERSION_CODE&&build>=BuildConfig.VERSION_CODE&&!notes.isEmpty()&&prefs.getInt("notesSeen",0)<build){
            // Recording the build before showing keeps later resumes from repeating these notes.
            prefs.edit().putInt("notesSeen",build).apply();
            AlertDialog.Builder b=new AlertDialog.Builder(activity).setTitle(build==BuildConfig.VERSION_CODE?"تازه‌های نسخهٔ نصب‌شده":"نسخهٔ جدید آماده است").setMessage(notes).setNegativeButton("بستن",null);
            // A download button appears only when the manifest build is newer than this one, with
            // a text fallback when no app can open the link.
            if(build>BuildConfig.VERSION_CODE)b.setPositiveButton("دریافت نسخهٔ جدید",(di,w)->{try{activity.startActivity(new Intent(Intent.ACTION_VIEW,DOWNLOADS));}catch(ActivityNotFoundException e){new AlertDialog.Builder(activity).setMessage("با گوشی یا رایانه از tvapp.example/apps فایل تلویزیون را بگیر.").setPositiveButton("باشه",null).show();}});
            b.show();}});
      }catch(Exception ignored){}finally{if(c!=null)c.disconnect();}});}
  // blocks the app with an update dialog while this build is below the required minimum
  private void present(int min){ if(closed||activity.isFinishing())return;
    // Meeting the minimum removes any blocking dialog still shown from an older saved value.
    if(BuildConfig.VERSION_CODE>=min){if(dialog!=null)dialog.dismiss();dialog=null;return;}
    // Prevents a second blocking dialog from stacking on each resume.
    if(dialog!=null&&dialog.isShowing())return;
    dialog=new AlertDialog.Builder(activity).setTitle("به‌روزرسانی نیتروژن TV")
      .setMessage("برای ادامه، نسخهٔ جدید تلویزیون را از tvapp.example/apps دریافت و نصب کنید."+(prefs.getString("notes","").isEmpty()?"":"\n\nچه چیزی تغییر کرده؟\n"+prefs.getString("notes","")))
      .setPositiveButton("دریافت نسخهٔ جدید",null).setNegativeButton("خروج",(d,w)->activity.finish()).setCancelable(false).create();
    // The listener is attached after show so pressing download leaves the dialog open instead of
    // dismissing it.
    dialog.show(); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{activity.startActivity(new Intent(Intent.ACTION_VIEW,DOWNLOADS));}catch(ActivityNotFoundException e){dialog.setMessage("در گوشی یا رایانه به tvapp.example/apps بروید و فایل تلویزیون را با حافظهٔ USB روی تلویزیون نصب کنید.");}});}
  void close(){closed=true;if(dialog!=null)dialog.dismiss();worker.shutdownNow();}
}
