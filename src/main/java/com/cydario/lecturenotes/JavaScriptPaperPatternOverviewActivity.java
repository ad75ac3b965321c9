/*
 * Builds one row per bundled template from JavaScriptExamples, each with its name, description and
 * a CustomPaperView preview. The previews take their paper size, scale and colours from the
 * "LectureNotes" preferences. The previews list stays index-aligned with the examples list.
 * onResume gives each preview its template and starts drawing, and onPause clears them, so the
 * templates are drawn only while the activity is resumed. Tapping a row stores that template's
 * code for the editor and closes the activity.
 */
package com.cydario.lecturenotes;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the bundled paper pattern templates with a preview each. Picking one writes its code into
 * the editor's JavaScriptEditor:customPaperJavaScript, which the editor shows on resume.
 */
public class JavaScriptPaperPatternOverviewActivity extends Activity {
	// Debugging
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;

	private static final String appName = "LectureNotes";
	/**
	 * This prefix is cut from the title when the hide-app-name preference is set.
	 */
	private static final String appNameToHide = "LectureNotes — ";
	/**
	 * The upper limit that every preview gets through setMaxScale.
	 */
	private static final float scaleMax = 1.5f;

	private List<JavaScriptPaperPattern> examples = null;
	/**
	 * Kept in the same order as the examples list, because onResume pairs them by index.
	 */
	private final List<CustomPaperView> previews = new ArrayList<CustomPaperView>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (LectureNotesPrefs.getUseDarkTheme(this)) {
			setTheme(R.style.Theme_Holo_Dark_Black);
		}
		try {
			setContentView(R.layout.javascriptpaperpatternoverview_layout);
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
			finish();
			// The early return skips building the list, so previews stays empty and onResume draws
			// nothing.
			return;
		} catch (Error e) {
			Toast.makeText(this, getString(R.string.general_cannot_inflate_view_toast), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		String title = getString(R.string.javascriptpaperpatternoverview_title);
		if (LectureNotesPrefs.getHideAppName(this)) {
			// replace removes every occurrence of the prefix; a title without it stays unchanged.
			title = title.replace(appNameToHide, "");
		}
		setTitle(title);

		SharedPreferences settings = getSharedPreferences(appName, MODE_PRIVATE);
		// 0 for the width or height means no paper size is stored, so each preview uses its
		// template's ratio.
		int paperWidth = settings.getInt("JavaScriptPaperPatternOverview:paperWidth", 0);
		int paperHeight = settings.getInt("JavaScriptPaperPatternOverview:paperHeight", 0);
		float paperScale = settings.getFloat("JavaScriptPaperPatternOverview:paperScale", 0.5f);
		// One Paint object each for the paper and pattern colours is shared by all previews.
		Paint paperColor = new Paint();
		paperColor.setColor(settings.getInt("JavaScriptPaperPatternOverview:paperColor",
				getResources().getColor(R.color.notebook_paper_paper)));
		Paint patternColor = new Paint();
		patternColor.setColor(settings.getInt("JavaScriptPaperPatternOverview:patternColor",
				getResources().getColor(R.color.notebook_paper_pattern_blue)));

		LinearLayout list = (LinearLayout) findViewById(R.id.javascriptpaperpatternoverview_list);
		LayoutInflater inflater = LayoutInflater.from(this);
		examples = JavaScriptExamples.getJavaScriptPaperPatternExamples(this);
		for (final JavaScriptPaperPattern example : examples) {
			View item = inflater.inflate(R.layout.javascriptpaperpatternoverview_item, list, false);
			((TextView) item.findViewById(R.id.javascriptpaperpatternoverview_name)).setText(example.getName());
			((TextView) item.findViewById(R.id.javascriptpaperpatternoverview_description)).setText(example.getDescription());
			CustomPaperView preview = (CustomPaperView) item.findViewById(R.id.javascriptpaperpatternoverview_preview);
			// The preview has the paper's aspect ratio, or the template's when no paper size is given.
			preview.setAspectRatio((paperWidth == 0 || paperHeight == 0) ? example.getWidthHeightRatio() :
					(float) paperWidth / paperHeight);
			preview.setPaperColor(paperColor);
			preview.setPatternColor(patternColor);
			preview.setScale(paperScale);
			preview.setMaxScale(scaleMax);
			previews.add(preview);
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Hand the template's code to the editor.
					getSharedPreferences(appName, MODE_PRIVATE).edit()
							.putString(JavaScriptEditorActivity.CUSTOM_PAPER_JAVASCRIPT, example.getCode()).commit();
					finish();
				}
			});
			list.addView(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Start the previews.
		for (int i = 0; i < previews.size(); i++) {
			// The pattern is set again on every resume because onPause cleared it.
			previews.get(i).setJavaScriptPaperPattern(examples.get(i));
			previews.get(i).drawJavaScriptPaperPattern();
			previews.get(i).invalidate();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stop the previews.
		for (CustomPaperView preview : previews) {
			// Cleared on pause; onResume sets the pattern again and restarts drawing.
			preview.setJavaScriptPaperPattern(null);
		}
	}
}
