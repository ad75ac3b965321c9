package com.cydario.lecturenotes;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's short messages: a toast of a type; showing one cancels the one of the same type
 * still shown.
 */
public class Snack {

	public enum Type {Info, Error, Custom}

	private static final Toast[] shown = new Toast[Type.values().length];

	private final Toast toast;
	private final Type type;

	private Snack(Context context, CharSequence text, Type type) {
		this.toast = Toast.makeText(context, text, type == Type.Error ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		this.type = type;
	}

	public static Snack makeText(Context context, int resId) {
		return makeText(context, context.getString(resId), Type.Info);
	}

	public static Snack makeText(Context context, int resId, Type type) {
		return makeText(context, context.getString(resId), type);
	}

	public static Snack makeText(Context context, CharSequence text, Type type) {
		return new Snack(context, text, type);
	}

	public void setGravity(int gravity, int xOffset, int yOffset) {
		toast.setGravity(gravity, xOffset, yOffset);
	}

	public void show() {
		cancel(type);
		shown[type.ordinal()] = toast;
		toast.show();
	}

	/**
	 * Cancels the snack of that type still shown, if any.
	 */
	public static void cancel(Type type) {
		Toast toast = shown[type.ordinal()];
		shown[type.ordinal()] = null;
		if (toast != null) toast.cancel();
	}
}
