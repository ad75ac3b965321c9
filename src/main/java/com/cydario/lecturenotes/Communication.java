/*
 * Builds the app's alert dialogs through Builder, because the dialog's only constructor is
 * private. Builder collects the options, and create() applies each one only if it was set. The
 * static helpers serve dialogs built elsewhere. They decide whether a dialog goes full screen from
 * the smallest screen width, set matching padding, adjust AlertDialog builders and stretch a
 * dialog's window to fill the screen.
 */
package com.cydario.lecturenotes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

/**
 * The app's dialogs: an AlertDialog made by Communication.Builder, plus the helpers that fit
 * dialogs to the screen (full screen on small screens).
 */
public class Communication extends AlertDialog {

	@SuppressWarnings("unused")
	private static final boolean log = false;

	@SuppressWarnings("unused")
	private static final String TAG = "LectureNotes";

	/**
	 * Screens narrower than this (dp) show dialogs full screen.
	 */
	private static final int fullScreenWidthDp = 360;

	/**
	 * Private, so every instance comes from Builder.create().
	 */
	private Communication(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private boolean cancelable = true;
		private CharSequence message = null;
		/**
		 * A resource id of 0 means the button is left out by create().
		 */
		private int positiveText = 0;
		private DialogInterface.OnClickListener positiveListener = null;
		private int negativeText = 0;
		private DialogInterface.OnClickListener negativeListener = null;
		private DialogInterface.OnCancelListener onCancelListener = null;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setMessage(int resId) {
			// The text is resolved right away from the builder's context.
			return setMessage(context.getText(resId));
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
			positiveText = resId;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
			negativeText = resId;
			negativeListener = listener;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			onCancelListener = listener;
			return this;
		}

		/**
		 * A message, button or cancel listener is applied only when given, so a bare builder
		 * yields a dialog with none of them.
		 */
		public Communication create() {
			Communication communication = new Communication(context);
			communication.setCancelable(cancelable);
			if (message != null) communication.setMessage(message);
			// Button labels are read from their resource ids only at this point.
			if (positiveText != 0) communication.setButton(BUTTON_POSITIVE, context.getText(positiveText), positiveListener);
			if (negativeText != 0) communication.setButton(BUTTON_NEGATIVE, context.getText(negativeText), negativeListener);
			if (onCancelListener != null) communication.setOnCancelListener(onCancelListener);
			return communication;
		}
	}

	// Helpers for dialogs made elsewhere (dialog preferences)

	public static boolean willShowFullScreen(View view) {
		// smallestScreenWidthDp is the shorter screen side, so the answer does not change with
		// rotation: a 320 dp phone gets true, a 600 dp tablet false.
		return view.getResources().getConfiguration().smallestScreenWidthDp < fullScreenWidthDp;
	}

	public static void setFullScreenDialogPadding(View view) {
		// 4 dp is converted to pixels and truncated, so a density of 2.0 gives 8 px on each side.
		int padding = (int) (4 * view.getResources().getDisplayMetrics().density);
		view.setPadding(padding, padding, padding, padding);
	}

	public static void setDialogPadding(View view) {
		// 16 dp in pixels, so a density of 1.5 gives 24 px.
		int padding = (int) (16 * view.getResources().getDisplayMetrics().density);
		view.setPadding(padding, padding, padding, padding);
	}

	/**
	 * A full-screen dialog leaves out the title icon to keep room for its content.
	 */
	public static void setFullScreenAlertDialogBuilderTheme(AlertDialog.Builder builder) {
		// Clearing the icon keeps the title row free of it.
		builder.setIcon(null);
	}

	/**
	 * A normal dialog keeps the builder's theme, which follows the activity's theme.
	 */
	public static void setAlertDialogBuilderTheme(AlertDialog.Builder builder) {
	}

	public static void setFullScreenPreferenceDialogController(Dialog dialog) {
		// A null dialog or a dialog without a window is left alone; otherwise the window fills the
		// screen in both directions.
		if (dialog != null && dialog.getWindow() != null)
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
}
