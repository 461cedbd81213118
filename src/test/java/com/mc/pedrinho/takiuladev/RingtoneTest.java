package com.mc.pedrinho.takiuladev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private static final String P = "com.example.musicapp.SetRingtoneService.";
	private final List<String> answers = new ArrayList<>();
	private Host host;
	private Application app;

	@Before
	public void setUp() {
		host = new Host();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent.getAction().substring(P.length()));
			}
		}, filter);
	}

	// Launches the screen and waits for its playlist (the track menu stays empty until then)
	private Audio486557 launch() {
		Audio486557 a = host.launch(null).get();
		host.until(() -> !menuGroups(a, 0).isEmpty());
		return a;
	}

	private static List<Integer> menuGroups(Audio486557 a, int index) {
		List<Integer> groups = new ArrayList<>();
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
				new Class<?>[]{ContextMenu.class}, (proxy, m, args) -> {
					if (m.getName().equals("add")) groups.add((Integer) args[0]);
					return null;
				});
		a.onCreateTrackMenu(menu, index);
		return groups;
	}

	private static void select(Audio486557 a, int group, int index) {
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		a.onContextItemSelected(item);
	}

	private static File publicFile(String dir, String name) {
		return new File(Environment.getExternalStoragePublicDirectory(dir), name);
	}

	// The default of the type is the media store entry of this file, flagged for the type
	private void assertDefault(int type, File file, String flag) {
		Uri def = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		try (Cursor c = app.getContentResolver().query(def, new String[]{MediaStore.Audio.Media.DATA, flag}, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(file.getAbsolutePath(), c.getString(0));
			assertEquals(1, c.getInt(1));
		}
	}

	private byte[] asset() throws Exception {
		try (InputStream in = app.getAssets().open("track1.wav")) {
			return in.readAllBytes();
		}
	}

	@Test
	public void setsAssetTrackAsNotificationSound() throws Exception {
		Audio486557 a = launch();
		select(a, 2, 0);
		host.until(() -> !answers.isEmpty());
		assertEquals(List.of("RINGTONE_SET"), answers);
		File file = publicFile(Environment.DIRECTORY_NOTIFICATIONS, "track1.wav");
		assertArrayEquals(asset(), Files.readAllBytes(file.toPath()));
		assertDefault(RingtoneManager.TYPE_NOTIFICATION, file, MediaStore.Audio.Media.IS_NOTIFICATION);
	}

	@Test
	public void setsRemoteFileFromServerOrCacheOrAnswersError() throws Exception {
		byte[] body = "RIFF remote sound".getBytes();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			boolean found = ex.getRequestURI().getPath().equals("/tone.wav");
			ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The cache holds cached.wav (not on the server) and names a lost file for tone.wav
		File cachedFile = File.createTempFile("cached", ".wav");
		Files.write(cachedFile.toPath(), "RIFF cached sound".getBytes());
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setFilePath(base + "cached.wav", cachedFile.getPath());
		cache.setDownloaded(base + "cached.wav", true);
		cache.setFilePath(base + "tone.wav", cachedFile.getPath() + ".lost");
		cache.setDownloaded(base + "tone.wav", true);
		AudioCacheService.registerCache("audio_cache.dat", cache);
		try {
			start(base + "tone.wav", RingtoneManager.TYPE_ALARM);
			File alarm = publicFile(Environment.DIRECTORY_ALARMS, "tone.wav");
			assertArrayEquals(body, Files.readAllBytes(alarm.toPath()));
			assertDefault(RingtoneManager.TYPE_ALARM, alarm, MediaStore.Audio.Media.IS_ALARM);

			start(base + "cached.wav", RingtoneManager.TYPE_RINGTONE);
			File ringtone = publicFile(Environment.DIRECTORY_RINGTONES, "cached.wav");
			assertArrayEquals(Files.readAllBytes(cachedFile.toPath()), Files.readAllBytes(ringtone.toPath()));
			assertDefault(RingtoneManager.TYPE_RINGTONE, ringtone, MediaStore.Audio.Media.IS_RINGTONE);

			// Neither cached nor on the server: error, nothing added, the default stays
			Uri alarmDefault = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
			start(base + "missing.wav", RingtoneManager.TYPE_ALARM);
			assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "ERROR"), answers);
			assertEquals(alarmDefault, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		} finally {
			AudioCacheService.registerCache("audio_cache.dat", null);
			server.stop(0);
		}
	}

	// Starts the service with the intent the screen builds and waits for its answer
	private void start(String uri, int type) {
		int before = answers.size();
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Tone", "A tone.", AudioItem.Source.REMOTE));
		intent.putExtra(P + "AUDIO_FOLDER", (String) null);
		intent.putExtra(P + "RINGTONE_TYPE", type);
		app.startService(intent);
		host.until(() -> answers.size() > before);
	}

	@Test
	public void screenRefusesStreamsUnmountedStorageAndRingtoneWithoutTelephony() {
		Audio486557 a = launch();
		assertTrue(menuGroups(a, 0).containsAll(Arrays.asList(1, 2, 3)));

		select(a, 3, 2);
		host.pump();
		assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		select(a, 2, 0);
		host.pump();
		assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertTrue(answers.isEmpty());
		assertFalse(publicFile(Environment.DIRECTORY_NOTIFICATIONS, "track1.wav").exists());

		shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		List<Integer> groups = menuGroups(a, 0);
		assertFalse(groups.contains(1));
		assertTrue(groups.containsAll(Arrays.asList(2, 3)));
	}

	@Test
	public void permissionStepsSetTheSoundOnlyWhenGranted() throws Exception {
		Audio486557 a = launch();
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		assertFalse(Settings.System.canWrite(a));

		// Write settings not granted: the dialog's OK opens the app's write-settings screen
		select(a, 3, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals(Uri.parse("package:" + a.getPackageName()), settings.getData());
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(a).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		host.until(() -> !answers.isEmpty());
		File alarm = publicFile(Environment.DIRECTORY_ALARMS, "track1.wav");
		assertArrayEquals(asset(), Files.readAllBytes(alarm.toPath()));
		assertDefault(RingtoneManager.TYPE_ALARM, alarm, MediaStore.Audio.Media.IS_ALARM);

		// Storage refused or the request interrupted: nothing is set; granted: it is
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		List<Boolean> started = new ArrayList<>();
		for (int[] result : new int[][]{{PackageManager.PERMISSION_DENIED}, {}, {PackageManager.PERMISSION_GRANTED}}) {
			select(a, 1, 0);
			assertArrayEquals(storage, shadowOf(a).getLastRequestedPermission().requestedPermissions);
			a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, storage, result);
			started.add(shadowOf(app).peekNextStartedService() != null);
		}
		assertEquals(List.of(false, false, true), started);
		host.until(() -> answers.size() == 2);
		assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET"), answers);
		File ringtone = publicFile(Environment.DIRECTORY_RINGTONES, "track1.wav");
		assertDefault(RingtoneManager.TYPE_RINGTONE, ringtone, MediaStore.Audio.Media.IS_RINGTONE);
	}
}
