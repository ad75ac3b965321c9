/*
 * Tests the LectureNotesPrefs settings screen under Robolectric, with a fresh screen for each
 * test. Dialog preferences are opened by tapping their row in the list, as a user would. Their
 * widgets are changed, OK or Cancel is pressed, and the static getters read the stored result.
 * Reopening a dialog shows the stored values, and Cancel leaves them unchanged. The last test sets
 * list, check box and text preferences directly and checks how the getters map the stored strings
 * to enums and numbers.
 */
package com.cydario.lecturenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class LectureNotesPrefsTest {
	/**
	 * Replaced before every test, so each test starts from a new activity.
	 */
	private LectureNotesPrefs screen;

	@Before
	public void setUp() {
		screen = Robolectric.setupActivity(LectureNotesPrefs.class);
	}

	// Taps the screen's entry at position, as the user does, and returns the dialog it opened
	private Dialog open(String key) {
		// Searches the root adapter row by row for the key, so the key must be on the top level of
		// the screen.
		int position = 0;
		while (!key.equals(((android.preference.Preference) screen.getPreferenceScreen().getRootAdapter().getItem(position)).getKey())) position++;
		// The position doubles as the id; clicking the row is what makes the preference show its
		// dialog.
		screen.getListView().performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
		// The dialog the row click opened, read from the preference itself.
		Dialog dialog = ((DialogPreference) screen.findPreference(key)).getDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static void press(Dialog dialog, int button) {
		((AlertDialog) dialog).getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void hoverDialogStoresOnOkAndShowsTheStoredValuesAgain() {
		// Defaults: hover display off, circle chosen, and the arrow buttons disabled while display
		// is off.
		Dialog dialog = open("LectureNotesPrefs:hoverDialog");
		CheckBox display = dialog.findViewById(R.id.lecturenotesprefs_hover_display_hover);
		assertFalse(display.isChecked());
		assertTrue(((RadioButton) dialog.findViewById(R.id.lecturenotesprefs_hover_circle_button)).isChecked());
		assertFalse(dialog.findViewById(R.id.lecturenotesprefs_hover_arrow2_button).isEnabled());
		// a preview of a disabled shape picks nothing
		dialog.findViewById(R.id.lecturenotesprefs_hover_arrow1).performClick();
		assertTrue(((RadioButton) dialog.findViewById(R.id.lecturenotesprefs_hover_circle_button)).isChecked());
		// Turning display on enables the shapes, so the arrow2 preview tapped next can pick its
		// shape.
		display.performClick();
		// tapping a preview picks its shape
		dialog.findViewById(R.id.lecturenotesprefs_hover_arrow2).performClick();
		((SeekBar) dialog.findViewById(R.id.lecturenotesprefs_hover_size)).setProgress(49);
		dialog.findViewById(R.id.lecturenotesprefs_hover_display_eraser).performClick();
		dialog.findViewById(R.id.lecturenotesprefs_hover_allow_hover_scrolling).performClick();
		dialog.findViewById(R.id.lecturenotesprefs_hover_scrolling_automatic).performClick();
		((SeekBar) dialog.findViewById(R.id.lecturenotesprefs_hover_scrolling_automatic_delay)).setProgress(4);
		press(dialog, DialogInterface.BUTTON_POSITIVE);

		Context context = screen;
		assertTrue(LectureNotesPrefs.getDisplayHover(context));
		assertFalse(LectureNotesPrefs.getHoverCircle(context));
		// Choosing arrow2 gives orientation 2 and clears the circle flag.
		assertEquals(2, LectureNotesPrefs.getHoverOrientation(context));
		assertEquals(0.5f, LectureNotesPrefs.getHoverSize(context), 1e-4f);
		assertFalse(LectureNotesPrefs.getDisplayHoverEraser(context));
		assertTrue(LectureNotesPrefs.getAllowHoverScrolling(context));
		assertEquals(LectureNotesPrefs.HoverScrollingMode.Automatic, LectureNotesPrefs.getHoverScrollingMode(context));
		assertEquals(200L, LectureNotesPrefs.getHoverScrollingDelay(context));

		// Reopening shows every stored value again, including the delay bar, which is enabled now
		// that automatic scrolling is chosen.
		dialog = open("LectureNotesPrefs:hoverDialog");
		assertTrue(((CheckBox) dialog.findViewById(R.id.lecturenotesprefs_hover_display_hover)).isChecked());
		assertTrue(((RadioButton) dialog.findViewById(R.id.lecturenotesprefs_hover_arrow2_button)).isChecked());
		assertFalse(((RadioButton) dialog.findViewById(R.id.lecturenotesprefs_hover_circle_button)).isChecked());
		assertEquals(49, ((SeekBar) dialog.findViewById(R.id.lecturenotesprefs_hover_size)).getProgress());
		assertEquals("50%", ((TextView) dialog.findViewById(R.id.lecturenotesprefs_hover_size_value)).getText().toString());
		assertFalse(((CheckBox) dialog.findViewById(R.id.lecturenotesprefs_hover_display_eraser)).isChecked());
		assertTrue(((RadioButton) dialog.findViewById(R.id.lecturenotesprefs_hover_scrolling_automatic)).isChecked());
		assertTrue(dialog.findViewById(R.id.lecturenotesprefs_hover_scrolling_automatic_delay).isEnabled());
		assertEquals(4, ((SeekBar) dialog.findViewById(R.id.lecturenotesprefs_hover_scrolling_automatic_delay)).getProgress());
	}

	@Test
	public void toolboxSizeDialogStoresOnOkOnly() {
		Dialog dialog = open("LectureNotesPrefs:toolboxSizeDialog");
		assertTrue(((RadioButton) dialog.findViewById(R.id.lecturenotesprefs_toolboxsize_normal)).isChecked());
		dialog.findViewById(R.id.lecturenotesprefs_toolboxsize_large).performClick();
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// Large is stored as 1.
		assertEquals(1, LectureNotesPrefs.getToolboxSize(screen));

		dialog = open("LectureNotesPrefs:toolboxSizeDialog");
		assertTrue(((RadioButton) dialog.findViewById(R.id.lecturenotesprefs_toolboxsize_large)).isChecked());
		dialog.findViewById(R.id.lecturenotesprefs_toolboxsize_small).performClick();
		// Cancel throws away the small choice, so the stored size stays 1.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, LectureNotesPrefs.getToolboxSize(screen));
	}

	@Test
	public void choicesOnTheScreenReachTheGetters() {
		((ListPreference) screen.findPreference("LectureNotesPrefs:appDisplayOrientation")).setValue("3");
		((ListPreference) screen.findPreference("LectureNotesPrefs:exportPDFPaperFormat")).setValue("4");
		((ListPreference) screen.findPreference("LectureNotesPrefs:textLayerFontFamily")).setValue("2");
		((CheckBoxPreference) screen.findPreference("LectureNotesPrefs:hideAppName")).setChecked(true);
		EditTextPreference minZoom = (EditTextPreference) screen.findPreference("LectureNotesPrefs:minZoom");
		assertEquals(LectureNotesPrefs.AppDisplayOrientation.ReversePortrait, LectureNotesPrefs.getAppDisplayOrientation(screen));
		assertEquals(3, LectureNotesPrefs.getAppDisplayOrientationNumerical(screen));
		assertEquals(LectureNotesPrefs.ExportPDFPaperFormat.USLedger, LectureNotesPrefs.getExportPDFPaperFormat(screen));
		assertEquals(Notebook.FontFamily.Monospace, LectureNotesPrefs.getTextLayerFontFamily(screen));
		assertTrue(LectureNotesPrefs.getHideAppName(screen));
		// The zoom text is stored as a string and parsed by the getter.
		minZoom.setText("0.5");
		assertEquals(0.5f, LectureNotesPrefs.getMinZoom(screen), 0f);
		// text that is no number gives the default
		minZoom.setText("x");
		// Text that cannot be parsed as a float falls back to 0.25.
		assertEquals(0.25f, LectureNotesPrefs.getMinZoom(screen), 0f);
	}
}
