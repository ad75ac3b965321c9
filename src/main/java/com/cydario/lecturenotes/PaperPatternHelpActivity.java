/*
 * Shows a help dialog that computes paper-pattern scale values so that a notebook's pattern lands
 * at fixed physical spacings when the page is printed via the PDF export tables in
 * NotebookExportPDFActivity. onCreate reads the CALLER preference to decide whose settings it
 * serves (new notebook, changed notebook or changed quick notebook), loads that caller's paper
 * size, picks the PDF paper format that fits best, and fills paperScale for every spacing. A
 * spacing button writes the matching scale and pattern under the caller's key prefix and finishes,
 * so the caller must store CALLER and its paper size before starting this activity. The action-bar
 * home item opens a navigation popup, which is reopened after configuration changes.
 */
package com.cydario.lecturenotes;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.InflateException;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

public class PaperPatternHelpActivity extends Activity
{
	private static final boolean log=false;
	private static final String TAG="LectureNotes";
	private static final String appName="LectureNotes";
	/**
	 * Prefix removed from the window title when the hide-app-name preference is on.
	 */
	private static final String appNameToHide="LectureNotes — ";
	/**
	 * Preference key holding the caller id; 0, 1 and 2 pick the NewNotebook, ChangeNotebook and
	 * ChangeQuickNotebook key prefixes, and any other value makes onCreate fall back to a fixed
	 * 1280×1811 page.
	 */
	public  static final String CALLER="PaperPatternHelp:caller";
	
	private String initialTitle=null;
	
	private int paperWidth;
	private int paperHeight;
	private float scalingX;
	private float scalingY;
	/**
	 * Stays 0 when the CALLER preference is missing, so that case is treated as the new-notebook
	 * caller.
	 */
	private int caller=0;
	
	/**
	 * Target spacings in millimetres, indexed in the same order as the five select buttons and
	 * paperScale; the third entry is a quarter inch (6.35 mm).
	 */
	private final float[] distance =
	{
		5f,10f,0.25f*25.4f,7.1f,8.7f
	};
	
	/**
	 * Filled once in onCreate from distance and the chosen PDF page, then read by the click
	 * listener; the zeros are replaced before any button can be pressed.
	 */
	private final float[] paperScale =
	{
		0f,0f,0f,0f,0f
	};
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The theme has to be set before setContentView below, or the inflated views would not use
		// it.
		if (LectureNotesPrefs.getUseDarkTheme(this)) setTheme(R.style.Theme_Holo_Dark_Black);

		// Any failure while inflating, whether InflateException, another Exception or an Error,
		// shows a toast and finishes; the return matters because every later findViewById assumes
		// the layout exists, and the toast is itself guarded so a second failure cannot escape.
		try
		{
			switch (LectureNotesPrefs.getDialogSize(this))
			{
				case 1:  setContentView(R.layout.paperpatternhelp_small1layout); break;
				case 2:  setContentView(R.layout.paperpatternhelp_small2layout); break;
				default: setContentView(R.layout.paperpatternhelp_layout);
			}
		}
		catch (final InflateException e)
		{
			try
			{
				Toast.makeText(this,getString(R.string.general_cannot_inflate_view_toast),Toast.LENGTH_LONG).show();
			}
			catch (final @SuppressWarnings("unused") Exception | Error ne) {}
			finish();
			return;
		}
		catch (final Exception e)
		{
			try
			{
				Toast.makeText(this,getString(R.string.general_cannot_inflate_view_toast),Toast.LENGTH_LONG).show();
			}
			catch (final @SuppressWarnings("unused") Exception | Error ne) {}
			finish();
			return;
		}
		catch (final Error e)
		{
			try
			{
				Toast.makeText(this,getString(R.string.general_cannot_inflate_view_toast),Toast.LENGTH_LONG).show();
			}
			catch (final @SuppressWarnings("unused") Exception | Error ne) {}
			finish();
			return;
		}
		
		switch (LectureNotesPrefs.getAppDisplayOrientation(this))
		{
			case Portrait:        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;
			case Landscape:       setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
			case ReversePortrait: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); break;
			case ReverseLandscape:setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); break;
			default:                 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		
		// The unmodified title is kept; replace removes every occurrence of the prefix, not only a
		// leading one.
		initialTitle=getTitle().toString();
		String title=initialTitle;
		if (LectureNotesPrefs.getHideAppName(this)) title=title.replace(appNameToHide,"");
		setTitle(title);
		
		if (LectureNotesPrefs.getKeepScreenOn(this))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		if (LectureNotesPrefs.getKeepScreenUnlocked(this))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
		// setHomeButtonEnabled exists only from API 14, so older devices keep the default home
		// behaviour.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			getActionBar().setHomeButtonEnabled(!LectureNotesPrefs.getDisableAppIcon(this));
		
		final Button button5mm=(Button)findViewById(R.id.paperpatternhelp_select_5mm);
		button5mm.setOnClickListener(onClickListener);
		
		final Button button10mm=(Button)findViewById(R.id.paperpatternhelp_select_10mm);
		button10mm.setOnClickListener(onClickListener);
		
		final Button buttonNarrowRuled=(Button)findViewById(R.id.paperpatternhelp_select_narrow_ruled);
		buttonNarrowRuled.setOnClickListener(onClickListener);
		
		final Button buttonMediumRuled=(Button)findViewById(R.id.paperpatternhelp_select_medium_ruled);
		buttonMediumRuled.setOnClickListener(onClickListener);
		
		final Button buttonWideRuled=(Button)findViewById(R.id.paperpatternhelp_select_wide_ruled);
		buttonWideRuled.setOnClickListener(onClickListener);
		
		final Button buttonOK=(Button)findViewById(R.id.paperpatternhelp_OK);
		buttonOK.setOnClickListener(onClickListener);
		
		// Each caller stores its paper size under its own prefix; a missing size key leaves the
		// field at its current value.
		caller=getSharedPreferences(appName,MODE_PRIVATE).getInt(CALLER,caller);
		switch (caller)
		{
			case 0:
				paperWidth=getSharedPreferences(appName,MODE_PRIVATE).getInt("NewNotebook:paperWidth",paperWidth);
				paperHeight=getSharedPreferences(appName,MODE_PRIVATE).getInt("NewNotebook:paperHeight",paperHeight);
				break;
			case 1:
				paperWidth=getSharedPreferences(appName,MODE_PRIVATE).getInt("ChangeNotebook:paperWidth",paperWidth);
				paperHeight=getSharedPreferences(appName,MODE_PRIVATE).getInt("ChangeNotebook:paperHeight",paperHeight);
				break;
			case 2:
				paperWidth=getSharedPreferences(appName,MODE_PRIVATE).getInt("ChangeQuickNotebook:paperWidth",paperWidth);
				paperHeight=getSharedPreferences(appName,MODE_PRIVATE).getInt("ChangeQuickNotebook:paperHeight",paperHeight);
				break;
			default:
				paperWidth=1280;
				paperHeight=1811;
		}
		
		// Holds indices into NotebookExportPDFActivity.paperWidthPDF and paperHeightPDF; the
		// user's export format preference decides which candidate list is searched, and Automatic
		// shares the default branch.
		final int[] paperFormatsPDF;
		switch (LectureNotesPrefs.getExportPDFPaperFormat(this))
		{
			case A4:       paperFormatsPDF=NotebookExportPDFActivity.paperFormatsPDFA4; break;
			case A3:       paperFormatsPDF=NotebookExportPDFActivity.paperFormatsPDFA3; break;
			case USLetter: paperFormatsPDF=NotebookExportPDFActivity.paperFormatsPDFUSLetter; break;
			case USLedger: paperFormatsPDF=NotebookExportPDFActivity.paperFormatsPDFUSLedger; break;
			case Automatic:
			default:       paperFormatsPDF=NotebookExportPDFActivity.paperFormatsPDFAutomatic;
		}
		// Left plus right and top plus bottom margins are subtracted from each page size so that
		// only the printable area is compared.
		final float marginX=LectureNotesPrefs.getExportPDFLeftMargin(this)+LectureNotesPrefs.getExportPDFRightMargin(this);
		final float marginY=LectureNotesPrefs.getExportPDFTopMargin(this)+LectureNotesPrefs.getExportPDFBottomMargin(this);
		final float aspectRatio=(float)paperWidth/paperHeight;
		// pick the PDF paper format whose usable area best matches the notebook's aspect ratio
		final float aspectRatioPDF_0=(NotebookExportPDFActivity.paperWidthPDF[paperFormatsPDF[0]]-marginX)/(NotebookExportPDFActivity.paperHeightPDF[paperFormatsPDF[0]]-marginY);
		// The score is the squared difference between the notebook and printable aspect ratios;
		// the first format seeds the minimum and the loop starts at 1, and strict < keeps the
		// earliest format on ties. For example a 1280×1811 notebook (ratio ≈ 0.707) against a
		// usable ratio of 0.700 scores 0.007² ≈ 0.000049.
		final float score_0=(aspectRatio-aspectRatioPDF_0)*(aspectRatio-aspectRatioPDF_0);
		float minScore=score_0;
		int bestIndex=0;
		for (int paperPDFIndex=1;paperPDFIndex < paperFormatsPDF.length;paperPDFIndex++)
		{
			final int paperFormatPDF=paperFormatsPDF[paperPDFIndex];
			final float aspectRatioPDF=(NotebookExportPDFActivity.paperWidthPDF[paperFormatPDF]-marginX)/(NotebookExportPDFActivity.paperHeightPDF[paperFormatPDF]-marginY);
			final float score=(aspectRatio-aspectRatioPDF)*(aspectRatio-aspectRatioPDF);
			if (score < minScore)
			{
				minScore=score;
				bestIndex=paperPDFIndex;
			}
		}
		// The notebook page is fitted inside the usable area while keeping its aspect ratio: width
		// is limited either by the usable width or by the usable height times the ratio, whichever
		// is smaller, and scalingY is the matching fitted height.
		scalingX=Math.min(NotebookExportPDFActivity.paperWidthPDF[paperFormatsPDF[bestIndex]]-marginX,(NotebookExportPDFActivity.paperHeightPDF[paperFormatsPDF[bestIndex]]-marginY)*aspectRatio);
		scalingY=scalingX/aspectRatio;
		// scalingY/72*25.4 treats the height as points (1/72 inch) and gives millimetres; dividing
		// by a spacing gives lines per page, and paperHeight over that gives the spacing in
		// notebook pixels p. The stored value s solves s*(paperWidth/25)+paperWidth/150 = p.
		// Example: 1280×1811 printed 270 mm high at 5 mm gives 54 lines, p ≈ 33.54, s ≈
		// (33.54−8.53)/51.2 ≈ 0.488.
		for (int i=0;i < distance.length;i++)
			paperScale[i]=((paperHeight/(scalingY/72f*25.4f/distance[i])-(float)paperWidth/150f)/((float)paperWidth/25f));
		
		// The message names the PDF format that was chosen, so the user knows which printed page
		// the suggested spacings refer to.
		final String message=String.format(Locale.ENGLISH,getString(R.string.paperpatternhelp_message1),getString(NotebookExportPDFActivity.paperNamePDF[paperFormatsPDF[bestIndex]]));
		final TextView textViewMessage1=(TextView)findViewById(R.id.paperpatternhelp_message1);
		textViewMessage1.setText(message);
		
		// For the ChangeNotebook caller the second message is hidden; INVISIBLE keeps its space in
		// the layout.
		if (caller==1)
		{
			final TextView textViewMessage2=(TextView)findViewById(R.id.paperpatternhelp_message2);
			textViewMessage2.setVisibility(View.INVISIBLE);
		}
	}
	
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	
	
	/**
	 * Tracks the popup currently shown so it can be reopened after a configuration change and
	 * dismissed before a new one opens; its dismiss listener clears it again.
	 */
	private PopupMenu popupMenuShown=null;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (popupMenuShown!=null)
		{
			// try restarting popup menu, if it is currently displayed
			try
			{
				// dismiss() fires the dismiss listener, which sets popupMenuShown to null, so a
				// local copy is kept and the field is restored before show(); if reopening fails
				// the field is cleared.
				final PopupMenu popupMenu=popupMenuShown;
				popupMenuShown.dismiss();
				popupMenuShown=popupMenu;
				popupMenu.show();
			}
			catch (final @SuppressWarnings("unused") Exception | Error ne)
			{
				popupMenuShown=null;
			}
		}
	}
	
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	
	
	/**
	 * Each select button stores paperScale at that button's index plus a pattern id under the
	 * caller's prefix, then finishes. The 5 mm choice stores pattern 2 and the other four store
	 * pattern 1. commit() writes synchronously, so the values are saved before the caller resumes.
	 * An unknown caller saves nothing but still finishes, and OK finishes without saving.
	 */
	private final View.OnClickListener onClickListener=new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
				case R.id.paperpatternhelp_select_5mm:
					switch (caller)
					{
						case 0:
							getSharedPreferences(appName,MODE_PRIVATE).edit()
								.putFloat("NewNotebook:paperScale",paperScale[0])
								.putInt("NewNotebook:paperPattern",2)
								.commit();
							break;
						case 1:
							getSharedPreferences(appName,MODE_PRIVATE).edit()
								.putFloat("ChangeNotebook:paperScale",paperScale[0])
								.putInt("ChangeNotebook:paperPattern",2)
								.commit();
							break;
						case 2:
							getSharedPreferences(appName,MODE_PRIVATE).edit()
								.putFloat("ChangeQuickNotebook:paperScale",paperScale[0])
								.putInt("ChangeQuickNotebook:paperPattern",2)
								.commit();
					}
					finish();
					break;
				case R.id.paperpatternhelp_select_10mm:
					switch (caller)
					{
						case 0:
							getSharedPreferences(appName,MODE_PRIVATE).edit()
								.putFloat("NewNotebook:paperScale",paperScale[1])
								.putInt("NewNotebook:paperPattern",1)
								.commit();
							break;
						case 1:
							getSharedPreferences(appName,MODE_PRIVATE).edit()
								.putFloat("ChangeNotebook:paperScale",paperScale[1])
								.putInt("ChangeNotebook:paperPattern",1)
								.commit();
							break;
						case 2:
							getSharedPreferences(appName,MODE_PRIVATE).edit()
								.putFloat("ChangeQuickNotebook:paperScale",paperScale[1])
								.putInt("ChangeQuickNotebook:paperPattern",1)
								.commit();
					}
					finish();
					break;
				case R.id.paperpatternhelp_select_narrow_ruled:
					switch (caller)
					{
						case 0:
							getSharedPreferences(appName,MODE_PRIVATE).edit()
								.putFloat("NewNotebook:paperScale",paperScale[2])
								.putInt("NewNotebook:paperPattern",1)
								.commit();
							break;
						case 1:
							getSharedPreferences(appName,MODE_PRIVATE).edit()
								.putFloat("ChangeNotebook:paperScale",paperScale[2])
								.putInt("ChangeNotebook:paperPattern",1)
								.commit();
							break;
						case 2:
							getSharedPreferences(appName,MODE_PRIVATE).edit()
								.putFloat("ChangeQuickNotebook:paperScale",paperScale[2])
								.putInt("ChangeQuickNotebook:paperPattern",1)
								.commit();
					}
					finish();
					break;
				case R.id.paperpatternhelp_select_medium_ruled:
					switch (caller)
					{
						case 0:
							getSharedPreferences(appName,MODE_PRIVATE).edit()
								.putFloat("NewNotebook:paperScale",paperScale[3])
								.putInt("NewNotebook:paperPattern",1)
								.commit();
							break;
						case 1:
							getSharedPreferences(appName,MODE_PRIVATE).edit()
								.putFloat("ChangeNotebook:paperScale",paperScale[3])
								.putInt("ChangeNotebook:paperPattern",1)
								.commit();
							break;
						case 2:
							getSharedPreferences(appName,MODE_PRIVATE).edit()
								.putFloat("ChangeQuickNotebook:paperScale",paperScale[3])
								.putInt("ChangeQuickNotebook:paperPattern",1)
								.commit();
					}
					finish();
					break;
				case R.id.paperpatternhelp_select_wide_ruled:
					switch (caller)
					{
						case 0:
							getSharedPreferences(appName,MODE_PRIVATE).edit()
								.putFloat("NewNotebook:paperScale",paperScale[4])
								.putInt("NewNotebook:paperPattern",1)
								.commit();
							break;
						case 1:
							getSharedPreferences(appName,MODE_PRIVATE).edit()
								.putFloat("ChangeNotebook:paperScale",paperScale[4])
								.putInt("ChangeNotebook:paperPattern",1)
								.commit();
							break;
						case 2:
							getSharedPreferences(appName,MODE_PRIVATE).edit()
								.putFloat("ChangeQuickNotebook:paperScale",paperScale[4])
								.putInt("ChangeQuickNotebook:paperPattern",1)
								.commit();
					}
					finish();
					break;
				case R.id.paperpatternhelp_OK:
					finish();
			}
		}
	};
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// The do/while(false) lets each break skip the rest of the block and still reach
				// return true.
				do
				{
					if (LectureNotesPrefs.getDisableAppIcon(this))
					{
						// disabled
						break;
					}
					if (LectureNotesPrefs.getUseAppPopupMenu(this))
					{
						View home=findViewById(android.R.id.home);
						// When no home view can be found, a detached View laid out from the stored
						// screen offsets serves as the popup anchor; with no offsets stored (-1)
						// it spans 1 pixel wide and the action bar height.
						if (home==null)
						{
							// fix screen coordinates, if not found
							final int actionBarHeight=getActionBar().getHeight();
							final int screenOffsetX=getSharedPreferences(appName,MODE_PRIVATE).getInt("NotebookContent:screenOffsetX",-1);
							final int screenOffsetY=getSharedPreferences(appName,MODE_PRIVATE).getInt("NotebookContent:screenOffsetY",-1);
							home=new View(this);
							home.layout(0,0,
								screenOffsetX==-1?1:screenOffsetX+1,
								screenOffsetY==-1?actionBarHeight:screenOffsetY);
						}
						try
						{
							final PopupMenu popupMenu=new PopupMenu(this,home);
							popupMenu.getMenuInflater().inflate(R.menu.general_apppopupmenu,popupMenu.getMenu());
							popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									switch (item.getItemId()) {
									case R.id.general_apppopup_folder:
										{
											Intent mainIntent=new Intent(PaperPatternHelpActivity.this,NotebooksBoardActivity.class);
											mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											try { startActivity(mainIntent); } catch (final @SuppressWarnings("unused") Exception|Error ne) {
												Toast.makeText(PaperPatternHelpActivity.this,getString(R.string.general_cannot_start_activity_toast),Toast.LENGTH_LONG).show();
											}
										} break;
									case R.id.general_apppopup_folder1:
									case R.id.general_apppopup_folder2:
										{
											// folder1 moves one level up from the current board
											// folder and folder2 two levels up; a path with no
											// separator becomes "", the top level. For "a/b/c",
											// folder1 stores "a/b" and folder2 stores "a".
											final String folder=getSharedPreferences(appName,MODE_PRIVATE).getString("NotebooksBoard:folder","");
											final int slashPos=folder.lastIndexOf(File.separator);
											final String newFolder1=(slashPos==-1) ? "" : folder.substring(0,slashPos);
											if (item.getItemId()==R.id.general_apppopup_folder1) {
												getSharedPreferences(appName,MODE_PRIVATE).edit()
												.putString("NotebooksBoard:folder",newFolder1)
												.commit();
											} else {
												final int slashPos1=newFolder1.lastIndexOf(File.separator);
												final String newFolder2=(slashPos1==-1) ? "" : newFolder1.substring(0,slashPos1);
												getSharedPreferences(appName,MODE_PRIVATE).edit()
												.putString("NotebooksBoard:folder",newFolder2)
												.commit();
											}
											Intent mainIntent=new Intent(PaperPatternHelpActivity.this,NotebooksBoardActivity.class);
											mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											try { startActivity(mainIntent); } catch (final @SuppressWarnings("unused") Exception|Error ne) {
												Toast.makeText(PaperPatternHelpActivity.this,getString(R.string.general_cannot_start_activity_toast),Toast.LENGTH_LONG).show();
											}
										} break;
									// Opening the top-level board resets the stored folder to ""
									// before the board activity starts.
									case R.id.general_apppopup_notebooksboard:
										getSharedPreferences(appName,MODE_PRIVATE).edit()
										.putString("NotebooksBoard:folder","")
										.commit();
										Intent mainIntent=new Intent(PaperPatternHelpActivity.this,NotebooksBoardActivity.class);
										mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										try { startActivity(mainIntent); } catch (final @SuppressWarnings("unused") Exception|Error ne) {
											Toast.makeText(PaperPatternHelpActivity.this,getString(R.string.general_cannot_start_activity_toast),Toast.LENGTH_LONG).show();
										}
										break;
									// Back only closes this dialog and stores nothing.
									case R.id.general_apppopup_back:
										finish();
									}
									return true;
								}
							});
							// Each visible folder item shows just the last path segment of its
							// level. Names longer than 34 characters are cut to 32 plus an
							// ellipsis, so a 40-character name shows its first 32 characters and
							// "…". Items for levels that do not exist are hidden and disabled.
							final String folder=getSharedPreferences(appName,MODE_PRIVATE).getString("NotebooksBoard:folder","");
							if (!folder.equals(""))
							{
								final int slashPos=folder.lastIndexOf(File.separator);
								final String shortFolder=(slashPos==-1) ? folder : folder.substring(slashPos+1);
								final int MAX_LABEL_LENGTH=34;
								final int TRUNCATED_LABEL_LENGTH=32;
								final String ellipsis="…";
								popupMenu.getMenu().findItem(R.id.general_apppopup_folder).setTitle(String.format(Locale.ENGLISH,getString(R.string.general_apppopup_folder_label),(shortFolder.length()>MAX_LABEL_LENGTH) ? shortFolder.substring(0,TRUNCATED_LABEL_LENGTH)+ellipsis : shortFolder));
								if (slashPos!=-1)
								{
									final String folder1=folder.substring(0,slashPos);
									final int slashPos1=folder1.lastIndexOf(File.separator);
									final String shortFolder1=(slashPos1==-1) ? folder1 : folder1.substring(slashPos1+1);
									popupMenu.getMenu().findItem(R.id.general_apppopup_folder1).setTitle(String.format(Locale.ENGLISH,getString(R.string.general_apppopup_folder_label),(shortFolder1.length()>MAX_LABEL_LENGTH) ? shortFolder1.substring(0,TRUNCATED_LABEL_LENGTH)+ellipsis : shortFolder1));
									if (slashPos1!=-1)
									{
										final String folder2=folder1.substring(0,slashPos1);
										final int slashPos2=folder2.lastIndexOf(File.separator);
										final String shortFolder2=(slashPos2==-1) ? folder2 : folder2.substring(slashPos2+1);
										popupMenu.getMenu().findItem(R.id.general_apppopup_folder2).setTitle(String.format(Locale.ENGLISH,getString(R.string.general_apppopup_folder_label),(shortFolder2.length()>MAX_LABEL_LENGTH) ? shortFolder2.substring(0,TRUNCATED_LABEL_LENGTH)+ellipsis : shortFolder2));
									}
									else
									{
										popupMenu.getMenu().findItem(R.id.general_apppopup_folder2).setVisible(false).setEnabled(false);
									}
								}
								else
								{
									popupMenu.getMenu().findItem(R.id.general_apppopup_folder1).setVisible(false).setEnabled(false);
									popupMenu.getMenu().findItem(R.id.general_apppopup_folder2).setVisible(false).setEnabled(false);
								}
							}
							else
							{
								// hide all folder items if current folder is NotebooksBoard (top level)
								popupMenu.getMenu().findItem(R.id.general_apppopup_folder).setVisible(false).setEnabled(false);
								popupMenu.getMenu().findItem(R.id.general_apppopup_folder1).setVisible(false).setEnabled(false);
								popupMenu.getMenu().findItem(R.id.general_apppopup_folder2).setVisible(false).setEnabled(false);
							}
							// Tracking and the dismiss listener are set up only on API 14 and
							// later; on older devices popupMenuShown stays null and rotation does
							// not reopen the menu.
							if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
							{
								if (popupMenuShown!=null)
								{
									try { popupMenuShown.dismiss(); } catch (final @SuppressWarnings("unused") Exception|Error ne) {}
									popupMenuShown=null;
								}
								popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
									@Override
									public void onDismiss(PopupMenu menu)
									{
										popupMenuShown=null;
									}
								});
								popupMenuShown=popupMenu;
							}
							popupMenu.show();
						}
						catch (final @SuppressWarnings("unused") Exception | Error ne)
						{
							break;
						}
					}
					else
					{
						// Shown when the app popup menu is turned off in preferences, because the
						// home item then has no action.
						Toast.makeText(this,getString(R.string.general_no_function_assigned_toast),Toast.LENGTH_LONG).show();
					}
				}
				while (false);
				return true;
			default:
				// Returning false leaves any other menu item to the default handling.
				return false;
		}
	}
	
}
