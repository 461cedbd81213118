/*
 * Sets a track as ringtone, notification or alarm sound, both through the screen's track context
 * menu and through SetRingtoneService directly, and checks the copied file and the default that
 * RingtoneManager reports. setUp installs a SQLite media provider under the media authority,
 * mounts external storage, grants storage write access, and collects the service's local
 * broadcasts into answers with the action prefix removed. Each step waits with host.until for
 * answers to grow, so assertions run only after the service has replied. The remote test serves
 * files from a local HTTP server and registers an AudioCacheMap, so a cache hit, a stale cache
 * entry and a missing file can all be checked.
 */
package com.mc.pedrinho.takiuladev;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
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
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Prefix shared by the service's actions and extras; the receiver removes it, so answers holds
	 * bare names such as RINGTONE_SET.
	 */
	private static final String P = "com.example.musicapp.SetRingtoneService.";
	/**
	 * Bare action names of every broadcast received, in arrival order; the tests wait on its size.
	 */
	private final List<String> answers = new ArrayList<>();
	private final Host host = new Host();
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The media store of a device where this app (target SDK 28) has legacy storage: it takes the
	 * file path (_data, unique). Robolectric's own fake follows the scoped-storage rules.
	 */
	public static class LegacyMediaStore extends ContentProvider {
		/**
		 * create(null) makes an in-memory database that lasts only as long as this provider, so
		 * each test starts with an empty table.
		 */
		private SQLiteDatabase db;
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// The UNIQUE constraint on _data makes a second insert of the same path throw through
			// insertOrThrow.
			db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE NOT NULL, title TEXT,"
					+ " mime_type TEXT, is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
			return true;
		}
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, db.insertOrThrow("audio", null, values));
		}
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			// Update ignores the where clause and changes only the row whose _id is the URI's last
			// path segment.
			return db.update("audio", values, "_id=?", new String[]{uri.getLastPathSegment()});
		}
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// A query with a where clause searches the whole table; without one, it reads the
			// single row named by the URI's id, which is how assertSet resolves the default URI.
			return where != null ? db.query("audio", columns, where, args, null, null, null)
					: db.query("audio", columns, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, null);
		}
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
	}

	@Before
	public void setUp() {
		// Registers the provider under the media authority, so MediaStore URIs reach this table.
		Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		// A broadcast matches only if each of its categories is in the filter, so the default
		// category is added here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent.getAction().substring(P.length()));
			}
		}, filter);
	}

	// The screen, once its playlist is there (the track menu stays empty until then)
	private Audio486557 launch() {
		Audio486557 a = host.launch(null).get();
		host.until(() -> !menuGroups(a).isEmpty());
		return a;
	}

	// The groups of the first track's context menu
	private static List<Integer> menuGroups(Audio486557 a) {
		List<Integer> groups = new ArrayList<>();
		// A dynamic proxy implements ContextMenu and records the group id, the first argument, of
		// each add call. Every call on it returns null.
		a.onCreateTrackMenu((ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
				new Class<?>[]{ContextMenu.class}, (proxy, m, args) -> {
					if (m.getName().equals("add")) groups.add((Integer) args[0]);
					return null;
				}), 0);
		return groups;
	}

	private static void select(Audio486557 a, int group, int index) {
		// The item id is the track index, and the group id chooses the action.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		a.onContextItemSelected(item);
	}

	private static File publicFile(String dir, String name) {
		return new File(Environment.getExternalStoragePublicDirectory(dir), name);
	}

	// The file holds the bytes and the type's default is its media store entry, flagged for the type
	private void assertSet(int type, File file, byte[] bytes, String flag) throws Exception {
		// The copied file must match byte for byte, and the default URI must resolve in
		// LegacyMediaStore to a row with this file's path and the type's flag column set to 1.
		assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
		Uri def = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		try (Cursor c = app.getContentResolver().query(def, new String[]{Media.DATA, flag}, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(file.getAbsolutePath(), c.getString(0));
			assertEquals(1, c.getInt(1));
		}
	}

	private byte[] asset() throws Exception {
		try (InputStream in = app.getAssets().open("track1.wav")) {
			// The bundled track1.wav is the content expected from any asset copy.
			return in.readAllBytes();
		}
	}

	@Test
	public void setsAssetTrackAsNotificationSound() throws Exception {
		Audio486557 a = launch();
		select(a, 2, 0);
		host.until(() -> !answers.isEmpty());
		// Exactly one answer, RINGTONE_SET, and no ERROR.
		assertEquals(List.of("RINGTONE_SET"), answers);
		assertSet(RingtoneManager.TYPE_NOTIFICATION, publicFile(Environment.DIRECTORY_NOTIFICATIONS, "track1.wav"),
				asset(), Media.IS_NOTIFICATION);
	}

	@Test
	public void setsRemoteFileFromServerOrCacheOrAnswersError() throws Exception {
		byte[] body = "RIFF remote".getBytes();
		// Port 0 lets the system pick a free port, which is read back below for the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Only /tone.wav exists; any other path gets a 404 with no body (length -1).
			boolean found = ex.getRequestURI().getPath().equals("/tone.wav");
			ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The cache holds cached.wav (not on the server) and names a lost file for tone.wav
		File cached = File.createTempFile("cached", ".wav");
		Files.write(cached.toPath(), "RIFF cached".getBytes());
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setFilePath(base + "cached.wav", cached.getPath());
		cache.setDownloaded(base + "cached.wav", true);
		// tone.wav is marked downloaded but points to a file that does not exist.
		cache.setFilePath(base + "tone.wav", cached.getPath() + ".lost");
		cache.setDownloaded(base + "tone.wav", true);
		AudioCacheService.registerCache("audio_cache.dat", cache);
		try {
			// The alarm receives the server's body, which shows that the lost cache file was
			// skipped.
			start(base + "tone.wav", RingtoneManager.TYPE_ALARM);
			assertSet(RingtoneManager.TYPE_ALARM, publicFile(Environment.DIRECTORY_ALARMS, "tone.wav"), body, Media.IS_ALARM);
			// cached.wav is not on the server, so the ringtone can only come from the cache file.
			start(base + "cached.wav", RingtoneManager.TYPE_RINGTONE);
			assertSet(RingtoneManager.TYPE_RINGTONE, publicFile(Environment.DIRECTORY_RINGTONES, "cached.wav"),
					Files.readAllBytes(cached.toPath()), Media.IS_RINGTONE);
			// Neither cached nor on the server: an error, the default stays
			Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
			start(base + "missing.wav", RingtoneManager.TYPE_ALARM);
			assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "ERROR"), answers);
			assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		} finally {
			// Unregistering in finally keeps the cache out of other tests even when an assertion
			// fails.
			AudioCacheService.registerCache("audio_cache.dat", null);
			server.stop(0);
		}
	}

	// Starts the service with the intent the screen builds and waits for its answer
	private void start(String uri, int type) {
		// Counting the answers before the start lets the wait end on this call's reply and not on
		// an earlier one.
		int before = answers.size();
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Tone", "A tone.", AudioItem.Source.REMOTE));
		// The folder extra is present but holds null.
		intent.putExtra(P + "AUDIO_FOLDER", (String) null);
		intent.putExtra(P + "RINGTONE_TYPE", type);
		app.startService(intent);
		host.until(() -> answers.size() > before);
	}

	@Test
	public void screenRefusesStreamsUnmountedStorageAndRingtoneWithoutTelephony() {
		Audio486557 a = launch();
		// Groups 1, 2 and 3 are ringtone, notification and alarm: below, 3 gives the alarm
		// message, 2 the notification message, and 1 disappears without telephony.
		assertTrue(menuGroups(a).containsAll(List.of(1, 2, 3)));
		// Track 2 is the live stream; choosing alarm for it only shows a toast.
		select(a, 3, 2);
		assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With storage unmounted, the notification choice is refused with a toast and no service
		// is started.
		select(a, 2, 0);
		assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedService());

		// Phone type none removes group 1 from the menu, while groups 2 and 3 stay.
		shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(menuGroups(a).contains(1));
		assertTrue(menuGroups(a).containsAll(List.of(2, 3)));
	}

	@Test
	public void permissionStepsSetTheSoundOnlyWhenGranted() throws Exception {
		Audio486557 a = launch();
		ShadowAppOpsManager ops = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
		// MODE_ERRORED for the write-settings operation makes Settings.System.canWrite return
		// false.
		ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		assertFalse(Settings.System.canWrite(a));

		// Write settings not granted: OK in the dialog opens the app's write-settings screen
		select(a, 3, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals(Uri.parse("package:" + a.getPackageName()), settings.getData());
		ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Allowing the operation and then delivering RESULT_OK resumes the pending alarm request,
		// which sets the asset as the alarm.
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		host.until(() -> !answers.isEmpty());
		File alarm = publicFile(Environment.DIRECTORY_ALARMS, "track1.wav");
		assertSet(RingtoneManager.TYPE_ALARM, alarm, asset(), Media.IS_ALARM);

		// Storage refused or the request interrupted (no answer): nothing is started; granted: set again
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		List<Boolean> started = new ArrayList<>();
		// The -2 round delivers a null result intent, an interrupted request with no names or
		// results.
		for (int grant : new int[]{PackageManager.PERMISSION_DENIED, -2, PackageManager.PERMISSION_GRANTED}) {
			select(a, 3, 0);
			assertArrayEquals(storage, shadowOf(a).getLastRequestedPermission().requestedPermissions);
			Intent answer = grant == -2 ? null : new Intent()
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", storage)
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant});
			// The result goes back to the permission request the shadow recorded; a round counts
			// as started only if a started service is waiting afterwards.
			shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
			started.add(shadowOf(app).peekNextStartedService() != null);
		}
		assertEquals(List.of(false, false, true), started);
		// Two answers are expected: one from the write-settings step and one from the granted
		// round.
		host.until(() -> answers.size() == 2);
		assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET"), answers);
		assertSet(RingtoneManager.TYPE_ALARM, alarm, asset(), Media.IS_ALARM);
	}
}
