package com.cydario.lecturenotes;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.InflateException;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.util.Locale;

/** Change quick notebook dialog.
  */
@SuppressWarnings("deprecation")
public class ChangeQuickNotebookActivity extends Activity {
	/**
	 * Each of these defaults is set again in onCreate, so a change here must be repeated there.
	 */
	private String initialTitle             = null;
	private boolean useDarkTheme            = false;
	private int dialogSize                  = 0;
	private boolean useElaborateIcons       = false;
	private Locale locale                   = Locale.ENGLISH;
	private String path                     = "";
	private String oldPath                  = "";
	private int nameVariant                 = -1;
	private int oldNameVariant              = -1;
	private float screenDensityScale        = 1.0f;
	private int width                       = 1280;
	private int height                      = 1811;
	private boolean zoomOn                  = false;
	private float zoom                      = 1.0f;
	private Notebook.PaperPattern pattern   = Notebook.defaultPattern;
	private float scale                     = 0.5f;
	private boolean textLayerSettings       = false;
	private Notebook.FontFamily     textLayerFontFamily = Notebook.FontFamily.SansSerif;
	private Notebook.FontStyle      textLayerFontStyle  = Notebook.FontStyle.Normal;
	private float                   textLayerFontSize   = 100.0f;
	private int                     textLayerFontColor  = 0;
	private float                   textLayerLeftMargin   = 0.005f;
	private float                   textLayerTopMargin    = 0.005f;
	private float                   textLayerRightMargin  = 0.005f;
	private float                   textLayerBottomMargin = 0.005f;
	private String customPaperJavaScript    = "";
	private long changeTimeStamp            = 0l;
	private boolean changes                 = false;
	private int paperColor                  = 0;
	private int patternColor                = 0;
	private int coverColor                  = 0;
	private Notebook.CoverStyle coverStyle  = Notebook.CoverStyle.Default;
	private NotebookCoverView coverView         = null;
	private BitmapCoverWithNameView bitmapView  = null;
	private PaperView paperView                 = null;
	private TextView paperSizeHelpView          = null;
	private EditText widthView                  = null;
	private EditText heightView                 = null;
	private boolean customMenuItemsSet          = false;
	private Communication communicationShown    = null;
	private boolean paperSizeHelpCommunicationShown = false;
	private PopupMenu popupMenuShown            = null;
	
	/**
	 * Builds the dialog from the preferences. Only oldPath and oldNameVariant are read back from
	 * storage; every other value starts from its default.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before the layout is inflated, because a later setTheme does not affect
		// views that already exist.
		if (useDarkTheme = LectureNotesPrefs.getUseDarkTheme(this))
			setTheme(R.style.Theme_Holo_Dark_Black);
		dialogSize = LectureNotesPrefs.getDialogSize(this);
		// dialogSize 1 and 2 pick the smaller layouts; any other value uses the full layout.
		try {
			switch (dialogSize) {
			case 1:
				setContentView(R.layout.changequicknotebook_small1layout); break;
			case 2:
				setContentView(R.layout.changequicknotebook_small2layout); break;
			default:
				setContentView(R.layout.changequicknotebook_layout);
			};
		} catch (InflateException exx) {
			// Showing the message can itself fail, so it is wrapped and any failure is ignored
			// before the dialog is cancelled.
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			}
			catch (Exception | Error ex) { /*NOP*/ }
			setResult(RESULT_CANCELED);
			finish();
			return;
		} catch (Exception ex) {
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			}
			catch (Exception | Error exx) { /*NOP*/ }
			setResult(RESULT_CANCELED);
			finish();
			return;
		} catch (Error er) {
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			}
			catch (Exception | Error ex) { /*NOP*/ }
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		switch (LectureNotesPrefs.getAppDisplayOrientation(this)) {
		case Portrait:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;
		case Landscape:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
		case ReversePortrait:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); break;
		case ReverseLandscape:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); break;
		default:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		};
		initialTitle = getTitle().toString();
		// With the hide option set, the "LectureNotes — " prefix is removed; a title without that
		// prefix stays unchanged.
		setTitle(LectureNotesPrefs.getHideAppName(this) ? initialTitle.replace("LectureNotes \u2014 ", "") : initialTitle);
		locale = LectureNotesPrefs.getLocale(this);
		if (LectureNotesPrefs.getKeepScreenOn(this))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (LectureNotesPrefs.getKeepScreenUnlocked(this))
			if (Build.VERSION.SDK_INT >= 27)
				setShowWhenLocked(true);
			else
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		if (Build.VERSION.SDK_INT >= 14)
			getActionBar().setHomeButtonEnabled(!LectureNotesPrefs.getDisableAppIcon(this));
		
		// Both keys fall back to the current field values, so a missing entry leaves "" and -1.
		oldPath = getSharedPreferences("LectureNotes", MODE_PRIVATE).getString("ChangeQuickNotebook:oldPath", oldPath);
		oldNameVariant = getSharedPreferences("LectureNotes", MODE_PRIVATE).getInt("ChangeQuickNotebook:oldNameVariant", oldNameVariant);
		
		path                    = "";
		nameVariant             = -1;
		width                   = 1280;
		height                  = 1811;
		zoomOn                  = false;
		zoom                    = 1.0f;
		pattern                 = Notebook.defaultPattern;
		scale                   = 0.5f;
		textLayerSettings       = false;
		textLayerFontFamily     = Notebook.FontFamily.SansSerif;
		textLayerFontStyle      = Notebook.FontStyle.Normal;
		textLayerFontSize       = 100.0f;
		// Colours are resolved here rather than in the field initialisers because reading them
		// needs this activity as context.
		textLayerFontColor      = LectureNotes.getColor(this, R.color.black);
		textLayerLeftMargin     = 0.005f;
		textLayerTopMargin      = 0.005f;
		textLayerRightMargin    = 0.005f;
		textLayerBottomMargin   = 0.005f;
		paperColor              = LectureNotes.getColor(this, R.color.notebook_paper_paper);
		patternColor            = LectureNotes.getColor(this, R.color.notebook_paper_pattern_blue);
		coverColor              = LectureNotes.getColor(this, R.color.notebook_cover_cover_red);
		
		useElaborateIcons = LectureNotesPrefs.getUseElaborateIcons(this);
		screenDensityScale = getResources().getDisplayMetrics().density;
		setUpDialog();
		// The keyboard stays hidden when the dialog opens, even though it contains text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	/**
	 * Stops drawing and drops bitmaps and scripts on every pause. The cover views are destroyed
	 * only when finishing, so a paused dialog can resume with them.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (communicationShown != null) {
			communicationShown.dismiss();
			communicationShown = null;
		}
		paperView.doNotDraw(true);
		paperView.setImageBitmap(null);
		paperView.setCustomPaperJavaScript(null);
		if (useElaborateIcons) {
			bitmapView.doNotDraw(true);
			if (isFinishing()) {
				bitmapView.destroy();
			}
		}
		else {
			coverView.doNotDraw(true);
			coverView.setDefaultCoverImageBitmap(null);
			if (isFinishing()) {
				coverView.destroy();
			}
		}
		
		// All state is written under "ChangeQuickNotebook:" keys with commit(), so it is stored
		// before onPause returns.
		getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putString("ChangeQuickNotebook:path", path)
			.putInt("ChangeQuickNotebook:nameVariant", nameVariant)
			.putInt("ChangeQuickNotebook:paperWidth", width)
			.putInt("ChangeQuickNotebook:paperHeight", height)
			.putBoolean("ChangeQuickNotebook:paperZoomOn", zoomOn)
			.putFloat("ChangeQuickNotebook:paperZoom", zoom).commit();
		// Enums are stored as fixed integers, for example Image as 98 and Custom as 99. These
		// codes must stay in step with whatever reads these keys.
		switch(pattern) {
		case Plain:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:paperPattern", 0).commit(); break;
		case Ruled:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:paperPattern", 1).commit(); break;
		case Checkered:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:paperPattern", 2).commit(); break;
		case Image:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:paperPattern", 98).commit(); break;
		case Custom:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:paperPattern", 99).commit(); break;
		};
		getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putFloat("ChangeQuickNotebook:paperScale", scale)
			.putBoolean("ChangeQuickNotebook:textLayerSettings", textLayerSettings).commit();
		switch (textLayerFontFamily) {
		case SansSerif:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:textLayerFontFamily", 0).commit(); break;
		case Serif:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:textLayerFontFamily", 1).commit(); break;
		case Monospace:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:textLayerFontFamily", 2).commit(); break;
		};
		switch (textLayerFontStyle) {
		case Normal:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:textLayerFontStyle", 0).commit(); break;
		case Italic:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:textLayerFontStyle", 1).commit(); break;
		case Bold:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:textLayerFontStyle", 2).commit(); break;
		case BoldItalic:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:textLayerFontStyle", 3).commit(); break;
		};
		getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putFloat("ChangeQuickNotebook:textLayerFontSize", textLayerFontSize)
			.putInt("ChangeQuickNotebook:textLayerFontColor", textLayerFontColor)
			.putFloat("ChangeQuickNotebook:textLayerLeftMargin", textLayerLeftMargin)
			.putFloat("ChangeQuickNotebook:textLayerTopMargin", textLayerTopMargin)
			.putFloat("ChangeQuickNotebook:textLayerRightMargin", textLayerRightMargin)
			.putFloat("ChangeQuickNotebook:textLayerBottomMargin", textLayerBottomMargin)
			.putString("ChangeQuickNotebook:customPaperJavaScript", customPaperJavaScript)
			.putString("ChangeQuickNotebook:oldCustomPaperJavaScript", customPaperJavaScript)
			.putInt("ChangeQuickNotebook:paperColor", paperColor)
			.putInt("ChangeQuickNotebook:patternColor", patternColor)
			.putInt("ChangeQuickNotebook:coverColor", coverColor)
			.putBoolean("ChangeQuickNotebook:changes", changes).commit();
		switch (coverStyle) {
		case Default:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:coverStyle", 0).commit(); break;
		case Unicolor:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:coverStyle", 1).commit(); break;
		case DisplayFirstPage:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:coverStyle", 2).commit(); break;
		case DisplayFirstPageWithoutLabel:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:coverStyle", 3).commit(); break;
		case ImageWithSkeuomorphic:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:coverStyle", 96).commit(); break;
		case ImageWithSkeuomorphicWithoutLabel:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:coverStyle", 97).commit(); break;
		case Image:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:coverStyle", 98).commit(); break;
		case ImageWithoutLabel:
			getSharedPreferences("LectureNotes", MODE_PRIVATE).edit().putInt("ChangeQuickNotebook:coverStyle", 99).commit();
		};
		
		// The timestamp restarts from 0 after every pause.
		changeTimeStamp = 0l;
	}
	
	/**
	 * The activity handles configuration changes itself. It inflates the layout for the new
	 * configuration, then rebuilds the dialog and restores focus, menus and the help dialog.
	 */
	@Override
	public void onConfigurationChanged(Configuration c) {
		super.onConfigurationChanged(c);
		// The old paper view stops drawing before its layout is replaced, so it does nothing while
		// it is being discarded.
		if (paperView != null) {
			paperView.doNotDraw(true);
			paperView.setCustomPaperJavaScript(null);
		}
		// Which field had focus is recorded before setContentView replaces the views. -1 and 1
		// both give focus to the width field afterwards.
		int focusedview = -1;
		if (widthView != null && widthView.hasFocus())
			focusedview = 1;
		else if (heightView != null && heightView.hasFocus())
			focusedview = 2;
		try {
			switch (dialogSize) {
			case 1:
				setContentView(R.layout.changequicknotebook_small1layout); break;
			case 2:
				setContentView(R.layout.changequicknotebook_small2layout); break;
			default:
				setContentView(R.layout.changequicknotebook_layout);
			};
		} catch (InflateException exx) {
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			}
			catch (Exception | Error ex) { /*NOP*/ }
			setResult(RESULT_CANCELED);
			finish();
			return;
		} catch (Exception ex) {
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			}
			catch (Exception | Error exx) { /*NOP*/ }
			setResult(RESULT_CANCELED);
			finish();
			return;
		} catch (Error er) {
			try {
				Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			}
			catch (Exception | Error ex) { /*NOP*/ }
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		setUpDialog();
		fillDialog();
		if (focusedview != 2)
			widthView.requestFocus();
		else
			heightView.requestFocus();
		if (customMenuItemsSet)
			setUpMenu();
		// The paper size help is closed and opened again in the new layout. The 500 ms delay lets
		// the new layout settle first, and the dialog is not reopened if another communication
		// appeared meanwhile.
		if (communicationShown != null && paperSizeHelpCommunicationShown) {
			communicationShown.dismiss();
			communicationShown = null;
			paperSizeHelpCommunicationShown = false;
			paperSizeHelpView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (communicationShown == null)
						new PaperSizeHelpDialog();
				}
			}, 500l);
		}
		if (popupMenuShown != null) {
			try {
				// The reference is kept in m and put back after dismiss, so the menu is shown
				// again even if dismissing resets the field. If showing fails, the menu is
				// forgotten.
				PopupMenu m = popupMenuShown;
				m.dismiss();
				popupMenuShown = m;
				m.show();
			} catch (Exception | Error e) { popupMenuShown = null; }
		}
	}
	
}
