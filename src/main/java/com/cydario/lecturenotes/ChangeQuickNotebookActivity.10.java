package com.cydario.lecturenotes;
import android.app.Activity;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public class ChangeQuickNotebookActivity extends Activity{
	
	private int dialogSize = 0;
	
	private float screenDensityScale = 1.0f; // dip to px
	
	private int width = 1280;
	private int height = 1811;
	
	private Notebook.PaperPattern pattern = Notebook.defaultPattern;
	private Notebook.PaperPattern oldPattern = Notebook.defaultPattern;
	
	private PaperView paperView = null;
	private SeekBar paperPatternSize = null;
	private TextView paperPatternSizeText = null;
	private ColorPickerView patternColorPicker = null;
	private TextView patternColorPickerText = null;
	private TextView patternColorPickerTextRed = null;
	private TextView patternColorPickerTextGreen = null;
	private TextView patternColorPickerTextBlue = null;
	private RadioGroup paperGroupPlainRuled = null;
	private RadioGroup paperGroupCheckeredImage = null;
	private RadioGroup paperGroupCustom = null;
	private RadioButton paperRuledButton = null;
	private RadioButton paperCheckeredButton = null;
	
	private Communication communicationShown = null;
	
	private class PaperPatternHelpDialog {
		
		/**
		 * Line spacings in millimetres for the five presets, in the same order as paperPatterns
		 * below; paperScale gets one entry per spacing.
		 */
		private final float[] distance = {5.f, 10.f, 6.35f, 7.1f, 8.7f};
		private final float[] paperScale = {0.f, 0.f, 0.f, 0.f, 0.f};
		
		private final int paperWidth;
		private final int paperHeight;
		private final float scalingX;
		private final float scalingY;
		
		public PaperPatternHelpDialog() {
			// Page sizes outside 100 up to the notebook maxima fall back to 1280 x 1811, so the
			// ratio and scale below never divide by zero.
			if (width>=100 && width<=Notebook.widthMax &&
					height>=100 && height<=Notebook.heightMax) {
				paperWidth = width;
				paperHeight = height; }
			else {
				paperWidth = 1280;
				paperHeight = 1811; }
			
			final int[] paperFormatsPDF;
			switch (LectureNotesPrefs.getExportPDFPaperFormat(ChangeQuickNotebookActivity.this)) {
				case A4:
					paperFormatsPDF = NotebookExportPDFActivity.paperFormatsPDFA4; break;
				case USLetter:
					paperFormatsPDF = NotebookExportPDFActivity.paperFormatsPDFUSLetter; break;
				case A3:
					paperFormatsPDF = NotebookExportPDFActivity.paperFormatsPDFA3; break;
				case USLedger:
					paperFormatsPDF = NotebookExportPDFActivity.paperFormatsPDFUSLedger; break;
				default:
					paperFormatsPDF = NotebookExportPDFActivity.paperFormatsPDFAutomatic; break; }
			// Left plus right and top plus bottom margins are taken off the PDF paper size to give
			// the printable area.
			final float paperSizePDFHoriz =
					LectureNotesPrefs.getExportPDFLeftMargin(ChangeQuickNotebookActivity.this) +
					LectureNotesPrefs.getExportPDFRightMargin(ChangeQuickNotebookActivity.this);
			final float paperSizePDFVert =
					LectureNotesPrefs.getExportPDFTopMargin(ChangeQuickNotebookActivity.this) +
					LectureNotesPrefs.getExportPDFBottomMargin(ChangeQuickNotebookActivity.this);
			final float paperRatio = (float)paperWidth/paperHeight;
			// pick the PDF paper format whose aspect ratio is closest to the page's
			int paperPDFFormat = 0;
			// The squared ratio difference ignores the sign. Format 0 seeds the search, so
			// paperFormatsPDF must not be empty. Because the test is strictly less-than, a tie
			// keeps the earlier format.
			float paperScaleDiff = (paperRatio -
						(NotebookExportPDFActivity.paperWidthPDF[paperFormatsPDF[paperPDFFormat]] - paperSizePDFHoriz) /
						(NotebookExportPDFActivity.paperHeightPDF[paperFormatsPDF[paperPDFFormat]] - paperSizePDFVert));
			paperScaleDiff = paperScaleDiff*paperScaleDiff;
			for (int i=1; i<paperFormatsPDF.length; i++) {
				float paperScaleDiffI = (paperRatio -
						(NotebookExportPDFActivity.paperWidthPDF[paperFormatsPDF[i]] - paperSizePDFHoriz) /
						(NotebookExportPDFActivity.paperHeightPDF[paperFormatsPDF[i]] - paperSizePDFVert));
				paperScaleDiffI = paperScaleDiffI*paperScaleDiffI;
				if (paperScaleDiffI < paperScaleDiff) {
					paperScaleDiff = paperScaleDiffI;
					paperPDFFormat = i; }}
			// Fits the page's aspect ratio into the printable area. The width is capped by the
			// printable width or by the printable height times the ratio, and scalingY keeps that
			// ratio.
			this.scalingX = Math.min(
					NotebookExportPDFActivity.paperWidthPDF[paperFormatsPDF[paperPDFFormat]] - paperSizePDFHoriz,
					(NotebookExportPDFActivity.paperHeightPDF[paperFormatsPDF[paperPDFFormat]] - paperSizePDFVert) *
					paperRatio);
			this.scalingY = scalingX / paperRatio;
			for (int i=0; i<distance.length; i++) {
				// scalingY is in points, so scalingY/72*25.4 is the page height in mm; dividing by
				// the spacing gives lines per page. For example, with scalingY 720 (254 mm) and 5
				// mm spacing that is 50.8 lines, or 35.65 px per line at height 1811. Subtracting
				// 1280/150 = 8.53 gives 27.12, and dividing by 1280/25 = 51.2 gives a scale of
				// about 0.53.
				final float px = (float)paperHeight/(scalingY/72.f*25.4f/distance[i])-(float)paperWidth/(300.f/2.f);
				paperScale[i]=px/((float)paperWidth/25.f); }
			
			final int[] paperPatterns = {
					R.string.paperpatternhelp_message_5mm,
					R.string.paperpatternhelp_message_10mm,
					R.string.paperpatternhelp_message_narrow_ruled,
					R.string.paperpatternhelp_message_medium_ruled,
					R.string.paperpatternhelp_message_wide_ruled };
			final int padding = (int)(2.f*screenDensityScale*LectureNotes.dialogSizeFraction[dialogSize]);
			TextView[] views = new TextView[5];
			for (int i=0; i<5; i++) {
				views[i] = new TextView(ChangeQuickNotebookActivity.this);
				SpannableString s = new SpannableString(
						ChangeQuickNotebookActivity.this.getString(paperPatterns[i]));
				// Hanging indent: the first line starts at 0 and wrapped lines are indented by
				// 4*padding.
				s.setSpan(new LeadingMarginSpan.Standard(0, 4*padding),
						0, s.length(),
						0);
				views[i].setText(s);
				views[i].setTextSize(
						LectureNotes.textSize[dialogSize]);
				views[i].setPadding(2*padding, padding, 2*padding, padding); }
			final TextView message1 = new TextView(ChangeQuickNotebookActivity.this);
			message1.setText(EditableTools.formatParagraphs(
					ChangeQuickNotebookActivity.this.getString(
							R.string.paperpatternhelp_message1,
							ChangeQuickNotebookActivity.this.getString(
									NotebookExportPDFActivity.paperNamePDF[paperFormatsPDF[paperPDFFormat]]))));
			message1.setTextSize(
					LectureNotes.textSize[dialogSize]);
			message1.setTag("TAG_TEXTVIEW_LONG_TEXT");
			final TextView message2 = new TextView(ChangeQuickNotebookActivity.this);
			message2.setText(EditableTools.formatParagraphs(
					ChangeQuickNotebookActivity.this.getString(
							R.string.paperpatternhelp_message2)));
			message2.setTextSize(
					LectureNotes.textSize[dialogSize]);
			message2.setTag("TAG_TEXTVIEW_LONG_TEXT");
			final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// The list sits inside a ScrollView together with the two messages.
			final ListView list = new ExpandedListView(ChangeQuickNotebookActivity.this);
			list.setLayoutParams(layoutParams);
			list.setPadding(0, padding, 0, padding);
			list.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
			list.setAdapter(new ViewAdapter(ChangeQuickNotebookActivity.this, views));
			LinearLayout layout = new LinearLayout(ChangeQuickNotebookActivity.this);
			layout.setLayoutParams(layoutParams);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(message1);
			layout.addView(list);
			layout.addView(message2);
			ScrollView scroll = new ScrollView(ChangeQuickNotebookActivity.this);
			scroll.setLayoutParams(layoutParams);
			scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
			scroll.addView(layout);
			Communication.Builder builder = new Communication.Builder(
					ChangeQuickNotebookActivity.this);
			// Cancel and back both clear communicationShown, so it only refers to the dialog while
			// it is shown.
			builder.setCancelable(true).setNegativeButton(R.string.general_cancel,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					communicationShown = null; }})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							communicationShown = null; }});
			final Communication communicationCode = builder.create();
			communicationCode.setTitle(R.string.paperpatternhelp_title);
			communicationCode.setView(scroll);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
					communicationCode.dismiss();
					communicationShown = null;
					// Clamps the position into 0 to 4, so paperScale and paperPatterns are never
					// indexed out of range.
					final int i = Math.min(Math.max(position, 0), paperPatterns.length-1);
					// Only the first preset selects the checkered pattern; all others select
					// ruled.
					if (i==0) {
						// Progress 100 corresponds to scale 1.5; adding 0.5 rounds, so a scale of
						// 0.53 gives 35.
						paperPatternSize.setProgress(
								(int)(paperScale[0]/1.5f*100.f+0.5f));
						pattern = Notebook.PaperPattern.Checkered;
						paperCheckeredButton.setChecked(true);
						paperView.setPattern(pattern);
						paperPatternSize.setEnabled(true);
						paperPatternSizeText.setEnabled(true);
						patternColorPicker.setEnabled(true);
						patternColorPickerText.setEnabled(true);
						patternColorPickerTextRed.setEnabled(true);
						patternColorPickerTextGreen.setEnabled(true);
						patternColorPickerTextBlue.setEnabled(true);
						// The pattern buttons are split across three radio groups, so the groups
						// not holding the new choice are cleared to leave a single check.
						paperGroupPlainRuled.clearCheck();
						paperGroupCustom.clearCheck();
						// Passes 1 only when the chosen pattern differs from oldPattern.
						ChangeQuickNotebookActivity.access$4076(ChangeQuickNotebookActivity.this,
								(pattern!=oldPattern)?1:0); }
					else {
						paperPatternSize.setProgress(
								(int)(paperScale[i]/1.5f*100.f+0.5f));
						pattern = Notebook.PaperPattern.Ruled;
						paperRuledButton.setChecked(true);
						paperView.setPattern(pattern);
						paperPatternSize.setEnabled(true);
						paperPatternSizeText.setEnabled(true);
						patternColorPicker.setEnabled(true);
						patternColorPickerText.setEnabled(true);
						patternColorPickerTextRed.setEnabled(true);
						patternColorPickerTextGreen.setEnabled(true);
						patternColorPickerTextBlue.setEnabled(true);
						paperGroupCheckeredImage.clearCheck();
						paperGroupCustom.clearCheck();
						ChangeQuickNotebookActivity.access$4076(ChangeQuickNotebookActivity.this,
								(pattern!=oldPattern)?1:0); }}});
			// Recorded before show so the shown dialog is always tracked.
			communicationShown = communicationCode;
			communicationCode.show(); }}
}
