/*
 * Draws default icons onto new ARGB bitmaps of fixed size, 50x70 pixels for a notebook and 70x70
 * for a folder. A notebook icon is a rounded rectangle in its cover colour, and a folder icon is a
 * tab and a body in one fixed colour with the first letter of the folder's last path segment in
 * white. With the elaborate flag, details are added in a shade made by darker. Both methods return
 * null instead of throwing when allocation or drawing fails.
 */
package com.cydario.lecturenotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

// Default icons for notebooks and folders that have no stored icon: a notebook is drawn as a cover in
// its cover colour, a folder as a folder with the initial of its name; the elaborate variants add a
// spine (notebook) or a tab shade and outlines
public class NotebookFolderIcon {
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;

	private static final int notebookIconWidth = 50;
	private static final int notebookIconHeight = 70;
	private static final int folderIconSize = 70;
	/**
	 * Fully opaque, since the alpha byte is ff.
	 */
	private static final int folderColor = 0xffe0b040;

	public static Bitmap getNotebookIcon(Context context, Notebook notebook, boolean elaborate) {
		try {
			Bitmap bitmap = Bitmap.createBitmap(notebookIconWidth, notebookIconHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			int coverColor = notebook.getCoverColor();
			paint.setColor(coverColor);
			canvas.drawRoundRect(new RectF(0, 0, notebookIconWidth, notebookIconHeight), 4, 4, paint);
			if (elaborate) {
				paint.setColor(darker(coverColor));
				// The spine is 50 / 6 = 8 pixels wide by integer division and runs down the whole
				// left edge.
				canvas.drawRect(0, 0, notebookIconWidth / 6, notebookIconHeight, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2);
				// Inset by 1 pixel because a 2-pixel stroke is centred on the outline; without the
				// inset, half of it would fall outside the bitmap.
				canvas.drawRoundRect(new RectF(1, 1, notebookIconWidth - 1, notebookIconHeight - 1), 4, 4, paint);
			}
			return bitmap;
		} catch (Exception | OutOfMemoryError e) {
			return null;
		}
	}

	public static Bitmap getFolderIcon(Context context, Folder folder, boolean elaborate) {
		try {
			Bitmap bitmap = Bitmap.createBitmap(folderIconSize, folderIconSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			float tabBottom = folderIconSize * 0.25f;
			// At size 70 the tab spans x 0 to 31.5 and y 7 to 21.5, overlapping the body top at
			// 17.5 by 4 pixels so that no gap shows between them.
			RectF tab = new RectF(0, folderIconSize * 0.1f, folderIconSize * 0.45f, tabBottom + 4);
			RectF body = new RectF(0, tabBottom, folderIconSize, folderIconSize * 0.9f);
			paint.setColor(elaborate ? darker(folderColor) : folderColor);
			// The tab is drawn first so that the body covers its lower part.
			canvas.drawRoundRect(tab, 3, 3, paint);
			paint.setColor(folderColor);
			canvas.drawRoundRect(body, 3, 3, paint);
			// Takes the last path segment: "a/b" gives "b", and a name without a slash gives
			// lastIndexOf -1 + 1 = 0, the whole name; a trailing slash gives an empty name and no
			// letter.
			String name = folder.name.substring(folder.name.lastIndexOf('/') + 1);
			if (name.length() > 0) {
				paint.setColor(Color.WHITE);
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setTextSize(folderIconSize * 0.4f);
				// ascent is negative and descent positive, so subtracting half their sum moves the
				// baseline until the glyph box is centred on the body.
				canvas.drawText(name.substring(0, 1).toUpperCase(), body.centerX(), body.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
			}
			if (elaborate) {
				paint.setColor(darker(folderColor));
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2);
				canvas.drawRoundRect(body, 3, 3, paint);
			}
			return bitmap;
		} catch (Exception | OutOfMemoryError e) {
			return null;
		}
	}

	private static int darker(int color) {
		// Scales each colour channel to 3/4 by integer division and keeps alpha; the folder
		// colour's e0, b0, 40 (224, 176, 64) become 168, 132, 48.
		return Color.argb(Color.alpha(color), Color.red(color) * 3 / 4, Color.green(color) * 3 / 4, Color.blue(color) * 3 / 4);
	}
}
