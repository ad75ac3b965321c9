/*
 * Tests JavaScriptCanvas, which runs a script string against a canvas and paint handed to it,
 * using Robolectric's native graphics so drawn pixels can be read back. Every call passes a key,
 * and the tests use KEY + 1 to show that a different key is refused. start builds an instance and
 * waits until its script has either started or aborted. draw raises a draw event and then hands
 * over a canvas, its size and a blue paint. The tests then poll until the event clears, read
 * pixels or abort state, and destroy the instance.
 */
package com.cydario.lecturenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JavaScriptCanvasTest {
	/**
	 * The key every instance here is built with.
	 */
	static final long KEY = 7751960215856872367L;

	// Polls a condition for at most 10 s
	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// Checks the condition before each 10 ms sleep. After the deadline one more call decides,
		// so a success that comes just at the end still counts.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call() && System.currentTimeMillis() < end) Thread.sleep(10);
		return condition.call();
	}

	static Paint blue() {
		// Becomes the paint the scripts reach as paint; its blue is the colour the pixel checks
		// look for.
		Paint paint = new Paint();
		paint.setColor(Color.BLUE);
		paint.setStrokeWidth(1);
		return paint;
	}

	static JavaScriptCanvas start(String code) throws Exception {
		final JavaScriptCanvas js = new JavaScriptCanvas(RuntimeEnvironment.getApplication(), KEY, code);
		// Either outcome ends the wait, so start also serves the syntax-error case, where the
		// script never starts.
		assertTrue(waitFor(() -> js.hasScriptStarted(KEY) || js.isAborted(KEY)));
		return js;
	}

	static void draw(JavaScriptCanvas js, Canvas canvas, int w, int h) {
		// The event is raised before the canvas is handed over, and the tests then poll
		// isDrawEvent until it clears to know the drawing is done.
		js.drawEvent(KEY);
		// w and h are what the scripts see as width and height, as the pixel checks confirm.
		js.setUpAsPaperPattern(KEY, canvas, 1, 1, 0L, 0, 0, w, h, 0.5f, "Notebook", 0L, "", 1, blue());
	}

	@Test
	public void scriptDrawsOntoCanvasWithSetUpValues() throws Exception {
		// On the 40 x 20 bitmap, width / 2 is 20, so x 0 to 19 turns blue: pixel (5, 10) is blue
		// and (35, 10) stays white.
		final JavaScriptCanvas js = start("canvas.drawRect(0, 0, width / 2, height, paint);");
		// A different key does not report the started script.
		assertFalse(js.hasScriptStarted(KEY + 1));
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		draw(js, new Canvas(bitmap), 40, 20);
		assertTrue(waitFor(() -> !js.isDrawEvent(KEY)));
		assertFalse(js.isAborted(KEY));
		assertEquals(Color.BLUE, bitmap.getPixel(5, 10));
		assertEquals(Color.WHITE, bitmap.getPixel(35, 10));
		js.abortDrawing(KEY);
		js.destroy(KEY);
	}

	@Test
	public void numericColoursReachTheIntOverloads() throws Exception {
		// The green fill covers everything, red covers x 0 to 19, and the blue given as the signed
		// int -16776961 covers x 30 to 39, so x 25 stays green.
		final JavaScriptCanvas js = start("canvas.drawColor(0xff00ff00); paint.setColor(0xffff0000); canvas.drawRect(0, 0, width / 2, height, paint);"
				+ " paint.setColor(-16776961); canvas.drawRect(30, 0, width, height, paint);");
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		draw(js, new Canvas(bitmap), 40, 20);
		assertTrue(waitFor(() -> !js.isDrawEvent(KEY)));
		assertFalse(js.isAborted(KEY));
		assertEquals(Color.RED, bitmap.getPixel(5, 10));
		assertEquals(Color.GREEN, bitmap.getPixel(25, 10));
		assertEquals(Color.BLUE, bitmap.getPixel(35, 10));
		js.destroy(KEY);
	}

	static class WatchedCanvas extends Canvas {
		/**
		 * Both fields are volatile because the script's thread writes them while the test thread
		 * polls them.
		 */
		volatile int points = 0;
		volatile boolean restored = false;

		WatchedCanvas(Bitmap bitmap) {
			super(bitmap);
		}

		@Override
		public void drawPoint(float x, float y, Paint paint) {
			// Only counts calls, so the endless loop costs no drawing.
			points++;
		}

		@Override
		public void restoreToCount(int count) {
			super.restoreToCount(count);
			// Set only after the real restore, so seeing it true means the canvas state has
			// already been rolled back.
			restored = true;
		}
	}

	@Test
	public void abortDrawingStopsEndlessScript() throws Exception {
		final JavaScriptCanvas js = start("while (true) { canvas.drawPoint(1, 1, paint); }");
		final WatchedCanvas canvas = new WatchedCanvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		draw(js, canvas, 4, 4);
		// More than 100 points shows the endless loop is really running before the abort.
		assertTrue(waitFor(() -> canvas.points > 100));
		// An abort with the wrong key leaves the script running.
		js.abortDrawing(KEY + 1);
		assertFalse(js.isAborted(KEY));
		js.abortDrawing(KEY);
		assertTrue(js.isAborted(KEY));
		// the script has left the caller's canvas when abortDrawing returns
		assertTrue(canvas.restored);
		js.destroy(KEY);
	}

	@Test
	public void scriptErrorsEndAsAborted() throws Exception {
		// noSuchName is never defined, so the script starts and fails only when it draws; the
		// unclosed for loop fails before it ever starts.
		final JavaScriptCanvas runtimeError = start("canvas.drawLine(0, 0, noSuchName, 1, paint);");
		assertTrue(runtimeError.hasScriptStarted(KEY));
		draw(runtimeError, new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)), 4, 4);
		assertTrue(waitFor(() -> runtimeError.isAborted(KEY)));
		JavaScriptCanvas syntaxError = start("for (;;");
		assertTrue(syntaxError.isAborted(KEY));
		assertFalse(syntaxError.hasScriptStarted(KEY));
	}
}
