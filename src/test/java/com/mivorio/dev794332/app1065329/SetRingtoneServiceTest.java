/*
 * Runs SetRingtoneService synchronously on the first bundled file of a playlist folder and checks
 * the outcome through MediaStore and RingtoneManager, while a local-broadcast receiver collects
 * the result actions the service sends.
 */
package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.database.Cursor;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	@Test
	public void bundledTrackBecomesTheDefaultNotificationSound() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String folder = "Audio618684/playlist_0";
		// The first file listed in the folder; the test needs that folder to be non-empty in the
		// assets.
		String file = app.getAssets().list(folder)[0];
		final List<String> results = new ArrayList<>();
		// Accepts both result actions with the default category. The receiver is registered before
		// the service runs, so it records the broadcast sent during handleIntent.
		IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.mivorio.dev794332.app1065329.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		}, filter);

		Intent intent = new Intent(app, SetRingtoneService.class);
		// The item carries the bare file name with ASSET type, and the folder goes in its own
		// extra. The test later reads folder + "/" + file to compare bytes.
		intent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.AUDIO_ITEM",
				new AudioItem("Tone", "", file, AudioItem.TrackType.ASSET));
		intent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_NOTIFICATION);
		// handleIntent runs the service's work on the test thread, so its effects are in place on
		// the next line.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();

		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		// The stored sound is expected under the notifications directory, marked as a notification
		// and not as a ringtone.
		try (Cursor cursor = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals(Environment.DIRECTORY_NOTIFICATIONS, cursor.getString(0));
			assertEquals(1, cursor.getInt(1));
			assertEquals(0, cursor.getInt(2));
		}
		// The stored copy must match the bundled asset byte for byte.
		assertArrayEquals(read(app.getAssets().open(folder + "/" + file)),
				read(app.getContentResolver().openInputStream(sound)));
		// The first broadcast must be RINGTONE_SET, not ERROR.
		assertEquals("com.mivorio.dev794332.app1065329.SetRingtoneService.RINGTONE_SET", results.get(0));
	}

	/**
	 * Drains the stream in 8192-byte reads until -1 and always closes it, including on failure.
	 */
	private static byte[] read(InputStream in) throws Exception {
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int count; (count = stream.read(buffer)) != -1;) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		}
	}
}
