/*
 * Runs the screen under Robolectric with native graphics and waits for the track list to fill. It
 * then lays the window out at 480 by 800 pixels, prints the title, the player panel and every row,
 * and saves a PNG of the drawn window to target/screen.png.
 */
package com.mc.pedrinho.takiuladev;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start command (see README): runs the app as the system would, prints what the screen
 * shows and writes a screenshot to target/screen.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		Audio486557 a = host.launch(null).get();
		RecyclerView list = a.findViewById(R.id.recycler);
		// Rows exist only after the adapter has items, so the wait comes before anything is read.
		host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
		View screen = a.getWindow().getDecorView();
		// Exact measure specs and a layout give the decor view the same 480 by 800 frame as the
		// bitmap drawn below.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		System.out.println("Screen: " + a.getTitle());
		System.out.println("Panel:  " + text(a, R.id.track_title) + "  " + text(a, R.id.time_current) + " / " + text(a, R.id.time_total));
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			// findViewHolderForAdapterPosition returns null for a row that was not laid out, so
			// every row must fit in the 800-pixel height.
			View row = list.findViewHolderForAdapterPosition(i).itemView;
			System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.track_row_title)).getText()
					+ " - " + ((TextView) row.findViewById(R.id.track_row_description)).getText());
		}
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	private static String text(Audio486557 a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
