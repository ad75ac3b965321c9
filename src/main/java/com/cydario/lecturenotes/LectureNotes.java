package com.cydario.lecturenotes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * App-wide values and helpers.
 */
public class LectureNotes {

	@SuppressWarnings("unused")
	private static final boolean log = false;

	@SuppressWarnings("unused")
	private static final String TAG = "LectureNotes";

	/**
	 * Scale of dialogs and dialog texts per dialog size (LectureNotesPrefs.getDialogSize: 0 normal, 1 small, 2 smaller).
	 */
	public static final float[] dialogSizeFraction = {1.0f, 0.85f, 0.7f};

	/**
	 * Text size in sp per dialog size.
	 */
	public static final float[] textSize = {18.0f, 15.3f, 12.6f};

	/**
	 * Distance from the top of the screen to the top of the app window, which gravity-TOP snacks
	 * are placed from; learnt from the window when a snack is shown.
	 */
	private static int snackVerticalOffset = -1;

	@SuppressWarnings("deprecation")
	public static int getColor(Context context, int resId) {
		return Build.VERSION.SDK_INT >= 23 ? context.getResources().getColor(resId, context.getTheme()) : context.getResources().getColor(resId);
	}

	@SuppressWarnings("deprecation")
	public static Drawable getDrawable(Context context, int resId) {
		return Build.VERSION.SDK_INT >= 21 ? context.getResources().getDrawable(resId, context.getTheme()) : context.getResources().getDrawable(resId);
	}

	/**
	 * Sets the background resource, taking the second one on Honeycomb, ICS and Jelly Bean (API 11 to 18).
	 */
	public static void setBackgroundResource_HCICSJB(View view, int resId, int resIdHCICSJB) {
		view.setBackgroundResource(Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 18 ? resIdHCICSJB : resId);
	}

	public static int getSnackVerticalOffset(Context context) {
		if (snackVerticalOffset < 0) snackVerticalOffset = windowTop(context);
		return snackVerticalOffset;
	}

	/**
	 * After a snack was shown at y: learns the window top again, as the status bar may have come or gone.
	 */
	public static void updateSnackVerticalOffset(Context context, Snack snack, int y) {
		snackVerticalOffset = windowTop(context);
	}

	private static int windowTop(Context context) {
		if (!(context instanceof Activity)) return 0;
		Rect frame = new Rect();
		((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		return Math.max(frame.top, 0);
	}

	/**
	 * The pages the app's home-screen widgets show, one "appWidgetId/notebook/page" entry each.
	 */
	public static Set<String> getWidgetSet(Context context) {
		return new HashSet<String>(context.getSharedPreferences("LectureNotes", Context.MODE_PRIVATE).getStringSet("LectureNotes:widgetSet", new HashSet<String>()));
	}
}
