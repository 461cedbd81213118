/*
 * Checks TrackListAdapter inside a bare Robolectric activity. It builds a two-track Playlist with
 * track 1 as current and shows it in the activity's RecyclerView, then checks each row's title,
 * description and state mark as the player state changes. It also checks that a tap and a long
 * press reach the activity. The activity serves as the adapter's Activity and as both listeners,
 * and the list is laid out by hand after each data change so that rows exist to inspect.
 */
package com.mc.pedrinho.takiuladev;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest {

	// A bare screen that hosts the list as Audio486557 does and records what reaches it.
	public static class ListActivity extends Activity implements TrackListAdapter.TrackClickListener, TrackListAdapter.TrackMenuListener {
		RecyclerView recycler;
		/**
		 * Starts at -2, which no row index equals, so the later check for 1 passes only if
		 * onTrackClick actually ran.
		 */
		int clicked = -2;
		MenuItem selected;

		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			recycler = new RecyclerView(this);
			recycler.setLayoutManager(new LinearLayoutManager(this));
			setContentView(recycler);
		}

		@Override
		public void onTrackClick(int index) {
			clicked = index;
		}

		@Override
		public void onCreateTrackMenu(ContextMenu menu, int index) {
			// Group 4 with the row index as item id lets the test tell from the selected item that
			// the menu came from this listener and from row 0.
			menu.add(4, index, 0, "Share");
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			selected = item;
			return true;
		}
	}

	@Test
	public void rowsShowTheTracksMarkTheCurrentOneAndReachTheScreen() {
		// setup() runs onCreate, so recycler exists before the adapter is attached.
		ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
		Playlist.Builder builder = new Playlist.Builder(activity);
		builder.key = "k";
		builder.setTracks(new String[] { "a.wav", "http://h/b.wav" }, new String[] { "A", "B" },
				new String[] { "dA", "dB" }, new String[] { "asset", "remote" });
		Playlist playlist = builder.build();
		// Row 1 is the only one whose state mark should ever become visible.
		playlist.setCurrentIndex(1);
		TrackListAdapter adapter = new TrackListAdapter(activity, activity, activity, playlist);
		activity.recycler.setAdapter(adapter);
		// Without an explicit measure and layout, Robolectric leaves the RecyclerView with no
		// children and getChildAt returns null.
		layout(activity);

		// Stopped: the current track is not marked
		View row1 = activity.recycler.getChildAt(1);
		assertEquals("B", ((TextView) row1.findViewById(R.id.track_row_title)).getText().toString());
		assertEquals("dB", ((TextView) row1.findViewById(R.id.track_row_description)).getText().toString());
		assertEquals(View.GONE, row1.findViewById(R.id.track_row_state).getVisibility());

		// Playing, then Paused: only the current row is marked, with its state
		for (AudioService.State state : new AudioService.State[] { AudioService.State.Playing, AudioService.State.Paused }) {
			playlist.playerState = state;
			adapter.notifyDataSetChanged();
			// Rows are rebound only after a new layout pass, so the mark reflects the state just
			// set.
			layout(activity);
			TextView mark = (TextView) activity.recycler.getChildAt(1).findViewById(R.id.track_row_state);
			assertEquals(View.VISIBLE, mark.getVisibility());
			assertEquals(state.name(), mark.getText().toString());
			assertEquals(View.GONE, activity.recycler.getChildAt(0).findViewById(R.id.track_row_state).getVisibility());
		}

		// A tap gives the row's index; a long press opens the row's menu, whose choice reaches
		// onContextItemSelected.
		activity.recycler.getChildAt(1).performClick();
		assertEquals(1, activity.clicked);
		assertTrue(activity.recycler.getChildAt(0).performLongClick());
		// The long press shows its context menu as a dialog, taken here as the latest one.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(menu).clickOnItem(0);
		// Idling the main looper lets the chosen item reach onContextItemSelected before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(activity.selected);
		assertEquals(4, activity.selected.getGroupId());
		assertEquals(0, activity.selected.getItemId());
	}

	/**
	 * A fixed 480 by 800 exact size gives room for both rows to be bound and laid out.
	 */
	private static void layout(ListActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		activity.recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		activity.recycler.layout(0, 0, 480, 800);
	}
}
