package com.mc.pedrinho.takiuladev;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the system's part for the app under Robolectric, for the tests and the start command: it
 * launches the screen from the manifest's launcher intent, creates each service once, registers
 * the bound services' binders and hands every started intent to its service.
 */
public class Host {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();
	private int startId;

	public Host() {
		// A device starts each run with a new process: the statics that outlive a Robolectric test
		// are cleared
		clearStatic(LocalBroadcastManager.class, "mInstance");
		clearStatic(AudioCacheService.class, "cacheRegistry");
		Audio486557_PlaylistManager.setCurrentPlaylist(null);
		// The device's external storage is mounted, and every source prepares as a three-minute track
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		// Robolectric matches a binding by its intent: these are the intents the screen binds with
		bindable(AudioService.class, "com.example.musicapp.audio.action.START", "com.example.musicapp.audio.action.PLAY");
		bindable(AudioCacheService.class, "com.example.audioapp.AudioCache.action.START");
	}

	private static void clearStatic(Class<?> owner, String name) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private void bindable(Class<? extends Service> serviceClass, String... actions) {
		Service service = service(serviceClass);
		ComponentName component = new ComponentName(app, serviceClass);
		IBinder binder = service.onBind(new Intent().setComponent(component));
		for (String action : actions) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, serviceClass), component, binder);
		}
	}

	/**
	 * Starts the launcher activity, with the extras of the given intent when there is one.
	 */
	public ActivityController<Audio486557> launch(Intent extras) {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (extras != null) {
			intent.putExtras(extras);
		}
		// The launcher entry must name the screen
		assertEquals(Audio486557.class.getName(), intent.getComponent().getClassName());
		ActivityController<Audio486557> controller = Robolectric.buildActivity(Audio486557.class, intent).setup();
		pump();
		return controller;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> serviceClass) {
		Service service = services.get(serviceClass.getName());
		if (service == null) {
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass.getName(), service);
		}
		return (T) service;
	}

	/**
	 * Destroys the service, as the system does with a stopped one; the next start makes a new one.
	 */
	public void forget(Class<? extends Service> serviceClass) {
		services.remove(serviceClass.getName()).onDestroy();
	}

	/**
	 * Runs the main looper and delivers started intents until neither has anything left.
	 */
	public void pump() {
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				try {
					Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					service(serviceClass).onStartCommand(intent, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				busy = true;
			}
		}
	}

	/**
	 * Pumps until the condition holds; fails after ten seconds.
	 */
	public void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
