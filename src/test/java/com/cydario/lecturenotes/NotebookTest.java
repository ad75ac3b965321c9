/*
 * Exercises Notebook's storage directly, without an activity. It checks that page files follow
 * their pages through add, move, delete and reopen, and that character styles round-trip through a
 * page's style file and draw as expected. It also checks how empty, malformed or missing notebooks
 * and page files read. create() builds a 300×400 notebook with fixed settings. content() reduces a
 * page to its text, keywords, one layer-1 pixel and UUID, so whole pages compare as strings.
 */
package com.cydario.lecturenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotebookTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Returns createNotebook's result instead of asserting it, so a test can check that a second
	 * create of the same name fails.
	 */
	static boolean create(Context context, String path, String name, Notebook.PaperPattern pattern, Notebook.CoverStyle cover) {
		return Notebook.createNotebook(context, path, name, 300, 400, Notebook.PaperFit.HeightZoom, 1.5f, pattern, 0.75f,
				0xfff0f0e0, 0xff2040c0, null, "// paper", cover, 0xff208020, null, true, Notebook.FontFamily.Monospace,
				Notebook.FontStyle.BoldItalic, 64.0f, 0xff102030, 0.1f, 0.2f, 0.3f, 0.4f);
	}

	private static void write(File file, String text) throws Exception {
		// Overwrites any earlier file using the platform default charset.
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	// page content as "text|keywords|layer 1 pixel|uuid"
	private static String content(Notebook notebook, int page) {
		Bitmap bitmap = Bitmap.createBitmap(notebook.getPaperWidth(), notebook.getPaperHeight(), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		notebook.readBitmapFromFile(bitmap, page, 1);
		// Joins text, keywords, the layer pixel at (5, 5) in hex, and the page's UUID, separated
		// by "|".
		return notebook.readTextFromFileNoToast(page) + "|" + notebook.readKeywordsFromFileNoToast(page) + "|"
				+ Integer.toHexString(bitmap.getPixel(5, 5)) + "|" + notebook.getUUID(page);
	}

	@Test
	public void pagesKeepTheirFilesThroughAddDeleteMoveAndReopen() throws Exception {
		assertTrue(create(context, "Lectures", "Pages", Notebook.PaperPattern.Ruled, Notebook.CoverStyle.Default));
		// A second create with the same path and name must fail.
		assertFalse(create(context, "Lectures", "Pages", Notebook.PaperPattern.Ruled, Notebook.CoverStyle.Default));
		Notebook notebook = new Notebook(context, "Lectures", "Pages");
		assertEquals(1, notebook.getNumberOfPages());
		assertTrue(notebook.addPage());
		assertTrue(notebook.addPage());
		// Holds the content of pages 1 to 3; index 0 is unused.
		String[] pages = new String[4];
		for (int page = 1; page <= 3; page++) {
			write(notebook.getPageFile(page, Notebook.pageText), "text " + page);
			write(notebook.getPageFile(page, Notebook.pageKeywords), "key" + page);
			Bitmap layer = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
			// Opaque blue levels page × 0x40 give 0x40, 0x80 and 0xc0, so page 2 reads ff000080.
			layer.eraseColor(0xff000000 | (page * 0x40));
			assertTrue(notebook.writeBitmapToFile(layer, page, 1));
			pages[page] = content(notebook, page);
		}
		assertEquals("text 2|key2|ff000080|" + notebook.getUUID(2), pages[2]);

		// Page 1 is taken out and put last, so its text, keywords, layer and UUID all move with
		// it.
		assertTrue(notebook.movePage(1, 3)); // 2 3 1
		assertEquals(pages[2], content(notebook, 1));
		assertEquals(pages[3], content(notebook, 2));
		assertEquals(pages[1], content(notebook, 3));
		// The last page (the old page 1) moves to second place, and the next delete removes old
		// page 3.
		assertTrue(notebook.movePage(3, 2)); // 2 1 3
		assertTrue(notebook.deletePage(3)); // 2 1
		// Only two pages remain, so page 3 no longer exists.
		assertFalse(notebook.deletePage(3));
		assertTrue(notebook.addPage()); // 2 1 new
		assertTrue(notebook.writeXMLFile());

		// Reopened by the joined path, so this constructor takes "path/name".
		notebook = new Notebook(context, "Lectures/Pages");
		assertEquals(3, notebook.getNumberOfPages());
		assertEquals(pages[2], content(notebook, 1));
		assertEquals(pages[1], content(notebook, 2));
		// The added page has no text file, which reads as null, while missing keywords read as an
		// empty string.
		assertNull(notebook.readTextFromFileNoToast(3));
		assertEquals("", notebook.readKeywordsFromFileNoToast(3));
		assertNotNull(notebook.getUUID(3));
		// UUIDs exist for pages 1 to 3 only.
		assertNull(notebook.getUUID(4));
		// Every file starting with "page" must belong to pages 1 to 3, so the moves and deletes
		// leave no page files behind.
		for (String file : notebook.getPageFile(1, "").getParentFile().list())
			assertTrue(file, !file.startsWith("page") || file.matches("page[123]_.*"));
	}

	@Test
	public void stylesWrittenAndReadBackGiveTheSameSpans() throws Exception {
		assertTrue(create(context, "", "Styles", Notebook.PaperPattern.Plain, Notebook.CoverStyle.Default));
		Notebook notebook = new Notebook(context, "Styles");
		String text = "plain bold italic serif underlined";
		Editable editable = new SpannableStringBuilder(text);
		// Each span gets different end flags, so the round trip must keep each span's kind, range
		// and flags.
		editable.setSpan(new StyleSpanSet(Typeface.BOLD), 6, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		editable.setSpan(new StyleSpanXor(Typeface.ITALIC), 11, 17, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		editable.setSpan(new TypefaceSpanSet("serif"), 18, 23, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		editable.setSpan(new UnderlineSpanXor(), 24, 34, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		editable.setSpan(new ForegroundColorSpan(0xffff0000), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		List<CompactCharacterStyle> styles = CompactCharacterStyle.getCompactCharacterStyles(editable, true);
		CompactCharacterStyle.writeCompactCharacterStylesToFile(notebook.getPageFile(1, Notebook.pageStyle), styles);

		Editable read = CompactCharacterStyle.applyCompactCharacterStyles(new SpannableStringBuilder(text), true,
				notebook.readStyleFromFileNoToast(1), true);
		// Extracting the styles again from the read text must give the same list that was written.
		assertEquals(styles.toString(), CompactCharacterStyle.getCompactCharacterStyles(read, true).toString());
		for (Class<?> kind : new Class<?>[] {StyleSpanSet.class, StyleSpanXor.class, TypefaceSpanSet.class, UnderlineSpanXor.class}) {
			Object original = editable.getSpans(0, text.length(), kind)[0];
			// The read text holds two StyleSpanXor spans, and the one matching the original is the
			// second.
			Object copy = read.getSpans(0, text.length(), kind)[kind == StyleSpanXor.class ? 1 : 0];
			assertEquals(kind.getName(), copy.getClass(), kind);
			assertEquals(editable.getSpanStart(original) + "-" + editable.getSpanEnd(original) + "/" + editable.getSpanFlags(original),
					read.getSpanStart(copy) + "-" + read.getSpanEnd(copy) + "/" + read.getSpanFlags(copy));
		}

		// drawn as the layout does: every span over a character updates the paint in order
		assertEquals("italic", drawState(read, 2)); // default italic (StyleSpanXorInit)
		assertEquals("bold", drawState(read, 7)); // set
		assertEquals("", drawState(read, 12)); // xor against the default italic
		assertEquals("italic underline", drawState(read, 30)); // underline toggled on
		assertEquals(Typeface.create("serif", Typeface.ITALIC), paintFor(read, 20).getTypeface());
	}

	/**
	 * Applies every span that covers the character at position to a fresh paint, in the order
	 * getSpans returns them.
	 */
	private static TextPaint paintFor(Spanned spanned, int position) {
		TextPaint paint = new TextPaint();
		for (CharacterStyle span : spanned.getSpans(position, position + 1, CharacterStyle.class)) span.updateDrawState(paint);
		return paint;
	}

	private static String drawState(Spanned spanned, int position) {
		TextPaint paint = paintFor(spanned, position);
		// The style bits are read back from the paint through StyleSpanSet.getStyle.
		int style = StyleSpanSet.getStyle(paint);
		return (((style & Typeface.BOLD) != 0 ? "bold " : "") + ((style & Typeface.ITALIC) != 0 ? "italic " : "")
				+ (paint.isUnderlineText() ? "underline" : "")).trim();
	}

	@Test
	public void unreadableNotebookHasPaperSizeZeroAndMissingFilesReadAsNone() throws Exception {
		// notebook.xml exists but is empty.
		File empty = ExternalStorage.getFile(context, "Empty", "notebook.xml");
		empty.getParentFile().mkdirs();
		assertTrue(empty.createNewFile());
		Notebook notebook = new Notebook(context, "", "Empty");
		// An unreadable notebook gives paper size 0 and no pages.
		assertEquals(0, notebook.getPaperWidth());
		assertEquals(0, notebook.getPaperHeight());
		assertEquals(0, notebook.getNumberOfPages());
		new File(empty.getParentFile().getParentFile(), "Broken").mkdirs();
		// A non-numeric width in a file with no closing tag makes the whole file unreadable, so
		// even the valid height reads as 0.
		write(ExternalStorage.getFile(context, "Broken", "notebook.xml"), "<notebook>\n<paperwidth>wide</paperwidth>\n<paperheight>400</paperheight>\n");
		assertEquals(0, new Notebook(context, "Broken").getPaperHeight());
		// A notebook with no directory at all reads the same way.
		assertEquals(0, new Notebook(context, "Missing/Notebook").getPaperWidth());

		assertTrue(create(context, "", "Blank", Notebook.PaperPattern.Image, Notebook.CoverStyle.Default));
		notebook = new Notebook(context, "Blank");
		// A style file whose content is not a style list reads as null.
		write(notebook.getPageFile(1, Notebook.pageStyle), "style\n");
		assertNull(notebook.readStyleFromFileNoToast(1));
		assertNull(notebook.readImageBitmapFromFile());
		assertNull(notebook.readIconImageBitmapFromFile());
		Bitmap scratch = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		scratch.eraseColor(Color.BLUE);
		// Layer 2 has no file, so the read fails, and the blue bitmap is cleared to transparent.
		assertFalse(notebook.readBitmapFromFile(scratch, 1, 2));
		assertEquals(0, scratch.getPixel(10, 10));
		assertFalse(notebook.readThumbnailBitmapFromFile(scratch, 1));
		// No paper picture has been written for page 1, so one is needed.
		assertTrue(notebook.customPaperPictureNeedsToBeWritten(1));
		// a page without a thumbnail needs one
		assertTrue(notebook.thumbnailsNeedUpdate());
	}
}
