/*
 * Builds the list of example JavaScript paper patterns from a bundled asset with a fixed
 * line-by-line layout, and stores and loads the preview picture for each pattern in a file whose
 * name is built from the pattern id. The examples method records the installed version code before
 * parsing. When the installed version code differs from the one stored earlier, it deletes each
 * parsed example's cached preview. Any error ends parsing silently, so callers get whatever was
 * parsed before it.
 */
package com.cydario.lecturenotes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Picture;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of JavaScript paper pattern examples.
 * 
 */
public class JavaScriptExamples {
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;

	private static final String appName = "LectureNotes";
	
	public static final String VERSIONCODE = "JavaScriptExamples:versionCode";

	private static final String customPaperPictureFilenameBeginning = "custompaper";
	private static final String customPaperPictureFilenameEnd = ".pic";

	
	public static List<JavaScriptPaperPattern> getJavaScriptPaperPatternExamples(Context context) {
		SharedPreferences settings = context.getSharedPreferences(appName, Context.MODE_PRIVATE);
		// 0 on first run, so a fresh install counts as a version change and stale previews are
		// dropped.
		int oldVersionCode = settings.getInt(VERSIONCODE, 0);
		int versionCode = -1;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			// The new code is saved before parsing, so the next call sees equal codes and keeps
			// previews even if this parse fails midway.
			settings.edit().putInt(VERSIONCODE, versionCode).commit();
		} catch (PackageManager.NameNotFoundException e) {
		} catch (Exception | Error e) {
		}
		
		ArrayList<JavaScriptPaperPattern> examples = new ArrayList<JavaScriptPaperPattern>();
		AssetManager asset = context.getAssets();
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(asset.open("javascript_paper_pattern.xml"), "UTF-8"));
			// The first line is only the opening tag; the line after it must hold the first
			// "<name>" line.
			String examplesXMLString = r.readLine();
			if (examplesXMLString != null) {
				examplesXMLString = r.readLine();
				do {

					String name = null;
					String description = null;
					float widthHeightRatio = 1;
					boolean readonly = true;
					String id = null;
					String script = null;

					examplesXMLString = examplesXMLString.replace("<name>", "").replace("</name>", "");
					name = examplesXMLString;

					// The line after the name is discarded; the next one starts the description.
					examplesXMLString = r.readLine();
					examplesXMLString = r.readLine();
					description = examplesXMLString;

					examplesXMLString = r.readLine();
					// Description lines are joined with single spaces until a line exactly equal
					// to "</description>", e.g. lines "Ruled" and "paper" give "Ruled paper".
					while ((examplesXMLString != null) && ( ! examplesXMLString.equals("</description>"))) {
						description += " " + examplesXMLString;
						examplesXMLString = r.readLine();
					}

					examplesXMLString = r.readLine();
					examplesXMLString = examplesXMLString.replace("<aspectratio>", "").replace("</aspectratio>", "");
					// A malformed ratio throws, which the outer catch swallows, ending the whole
					// parse.
					widthHeightRatio = Float.parseFloat(examplesXMLString);

					examplesXMLString = r.readLine();
					examplesXMLString = examplesXMLString.replace("<id>", "").replace("</id>", "");
					id = examplesXMLString;

					// the id also names the file of the cached preview picture

					examplesXMLString = r.readLine();
					// One line is skipped, then script lines are joined with "\n", so line breaks
					// survive until "</code>".
					examplesXMLString = r.readLine();
					script = examplesXMLString;
					examplesXMLString = r.readLine();
					while ((examplesXMLString != null) && ( ! examplesXMLString.equals("</code>"))) {
						script += "\n" + examplesXMLString;
						examplesXMLString = r.readLine();
					}

					examples.add(new JavaScriptPaperPattern(name, description, widthHeightRatio, readonly, id, script));

					// a new app version may change the examples, so drop their cached previews
					if (versionCode != oldVersionCode) {
						File file = ExternalStorage.getFile(context, customPaperPictureFilenameBeginning + id + customPaperPictureFilenameEnd);
						if (file != null) {
							file.delete();
						}
					}
					
					// At most one empty line may separate examples; the loop stops at
					// "</examples>" or end of stream.
					examplesXMLString = r.readLine();
					if ((examplesXMLString != null) && (examplesXMLString.equals(""))) {
						examplesXMLString = r.readLine();
					}
				} while ((examplesXMLString != null) && ( ! examplesXMLString.equals("</examples>")));
			}
			r.close();
		} catch (Exception | Error e) {
		}
		// Possibly empty or partial if the asset was missing or malformed.
		return examples;
	}


	/**
	 * Returns true only after the picture has been written and the stream closed; a null picture,
	 * no file, or any throwable gives false.
	 */
	public static boolean writePictureToFile(Context context, String id, Picture previewPicture) {
		if (previewPicture == null) return false;
		File file = ExternalStorage.getFile(context, customPaperPictureFilenameBeginning + id + customPaperPictureFilenameEnd);
		if (file == null) return false;
		try {
			FileOutputStream fos = new FileOutputStream(file);
			previewPicture.writeToStream(fos);
			fos.flush();
			fos.close();
			return true;
		} catch (IOException e) {
		} catch (Exception | Error e) {
		}
		return false;
	}


	/**
	 * Returns null when no preview is cached or it cannot be read, e.g. after a version change
	 * deleted it.
	 */
	public static Picture readPictureFromFile(Context context, String id) {
		File file = ExternalStorage.getFile(context, customPaperPictureFilenameBeginning + id + customPaperPictureFilenameEnd);
		if (file != null && file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				Picture picture = Picture.createFromStream(fis);
				fis.close();
				return picture;
			} catch (IOException e) {
			} catch (Exception | Error e) {
			}
		}
		return null;
	}


}
