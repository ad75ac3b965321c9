package com.cydario.lecturenotes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.lc.type.TypeInfoFactory;

/**
 * Runs the JavaScript of a custom paper pattern on its own thread (Rhino, interpreted mode).
 * The script is compiled once; each draw event (drawEvent, then setUpAsPaperPattern) runs it
 * again with these names set: canvas, paint (a copy of the pattern paint), pages, page,
 * pageCreationDate, x, y, width, height, scale, notebookName, notebookCreationDate, keywords and
 * lineWidth. A script error or abortDrawing ends the canvas as aborted. Every call carries the key
 * given to the constructor and does nothing for another key.
 */
public class JavaScriptCanvas {
	// Debugging
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;

	// Instructions between two checks for an abort
	private static final int instructionObserverThreshold = 10000;

	private final long key;
	private final String code;
	private final Object lock = new Object();

	private volatile boolean scriptStarted = false;
	private volatile boolean aborted = false;
	private volatile boolean drawEvent = false;
	private boolean setUp = false;
	private boolean running = false;

	// Values of the pending draw event
	private Canvas canvas = null;
	private Paint paint = null;
	private int pages, page, x, y, width, height, lineWidth;
	private long pageCreationDate, notebookCreationDate;
	private float scale;
	private String notebookName, keywords;

	// Thrown by the instruction observer to stop a running script
	private static class AbortError extends Error {
		private static final long serialVersionUID = 1L;
	}

	// The script's canvas or paint. Rhino picks the long (colour space) overloads of Canvas.drawColor and Paint.setColor
	// for a JavaScript number, which older Android did not have; a colour given as one number reaches the int overload
	// instead, taken as a 32-bit ARGB value (0xffff0000 is red).
	private static class IntColorObject extends NativeJavaObject {
		private static final long serialVersionUID = 1L;
		private final String colorMethod;

		IntColorObject(Scriptable scope, Object object, String colorMethod) {
			super(scope, object, TypeInfoFactory.GLOBAL.create(object.getClass()));
			this.colorMethod = colorMethod;
		}

		@Override
		public Object get(String name, Scriptable start) {
			final Object member = super.get(name, start);
			if (!name.equals(colorMethod) || !(member instanceof Function)) return member;
			return new BaseFunction() {
				private static final long serialVersionUID = 1L;

				@Override
				public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
					if (args.length != 1 || !(args[0] instanceof Number)) return ((Function) member).call(cx, scope, thisObj, args);
					int color = ScriptRuntime.toInt32(args[0]);
					if (javaObject instanceof Paint) ((Paint) javaObject).setColor(color);
					else ((Canvas) javaObject).drawColor(color);
					return org.mozilla.javascript.Context.getUndefinedValue();
				}
			};
		}
	}

	private final ContextFactory contextFactory = new ContextFactory() {
		@Override
		protected org.mozilla.javascript.Context makeContext() {
			org.mozilla.javascript.Context cx = super.makeContext();
			cx.setInterpretedMode(true);
			cx.setInstructionObserverThreshold(instructionObserverThreshold);
			return cx;
		}

		@Override
		protected void observeInstructionCount(org.mozilla.javascript.Context cx, int instructionCount) {
			if (aborted) throw new AbortError();
		}
	};

	public JavaScriptCanvas(Context context, long key, String code) {
		this.key = key;
		this.code = code;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				runScript();
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private void runScript() {
		org.mozilla.javascript.Context cx = contextFactory.enterContext();
		try {
			ScriptableObject scope = cx.initSafeStandardObjects();
			Script script = cx.compileString(code, "custom paper", 1, null);
			scriptStarted = true;
			while (true) {
				Canvas c;
				synchronized (lock) {
					while (!aborted && !setUp) lock.wait();
					if (aborted) break;
					c = canvas;
					running = true;
					ScriptableObject.putProperty(scope, "canvas", new IntColorObject(scope, c, "drawColor"));
					ScriptableObject.putProperty(scope, "paint", new IntColorObject(scope, paint, "setColor"));
					ScriptableObject.putProperty(scope, "pages", pages);
					ScriptableObject.putProperty(scope, "page", page);
					ScriptableObject.putProperty(scope, "pageCreationDate", (double) pageCreationDate);
					ScriptableObject.putProperty(scope, "x", x);
					ScriptableObject.putProperty(scope, "y", y);
					ScriptableObject.putProperty(scope, "width", width);
					ScriptableObject.putProperty(scope, "height", height);
					ScriptableObject.putProperty(scope, "scale", (double) scale);
					ScriptableObject.putProperty(scope, "notebookName", notebookName);
					ScriptableObject.putProperty(scope, "notebookCreationDate", (double) notebookCreationDate);
					ScriptableObject.putProperty(scope, "keywords", keywords);
					ScriptableObject.putProperty(scope, "lineWidth", lineWidth);
				}
				// The canvas belongs to the caller, so whatever the script changes is undone.
				int saveCount = c.save();
				try {
					script.exec(cx, scope);
				} finally {
					c.restoreToCount(saveCount);
				}
				synchronized (lock) {
					running = false;
					setUp = false;
					canvas = null;
					drawEvent = false;
					lock.notifyAll();
				}
			}
		} catch (Exception e) {
			if (log) Log.d(TAG, "custom paper script: " + e.toString());
		} catch (Error e) {
			if (log) Log.d(TAG, "custom paper script ended: " + e.toString());
		} finally {
			synchronized (lock) {
				aborted = true;
				running = false;
				canvas = null;
				lock.notifyAll();
			}
			org.mozilla.javascript.Context.exit();
		}
	}

	public boolean hasScriptStarted(long key) {
		return key == this.key && scriptStarted;
	}

	public boolean isAborted(long key) {
		return key == this.key && aborted;
	}

	public boolean isDrawEvent(long key) {
		return key == this.key && drawEvent;
	}

	public void drawEvent(long key) {
		if (key != this.key) return;
		drawEvent = true;
	}

	public void setUpAsPaperPattern(long key, Canvas canvas, int pages, int page, long pageCreationDate, int x, int y,
			int width, int height, float scale, String notebookName, long notebookCreationDate, String keywords,
			int lineWidth, Paint patternColor) {
		if (key != this.key) return;
		synchronized (lock) {
			this.canvas = canvas;
			this.paint = new Paint(patternColor);
			this.pages = pages;
			this.page = page;
			this.pageCreationDate = pageCreationDate;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.scale = scale;
			this.notebookName = notebookName;
			this.notebookCreationDate = notebookCreationDate;
			this.keywords = keywords;
			this.lineWidth = lineWidth;
			setUp = true;
			lock.notifyAll();
		}
	}

	/**
	 * Stops the script at its next instruction check and waits up to 1 s for it to leave the
	 * canvas, since callers end their recording right after.
	 */
	public void abortDrawing(long key) {
		if (key != this.key) return;
		synchronized (lock) {
			aborted = true;
			lock.notifyAll();
			long end = System.currentTimeMillis() + 1000;
			long left;
			while (running && (left = end - System.currentTimeMillis()) > 0) {
				try {
					lock.wait(left);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	public void destroy(long key) {
		if (key != this.key) return;
		synchronized (lock) {
			aborted = true;
			canvas = null;
			paint = null;
			lock.notifyAll();
		}
	}
}
