/*
 * Seeds a record with positionMs 5000 and starts the player on a content URI with fileKey "42:7".
 * It then checks the seek, the start and the position saved after a pause.
 */
package com.welriza.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class OfflinePlayerActivityTest {
  @Test
  public void playsFromTheStoredPositionAndStoresItOnPause() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences files = context.getSharedPreferences("downloads", Context.MODE_PRIVATE);
    // localId is there only to show that saving the position keeps the record's other fields.
    files.edit().putString("42:7", "{\"localId\":3,\"positionMs\":5000}").commit();
    ActivityController<OfflinePlayerActivity> player = Robolectric.buildActivity(OfflinePlayerActivity.class,
        new Intent(context, OfflinePlayerActivity.class)
            .setData(Uri.parse("content://downloads/all_downloads/3")).putExtra("fileKey", "42:7")).setup();
    VideoView video = (VideoView) ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0);
    ShadowVideoView shadow = shadowOf(video);
    // The Intent's data URI is handed to the VideoView unchanged.
    assertEquals("content://downloads/all_downloads/3", shadow.getVideoURIString());
    // setup runs onResume, which seeks to the stored 5000.
    assertEquals(5000, video.getCurrentPosition());
    assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

    video.seekTo(9000);
    // Pausing writes the current 9000 back into the same record.
    player.pause();
    JSONObject record = new JSONObject(files.getString("42:7", "{}"));
    assertEquals(9000, record.getLong("positionMs"));
    assertEquals(3, record.getLong("localId"));
  }
}
