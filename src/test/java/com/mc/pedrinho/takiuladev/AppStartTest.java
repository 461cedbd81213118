/*
 * Launches the main screen under Robolectric and checks its first state once the playlist manager
 * has delivered the playlist: the status it saved, the screen title, the empty track header with
 * both times at 0:00, and the title of each of the three rows in order.
 */
package com.mc.pedrinho.takiuladev;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	// The launcher opens the screen; the rows come through the playlist manager
	@Test
	public void launcherOpensScreenWithTrackRows() throws Exception {
		Host host = new Host();
		Audio486557 a = host.launch(null).get();
		RecyclerView list = a.findViewById(R.id.recycler);
		// The rows arrive later than the launch, so the test waits until an adapter is set and
		// reports three items before it asserts anything.
		host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
		assertEquals(PlaylistManagerStatus.SAVED, Audio486557_PlaylistManager.readStatus(a));
		assertEquals("Audio", a.getTitle().toString());
		assertEquals("No track", text(a.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:00", text(a.getWindow().getDecorView(), R.id.time_current));
		assertEquals("0:00", text(a.getWindow().getDecorView(), R.id.time_total));
		// A RecyclerView only has view holders for children it has laid out, so without this
		// measure and layout the position lookup below finds no row.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		String[] titles = {"Asset Track", "Remote Track", "Live Radio"};
		for (int i = 0; i < 3; i++) {
			View row = list.findViewHolderForAdapterPosition(i).itemView;
			assertEquals(titles[i], text(row, R.id.track_row_title));
		}
	}
}
