package com.cydario.lecturenotes;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Base of the app's dialog preferences on the settings screen; the dialog's layout comes from
 * android:dialogLayout.
 */
@SuppressWarnings("deprecation")
public class SearchableDialogPreference extends DialogPreference {

	public SearchableDialogPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public SearchableDialogPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
		super(context, attributeSet, defStyleAttr);
	}
}
