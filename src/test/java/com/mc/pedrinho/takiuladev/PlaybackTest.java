package com.mc.pedrinho.takiuladev;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private static final String[] TITLES = {"Asset Track", "Remote Track", "Live Radio"};
	private Host host;
	private ActivityController<Audio486557> controller;
	private Audio486557 a;
	private AudioService s;

	// Launches the screen and waits for its rows and the bound service
	private void start(Intent extras) {
		host = new Host();
		controller = host.launch(extras);
		a = controller.get();
		RecyclerView list = a.findViewById(R.id.recycler);
		host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
		s = host.service(AudioService.class);
	}

	private View row(int index) {
		RecyclerView list = a.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private void tap(View view) {
		view.performClick();
		host.pump();
	}

	private void click(int id) {
		tap(a.findViewById(id));
	}

	private void menu(int id) {
		shadowOf(a).clickMenuItem(id);
		host.pump();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void elapse(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.pump();
	}

	private int visibility(int id) {
		return a.findViewById(id).getVisibility();
	}

	// J2: a tapped row plays; asset, remote file and live stream each reach Playing in the panel
	@Test
	public void tappingRowPlaysTrack() {
		start(null);
		boolean[] streaming = {false, true, true};
		for (int i = 0; i < 3; i++) {
			tap(row(i));System.out.println("DBG "+text(R.id.track_title)+" "+s.getPlaylist()+" "+s.hasTrack());
			assertEquals(AudioService.State.Playing, s.getState());
			assertEquals(i, s.getPlaylist().currentIndex());
			assertEquals(streaming[i], s.isStreaming());
			assertEquals(TITLES[i], text(R.id.track_title));
			assertEquals("3:00", text(R.id.time_total));
			assertEquals(View.VISIBLE, visibility(R.id.pause));
			assertEquals(View.GONE, visibility(R.id.play));
			assertEquals(View.VISIBLE, row(i).findViewById(R.id.track_row_state).getVisibility());
		}
		elapse(2000);
		assertEquals("0:02", text(R.id.time_current));
	}
}
