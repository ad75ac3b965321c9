/*
 * Dialog preference that lets the user pick the toolbox size with three radio buttons, mapped to 0
 * normal, 1 large and 2 small. Each time the dialog view is built, the stored value is loaded and
 * its button checked. The check-change listener keeps the pending choice in a field, and
 * LectureNotesPrefs receives it only when the dialog closes positively.
 */
package com.cydario.lecturenotes;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

/**
 * LectureNotes preferences
 */
public class ToolboxSizeDialogPreference extends DialogPreference {

	@SuppressWarnings("unused")
	private static final boolean log = false;

	@SuppressWarnings("unused")
	private static final String TAG = "LectureNotes";

	
	private Context context = null;
	/**
	 * Pending choice, 0 normal, 1 large, 2 small; it is only persisted on a positive close.
	 */
	private int toolboxSize = 0;
    
	private RadioButton normal = null;
	private RadioButton large = null;
	private RadioButton small = null;
	
	public ToolboxSizeDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		
	}

	public ToolboxSizeDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		
	}
	

	@Override
	protected View onCreateDialogView() {
    	View view = super.onCreateDialogView();
    	
    	// Reloaded on every dialog creation, so a change made in a cancelled dialog is forgotten.
    	toolboxSize = LectureNotesPrefs.getToolboxSize(context);
    	
    	normal = (RadioButton) view.findViewById(R.id.lecturenotesprefs_toolboxsize_normal);
    	// Listeners are set before the initial setChecked, so that call also runs the listener and
    	// writes the same value back.
    	normal.setOnCheckedChangeListener(onCheckedChangeListener);
    	large = (RadioButton) view.findViewById(R.id.lecturenotesprefs_toolboxsize_large);
    	large.setOnCheckedChangeListener(onCheckedChangeListener);
    	small = (RadioButton) view.findViewById(R.id.lecturenotesprefs_toolboxsize_small);
    	small.setOnCheckedChangeListener(onCheckedChangeListener);
    	
    	switch(toolboxSize) {
    	case 0:
    		normal.setChecked(true);
    		break;
    	case 1:
    		large.setChecked(true);
    		break;
    	case 2:
    		small.setChecked(true);
    		break;
    	// An unknown stored value checks no button and is kept, so OK writes it back unchanged
    	// unless the user picks one.
    	default:
    		break;
    	}
    	
    	return view;
	}

	private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Disabled buttons are ignored. The false event fired when another button takes over
            // the check is ignored too.
            if (buttonView.isEnabled() == false) return;
            switch(buttonView.getId()) {
        	case (R.id.lecturenotesprefs_toolboxsize_normal):
        		if (isChecked) {
        			toolboxSize = 0;
        		}
        		break;
        	case (R.id.lecturenotesprefs_toolboxsize_large):
        		if (isChecked) {
        			toolboxSize = 1;
        		}
        		break;
        	case (R.id.lecturenotesprefs_toolboxsize_small):
        		if (isChecked) {
        			toolboxSize = 2;
        		}
        		break;
        	}
        }
    };

	@Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Cancelling leaves the stored size untouched.
        if ((positiveResult == true)) {
        	LectureNotesPrefs.setToolboxSize(context, toolboxSize);
        }
    }
    
}
