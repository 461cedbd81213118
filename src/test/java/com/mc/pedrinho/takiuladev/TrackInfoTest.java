/*
 * Checks the track info dialog opened from a row's context menu for the live stream, a remote file
 * and the asset, and checks how StreamMetadataTask parses a stream server's status page. The
 * live-stream tests share fixed port 8765: one starts StreamServer there and opens two listening
 * connections so that the listener counts are known; another makes sure nothing listens there, so
 * the status fetch fails. A ProgressDialog comes first, and the tests wait for showingTrackInfo
 * before reading the dialog's text views.
 */
package com.mc.pedrinho.takiuladev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Both URIs use port 8765; in the loaded playlist, track index 2 is the stream and index 1 the
	 * remote file.
	 */
	static final String STREAM = "http://127.0.0.1:8765/stream";
	static final String REMOTE = "http://127.0.0.1:8765/track2.wav";
	final Host host = new Host();
	StreamServer server;

	@After
	public void stopServer() {
		// server stays null in the tests that never start it.
		if (server != null) {
			server.stop();
		}
	}

	// Track info on the live stream of the stand-in radio server, opened from the row's menu.
	@Test
	public void trackInfoOnLiveStreamShowsTheServersNumbers() throws Exception {
		for (int tries = 0; server == null; tries++) {
			try {
				// Serves stubs/media with a maximum of 32 listeners and a bitrate of 64, the
				// numbers the dialog must show below.
				server = new StreamServer(8765, new File("stubs/media"), 32, 64);
				server.start();
			} catch (IOException busy) { // another build's test holds the port
				server = null;
				// Gives up after 60 tries, about 30 seconds at 500 ms each.
				assertTrue(tries < 60);
				Thread.sleep(500);
			}
		}
		// Two open stream connections make the server count two current listeners, and a peak of
		// two, before the screen asks.
		HttpURLConnection first = listen();
		HttpURLConnection second = listen();
		Audio486557 a = loaded(host.launch(null).get());

		showTrackInfo(a, 2);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		host.until(() -> a.showingTrackInfo);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof AlertDialog && d.isShowing());
		String nl = System.getProperty("line.separator");
		// The track title, an empty line, then track2.wav.
		assertEquals("Live Radio" + nl + nl + "track2.wav", text(d, R.id.title_text));
		// The numbers come from the two open connections, the server's maximum of 32 and its
		// bitrate of 64.
		assertEquals(a.getString(R.string.metadata_status_online) + nl
				+ a.getString(R.string.metadata_current_listeners, 2, 1) + nl
				+ a.getString(R.string.metadata_peak_listeners, 2) + nl
				+ a.getString(R.string.metadata_max_listeners, 32) + nl
				+ a.getString(R.string.metadata_bitrate, 64), text(d, R.id.shoutcast_text));
		assertEquals("The radio station's live stream.", text(d, R.id.description_text));

		// The server's counts follow the open /stream connections; the peak stays.
		first.disconnect();
		// Each call fetches a fresh status; the wait ends once the server reports one current
		// listener after the closed connection.
		host.until(() -> new StreamMetadataTask(null).doInBackground(STREAM).currentListeners == 1);
		StreamInfo info = new StreamMetadataTask(null).doInBackground(STREAM);
		assertEquals(2, info.peakListeners);
		assertEquals(1, info.status);
		second.disconnect();
	}

	// Rules of the 7.html body: seven fields, six numbers, the song keeps its commas.
	@Test
	public void statusPageParse() throws Exception {
		// A one-element array lets the handler lambda read a page that the test changes between
		// requests.
		final String[] page = new String[1];
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/7.html", exchange -> {
			byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		try {
			// Only /7.html is served, so the task must fetch that path from the same host and port
			// as this stream URL.
			String stream = "http://127.0.0.1:" + http.getAddress().getPort() + "/;stream.mp3";
			page[0] = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>3,1,7,50,2,128,Band - Song, live</body></html>";
			StreamInfo info = new StreamMetadataTask(null).doInBackground(stream);
			// The fields run current, status, peak, max, unique, bitrate, then the song;
			// 3,1,7,50,2,128 fill the six numbers, and everything after the sixth comma, commas
			// included, is the song.
			assertEquals("3 1 7 50 2 128 Band - Song, live", info.currentListeners + " " + info.status + " " + info.peakListeners + " "
					+ info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getCurrentSong());
			// Six fields with no song give null, and so does a non-number in a numeric field.
			page[0] = "<html><body>3,1,7,50,2,128</body></html>";
			assertNull(new StreamMetadataTask(null).doInBackground(stream));
			page[0] = "<html><body>3,1,seven,50,2,128,Song</body></html>";
			assertNull(new StreamMetadataTask(null).doInBackground(stream));
		} finally {
			http.stop(0);
		}
	}

	// A failed status page is remembered: the next time the dialog opens at once without stream
	// info, and the empty rows stay hidden.
	@Test
	public void failedStatusPageIsNotFetchedAgain() throws Exception {
		// Binding and then closing a socket on 8765 shows that the port is free; if it is busy,
		// the loop retries every 500 ms for up to 60 tries.
		for (int tries = 0; ; tries++) { // make sure nothing answers on the stream's port
			try {
				new ServerSocket(8765, 1, InetAddress.getByName("127.0.0.1")).close();
				break;
			} catch (IOException busy) {
				assertTrue(tries < 60);
				Thread.sleep(500);
			}
		}
		Audio486557 a = loaded(host.launch(null).get());
		showTrackInfo(a, 2);
		host.until(() -> a.showingTrackInfo);
		// The URL whose status page failed is kept in lastBadHtml.
		assertEquals(STREAM, a.lastBadHtml);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Live Radio", text(d, R.id.title_text));
		// With no tags and no stream info, the artist, album, year and stream rows, each with its
		// heading, line and text, are hidden, while the description stays visible.
		for (int id : new int[]{R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading, R.id.album_line,
				R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_line,
				R.id.shoutcast_text}) {
			assertEquals(View.GONE, d.findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, d.findViewById(R.id.description_text).getVisibility());
		close(a, d);

		showTrackInfo(a, 2);
		// For a known bad stream no task is started.
		assertNull(a.trackInfoTask);
		// Idling the main looper runs the queued dialog display.
		shadowOf(Looper.getMainLooper()).idle();
		d = ShadowDialog.getLatestDialog();
		assertTrue(a.showingTrackInfo && d.isShowing());
		assertEquals(View.GONE, d.findViewById(R.id.shoutcast_text).getVisibility());
	}

	// The asset's and the remote file's own tags: the song is "artist - title".
	@Test
	public void fileTrackInfoShowsTheTaggedSong() {
		// Robolectric's retriever returns these tags for the remote URI, so track 1 shows its song
		// as artist - title.
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		Audio486557 a = loaded(host.launch(null).get());
		showTrackInfo(a, 0);
		host.until(() -> a.showingTrackInfo);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Asset Track", text(d, R.id.title_text));
		assertEquals("A short tune bundled with the app.", text(d, R.id.description_text));
		close(a, d);

		showTrackInfo(a, 1);
		host.until(() -> a.showingTrackInfo);
		d = ShadowDialog.getLatestDialog();
		String nl = System.getProperty("line.separator");
		assertEquals("Remote Track" + nl + nl + "Band - Tune", text(d, R.id.title_text));
		assertEquals("A tune kept on the audio server.", text(d, R.id.description_text));
	}

	private Audio486557 loaded(Audio486557 a) {
		// At least three rows are needed so that track indexes 0, 1 and 2 exist.
		host.until(() -> a.recyclerView.getAdapter() != null && a.recyclerView.getAdapter().getItemCount() >= 3);
		return a;
	}

	// OK closes the dialog. Robolectric's showDialog prepares a dialog only when it creates it, so the
	// test removes it, as a device would prepare it again on the next showDialog.
	private void close(Audio486557 a, Dialog d) {
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		assertTrue(!a.showingTrackInfo && !d.isShowing());
		a.removeDialog(Audio486557.DIALOG_TRACK_INFO);
	}

	private static void showTrackInfo(Audio486557 a, int index) {
		RoboMenuItem item = new RoboMenuItem(index); // item id = track index
		// The group id sends the selection to the track info action.
		item.setGroupId(Audio486557.TRACK_INFO_MENU_GROUP);
		a.onContextItemSelected(item);
	}

	private static HttpURLConnection listen() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(STREAM).openConnection();
		// Reading the response code opens the connection, so the server counts this listener
		// before the screen asks.
		assertEquals(200, connection.getResponseCode());
		return connection;
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}
}
