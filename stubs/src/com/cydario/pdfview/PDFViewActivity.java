/*
 * STAND-IN, not part of LectureNotes: own code that plays the separate PDF viewer app (package
 * com.cydario.pdfview) for tests and Robolectric runs. It answers the two requests the notebook overview
 * sends: COUNT_PAGES (returns the data uri and the number of pages as "PAGES") and RENDER_PAGES (renders
 * the "PAGE_SET" pages to PNG files named by "DESTINATION" with %d = 1, 2, ... in the order of the set).
 * All PDF work is done by Apache PDFBox (org.apache.pdfbox:pdfbox, test scope).
 */
package com.cydario.pdfview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Locale;

import javax.imageio.ImageIO;

public class PDFViewActivity extends Activity {
	public static final String ACTION_COUNT_PAGES = "com.cydario.pdfview.action.COUNT_PAGES";
	public static final String ACTION_RENDER_PAGES = "com.cydario.pdfview.action.RENDER_PAGES";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = answer(getIntent());
		setResult(result != null ? RESULT_OK : RESULT_CANCELED, result);
		finish();
	}

	// Result intent for a COUNT_PAGES or RENDER_PAGES request, null if it cannot be done
	public static Intent answer(Intent request) {
		Uri uri = request.getData();
		if (uri == null || uri.getPath() == null) return null;
		try (PDDocument document = Loader.loadPDF(new File(uri.getPath()))) {
			Intent result = new Intent();
			result.setData(uri);
			if (ACTION_COUNT_PAGES.equals(request.getAction())) {
				result.putExtra("PAGES", document.getNumberOfPages());
				return result;
			}
			if (!ACTION_RENDER_PAGES.equals(request.getAction())) return null;
			int[] pageSet = request.getIntArrayExtra("PAGE_SET");
			String destination = request.getStringExtra("DESTINATION");
			Object resolution = request.getExtras().get("RESOLUTION");
			float dpi = resolution instanceof Number ? ((Number) resolution).floatValue() : 72.f;
			int width = request.getIntExtra("PAGE_WIDTH", 0);
			int height = request.getIntExtra("PAGE_HEIGHT", 0);
			boolean autoRotate = request.getBooleanExtra("AUTO_ROTATE", false);
			boolean translucent = request.getBooleanExtra("TRANSLUCENT", false);
			PDFRenderer renderer = new PDFRenderer(document);
			for (int i = 0; i < pageSet.length; i++) {
				PDRectangle box = document.getPage(pageSet[i] - 1).getCropBox();
				float pageWidth = box.getWidth(), pageHeight = box.getHeight();
				boolean rotate = autoRotate && width > 0 && height > 0 && ((pageWidth > pageHeight) != (width > height));
				if (rotate) { float t = pageWidth; pageWidth = pageHeight; pageHeight = t; }
				// the requested size (if any) wins over the resolution; the page keeps its aspect ratio
				float scale = (width > 0 && height > 0) ? Math.min(width / pageWidth, height / pageHeight) : dpi / 72.f;
				BufferedImage image = renderer.renderImage(pageSet[i] - 1, scale, translucent ? ImageType.ARGB : ImageType.RGB);
				if (rotate) {
					BufferedImage rotated = new BufferedImage(image.getHeight(), image.getWidth(), image.getType());
					Graphics2D g = rotated.createGraphics();
					g.rotate(Math.PI / 2);
					g.drawImage(image, 0, -image.getHeight(), null);
					g.dispose();
					image = rotated;
				}
				ImageIO.write(image, "png", new File(String.format(Locale.ENGLISH, destination, i + 1)));
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}
}
