/*
 * Robolectric tests that drive EditRiffActivity with synthetic touches, dialog clicks,
 * options-menu items and VIEW intents. They then check the grids' scroll, zoom and pixels, the
 * static TrackMixer tracks, saved files and started activities. Each test gets a freshly set-up
 * activity with a cleared riff and ends by pausing, stopping and destroying it. The helpers share
 * the controller and activity fields, which open replaces, and the dialog helpers idle the main
 * looper so dialogs and their click handlers have run before anything is asserted.
 */
package music.riff.studio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditRiffActivityTest
{
	/**
	 * Replaced by every open call; stop acts on the newest controller, so a test that reopens must
	 * call stop first.
	 */
	ActivityController<EditRiffActivity> controller;
	EditRiffActivity a;

	@Before
	public void start()
	{
		open(null);
		// TrackMixer's tracks are static and the activity restores its last riff on start, so
		// without this a test would inherit an earlier test's steps.
		a.clearRiff();
	}

	@After
	public void stop()
	{
		controller.pause().stop().destroy();
	}

	void open(Intent intent)
	{
		// setup() takes the activity through create, start and resume, so views exist and any
		// intent has been handled when open returns.
		controller = Robolectric.buildActivity(EditRiffActivity.class, intent).setup();
		a = controller.get();
	}

	static void touch(View v, int action, float x, float y)
	{
		// Single-pointer event with down and event time 0; it is recycled to the pool after
		// dispatch.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	// a tap on the screen at (x, y) of the main layout, through the fog layer on top
	void tap(float x, float y)
	{
		touch(a.mainLayout, MotionEvent.ACTION_DOWN, x, y);
		touch(a.mainLayout, MotionEvent.ACTION_UP, x, y);
	}

	static void pinch(View v, float from, float to)
	{
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		ids[1].id = 1;
		// The pointer index 1 is shifted into the action's index bits, so the second pointer is
		// the one going down; the two moves follow.
		int[] actions = {MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
		// The first two events keep the starting span, so the gesture has a start distance before
		// it changes to the target span.
		float[] spans = {from, from, to};
		touch(v, MotionEvent.ACTION_DOWN, 100, 100);
		for (int i = 0; i < actions.length; i++)
		{
			MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			// Both fingers share y = 100, so the span is purely horizontal: for pinch(v, 20, 120)
			// the second finger goes from x 120 to x 220.
			at[0].x = at[0].y = at[1].y = 100;
			at[1].x = 100 + spans[i];
			MotionEvent e = MotionEvent.obtain(0, 0, actions[i], 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		// The gesture ends with a single-pointer up at the first finger.
		touch(v, MotionEvent.ACTION_UP, 100, 100);
	}

	static int pixel(View v, int x, int y)
	{
		// Needs the NATIVE graphics mode set on the class so drawing yields real pixels; x and y
		// are in the view's own coordinates.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	static AlertDialog dialog()
	{
		// Runs posted main-thread work first so a dialog shown by a click exists before it is
		// fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void choose(int item)
	{
		shadowOf(dialog()).clickOnItem(item);
		// Idling after the click lets the chosen item's handler run, which may show the next
		// dialog that a later choose or press uses.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void press(int button)
	{
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the menu list and picks an item by index; the tests use 0 for mail, 3 for length, 4
	 * load, 5 save, 6 send, 7 clear and 8 to 10 for demos.
	 */
	void doMenu(int item)
	{
		a.buttonMenu.performClick();
		choose(item);
	}

	@Test
	public void startShowsTheEditorWithItsSounds()
	{
		assertNotNull(a.leftTop);
		assertNotNull(a.leftBottom);
		assertTrue(a.slapBass.isChecked());
		assertEquals(4, a.currentNoteLen());
		assertNotNull(a.buttonPlay);
		assertEquals(7, TrackMixer.drums.size());
		assertEquals("Kick", TrackMixer.drums.get(0).title);
		assertEquals(7, TrackMixer.instruments.size());
		assertTrue(TrackMixer.instruments.get(6).audioData.length > 0);
	}

	@Test
	public void tapOnTheDrumGridTogglesAStep()
	{
		// drum 1, step 2: past the 50 px of names, 32 px cells
		tap(50 + 2 * 32 + 16, 32 + 16);
		assertTrue(TrackMixer.drums.get(1).step(2));
		// A set step is drawn as opaque gray.
		assertEquals(0xff999999, pixel(a.leftTop, 50 + 2 * 32 + 16, 32 + 16));
		tap(50 + 2 * 32 + 16, 32 + 16);
		assertFalse(TrackMixer.drums.get(1).step(2));
	}

	@Test
	public void tapsOnTheNoteGridAddDropAndSlideNotes()
	{
		// Taps go to the main layout, so they add the bottom grid's top, while pixel reads in the
		// grid's own coordinates.
		int top = a.leftBottom.getTop();
		SampledInstrument piano = TrackMixer.instruments.get(5);
		a.piano.performClick();
		a.rb18.performClick();
		// With piano and rb18 chosen, a tap in row 0 at step 3 adds a pitch 47 note of length 2; a
		// second tap removes it.
		tap(50 + 3 * 32 + 16, top + 16);
		assertEquals(2, piano.len(3, 47));
		assertEquals(a.piano.getCurrentTextColor(), pixel(a.leftBottom, 50 + 3 * 32 + 16, 16));
		tap(50 + 3 * 32 + 16, top + 16);
		assertEquals(0, piano.len(3, 47));

		a.glissando.performClick();
		tap(50 + 1 * 32 + 16, top + 16);
		// The second tap, two steps right and two rows down from the first note, gives
		// glissandoDiff 2 and glissandoLen 2, and the glissando box unchecks itself.
		tap(50 + 3 * 32 + 16, top + 2 * 32 + 16);
		NT note = piano.notes(1).get(0);
		assertEquals(47, note.hi);
		assertEquals(2, note.len);
		assertEquals(2, note.glissandoDiff);
		assertEquals(2, note.glissandoLen);
		assertFalse(a.glissando.isChecked());
	}

	@Test
	public void dragScrollsBothGridsPinchZoomsAndMoverMovesTheSplit()
	{
		touch(a.mainLayout, MotionEvent.ACTION_DOWN, 200, 100);
		touch(a.mainLayout, MotionEvent.ACTION_MOVE, 150, 80);
		touch(a.mainLayout, MotionEvent.ACTION_UP, 150, 80);
		// The drag moved by (-50, -20); the top grid scrolls both ways and the bottom grid follows
		// horizontally.
		assertEquals(-50, a.leftTop.shiftX());
		assertEquals(-20, a.leftTop.shiftY());
		assertEquals(-50, a.leftBottom.shiftX());

		pinch(a.leftBottom, 20, 120);
		assertEquals(2, a.getZoom());
		pinch(a.leftBottom, 120, 20);
		assertEquals(1, a.getZoom());

		// shX and shY give the mover's position; the drag starts 5 px inside it and moves it by
		// (-50, +50).
		int x = a.shX;
		int y = a.shY;
		touch(a.mainLayout, MotionEvent.ACTION_DOWN, x + 5, y + 5);
		touch(a.mainLayout, MotionEvent.ACTION_MOVE, x - 45, y + 55);
		touch(a.mainLayout, MotionEvent.ACTION_UP, x - 45, y + 55);
		assertEquals(x - 50, a.shX);
		assertEquals(x - 50 + a.moverSize / 2, a.leftTop.getRight());
		// The split follows the mover: the top grid ends half a mover past shX and the bottom grid
		// starts one pixel below half a mover past the new shY.
		assertEquals(y + 50 + a.moverSize / 2 + 1, a.leftBottom.getTop());
	}

	@Test
	public void doMenuChoosesTempoZoomAndLength()
	{
		assertEquals(11, shadowOf(dialogAfter(a.buttonMenu)).getItems().length);
		// Menu item 1 opens a list whose item 2 sets tempo 2; the options item menuOther opens the
		// same 11-item list.
		choose(1);
		choose(2);
		assertEquals(2, a.getTempo());
		shadowOf(a).clickMenuItem(EditRiffActivity.menuOther);
		choose(2);
		choose(3);
		assertEquals(96, a.cellSize);
		doMenu(3);
		choose(1);
		assertEquals(64, a.notesCount);
		// the grids grow with the riff: a long drag reaches its last steps
		touch(a.leftTop, MotionEvent.ACTION_DOWN, 200, 10);
		touch(a.leftTop, MotionEvent.ACTION_MOVE, -9000, 10);
		touch(a.leftTop, MotionEvent.ACTION_UP, -9000, 10);
		// The far drag stops at the last step: with 96 px cells and 64 steps, shiftX is width - 50
		// - 6144.
		assertEquals(a.leftTop.getWidth() - 50 - 96 * 64, a.leftTop.shiftX());
	}

	static AlertDialog dialogAfter(View button)
	{
		button.performClick();
		return dialog();
	}

	@Test
	public void saveLoadAndDropRiffs()
	{
		doMenu(4);
		// With no saved riffs, loading shows a message instead of a list.
		assertEquals("No riffs", shadowOf(dialog()).getMessage());

		TrackMixer.drums.get(2).step(5, true);
		doMenu(5);
		((EditText) dialog().findViewById(R.id.editDialogText)).setText("groove");
		press(AlertDialog.BUTTON_POSITIVE);
		// Saving stores the riff under the typed name plus ".riff" in the app's files directory.
		assertTrue(new File(a.getFilesDir(), "groove.riff").exists());

		a.clearRiff();
		doMenu(4);
		// Positive loads the preselected riff, the only one here, and makes its name the current
		// riff name.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(TrackMixer.drums.get(2).step(5));
		assertEquals("groove", a.lastriff);

		doMenu(4);
		// Neutral deletes the selected riff's file.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertFalse(new File(a.getFilesDir(), "groove.riff").exists());

		// a button takes the preselected item when none is tapped
		final int[] chosen = {-1};
		// Preselects index 1 of two items; the Load task's execute receives the chosen index.
		Tools.choose("Riffs", 1, new String[]{"a", "b"}, new Task("Load"){ public void execute(int nn){ chosen[0] = nn; }}, new Task("Drop"), null, a);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, chosen[0]);
	}

	@Test
	public void sendRiffAndFeedback() throws Exception
	{
		TrackMixer.drums.get(6).step(7, true);
		doMenu(6);
		File sent = new File(Environment.getExternalStorageDirectory(), "exchange.MusicRiffStudio");
		// Sending writes the riff text to a file in external storage and offers it through a
		// chooser wrapping ACTION_SEND.
		assertEquals(a.riffText(), new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(sent), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Item 0 starts a mail ACTION_SEND addressed to the feedback address.
		doMenu(0);
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@riffstudio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void clearAndDemoRiffs()
	{
		// Demo items 8, 9 and 10 each load a riff with tempo 0, 1 and 2; the last also sets 64
		// steps.
		doMenu(8);
		assertTrue(TrackMixer.drums.get(3).step(0));
		assertEquals(0, a.getTempo());
		doMenu(9);
		assertEquals(6, TrackMixer.instruments.get(5).len(0, 33));
		assertEquals(1, a.getTempo());
		doMenu(10);
		assertEquals(64, a.notesCount);
		assertEquals(2, a.getTempo());
		assertTrue(TrackMixer.drums.get(6).step(58));
		// Item 7 empties drums and notes and names the riff "New riff".
		doMenu(7);
		assertFalse(TrackMixer.drums.get(6).step(58));
		assertEquals(0, TrackMixer.instruments.get(0).notes(0).size());
		assertEquals("New riff", a.lastriff);
	}

	@Test
	public void riffHandedInOpensOnStart() throws Exception
	{
		TrackMixer.drums.get(4).step(9, true);
		String riff = a.riffText();
		// Cleared so that only loading the file can bring the step back.
		a.clearRiff();
		File file = File.createTempFile("handed", ".MusicRiffStudio");
		FileWriter w = new FileWriter(file);
		w.write(riff);
		w.close();
		stop();
		// A VIEW intent with a file Uri loads that riff on start and names it "exchange".
		open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		assertTrue(TrackMixer.drums.get(4).step(9));
		assertEquals("exchange", a.lastriff);
		// edits made to it outlast switching away and back
		TrackMixer.drums.get(4).step(9, false);
		// Going through restart does not reload the intent's file, so the edit survives.
		controller.pause().stop().restart().start().resume();
		assertFalse(TrackMixer.drums.get(4).step(9));

		// Port 0 takes a free port; the served riff has one replacement, and the check below
		// expects drum 4's step 9 to be off after it loads.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", t -> {
			byte[] body = riff.replace("4=*", "4=.").getBytes(StandardCharsets.UTF_8);
			t.sendResponseHeaders(200, body.length);
			t.getResponseBody().write(body);
			t.close();
		});
		server.start();
		stop();
		open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/r.MusicRiffStudio")));
		// The server stops right after open, so the download must be complete by the time open
		// returns.
		server.stop(0);
		assertFalse(TrackMixer.drums.get(4).step(9));

		stop();
		open(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///no/such.MusicRiffStudio")));
		// A Uri that cannot be read shows a dialog starting with "Can't load from" and the Uri.
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Can't load from file:///no/such.MusicRiffStudio"));
	}

	@Test
	public void stopKeepsTheRiffForTheNextStart()
	{
		TrackMixer.drums.get(5).step(3, true);
		a.setZoom(3);
		a.setTempo(2);
		a.lastriff = "kept";
		stop();
		// Steps, zoom, tempo and riff name saved on stop come back on the next start even after
		// cleanUp.
		a.cleanUp();
		open(null);
		assertTrue(TrackMixer.drums.get(5).step(3));
		assertEquals(3, a.getZoom());
		assertEquals(2, a.getTempo());
		assertEquals("kept", a.lastriff);
	}
}
