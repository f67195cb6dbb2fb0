/*
 * Plays the download URI from its Intent and keeps the playback position in the record named by
 * the fileKey extra in the shared "downloads" preferences. It seeks on resume and saves on pause.
 */
package com.welriza.tv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.VideoView;

import org.json.JSONException;
import org.json.JSONObject;

/** Plays a finished download full-screen from its record's positionMs and stores the position on pause. */
public class OfflinePlayerActivity extends Activity {
  private SharedPreferences files;
  private String key;
  private VideoView video;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    files = getSharedPreferences("downloads", MODE_PRIVATE);
    key = getIntent().getStringExtra("fileKey");
    video = new VideoView(this);
    setContentView(video);
    video.setVideoURI(getIntent().getData());
  }

  @Override
  protected void onResume() {
    super.onResume();
    try {
      // A record without positionMs gives 0, so playback starts at the beginning.
      video.seekTo((int) record().optLong("positionMs"));
    } catch (JSONException ignored) {
      // A damaged record plays from the start.
    }
    video.start();
  }

  @Override
  protected void onPause() {
    super.onPause();
    try {
      // The whole record is read and rewritten, so fields such as localId survive.
      files.edit().putString(key, record().put("positionMs", video.getCurrentPosition()).toString()).commit();
    } catch (JSONException ignored) {
      // A damaged record is left as it is.
    }
  }

  private JSONObject record() throws JSONException {
    return new JSONObject(files.getString(key, "{}"));
  }
}
