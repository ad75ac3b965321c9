/*
 * onCreate reads the notebook path, name, page set, compression and compression level from shared
 * preferences, shows a progress dialog and starts ExportPDF. The task picks the paper format
 * allowed by the setting that best fits the page shape, fits the image within the margins, and
 * writes through PDFWriter: catalog object 1, three objects per page, and page tree object 2 last,
 * because its list of kids is only complete after the loop. PDFWriter counts the bytes it writes
 * so it can record each object's offset and, in close, emit the cross-reference table and trailer.
 * On success the PDF path is stored under NotebookExportPDF:PDFfile before finishWithResult; on
 * failure the partial file is deleted.
 */
package com.cydario.lecturenotes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

// Writes a PDF file with one PDF page per page of a page set of a notebook, each holding the page's image
public class NotebookExportPDFActivity extends Activity {
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;

	// PDF paper sizes in points (1/72 inch): A4, US Letter, A3, US Ledger, each portrait then landscape
	public static final float[] paperWidthPDF = {595.28f, 841.89f, 612.f, 792.f, 841.89f, 1190.55f, 792.f, 1224.f};
	public static final float[] paperHeightPDF = {841.89f, 595.28f, 792.f, 612.f, 1190.55f, 841.89f, 1224.f, 792.f};
	public static final int[] paperNamePDF = {
			R.string.notebookexportpdf_paper_a4_portrait, R.string.notebookexportpdf_paper_a4_landscape,
			R.string.notebookexportpdf_paper_usletter_portrait, R.string.notebookexportpdf_paper_usletter_landscape,
			R.string.notebookexportpdf_paper_a3_portrait, R.string.notebookexportpdf_paper_a3_landscape,
			R.string.notebookexportpdf_paper_usledger_portrait, R.string.notebookexportpdf_paper_usledger_landscape};
	// indices into the arrays above that a paper format setting allows
	public static final int[] paperFormatsPDFA4 = {0, 1};
	public static final int[] paperFormatsPDFUSLetter = {2, 3};
	public static final int[] paperFormatsPDFA3 = {4, 5};
	public static final int[] paperFormatsPDFUSLedger = {6, 7};
	/**
	 * The automatic setting searches all eight sizes.
	 */
	public static final int[] paperFormatsPDFAutomatic = {0, 1, 2, 3, 4, 5, 6, 7};

	public enum CompressionPDF {Deflate}

	/**
	 * Gives the stored value: 1 for Deflate, 0 otherwise; ExportPDF compares the saved compression
	 * with 1, so 0 writes uncompressed samples.
	 */
	public static int compressionPDFToInt(CompressionPDF compression) {
		switch (compression) {
			case Deflate:
				return 1;
			default:
				return 0;
		}
	}

	private String path = "";
	private String name = "";
	private Set<String> pageSet = null;
	private int compression = 0;
	private int compressionLevel = 100;
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPref = getSharedPreferences("LectureNotes", MODE_PRIVATE);
		path = sharedPref.getString("NotebookExportPDF:path", "");
		name = sharedPref.getString("NotebookExportPDF:name", "");
		pageSet = new HashSet<String>(sharedPref.getStringSet("NotebookExportPDF:pageSet", new HashSet<String>()));
		compression = sharedPref.getInt("NotebookExportPDF:compression", 0);
		compressionLevel = sharedPref.getInt("NotebookExportPDF:compressionLevel", 100);
		progressDialog = NotebookExportZIPActivity.showProgressDialog(this, R.string.notebookexportpdf_progress_message);
		new ExportPDF().execute();
	}

	// Minimal PDF file writer: numbered objects, their offsets for the cross-reference table
	private static class PDFWriter {
		private final OutputStream out;
		/**
		 * Count of bytes written so far, which is the file offset of the next object as long as
		 * every write goes through this class.
		 */
		private long position = 0;
		/**
		 * Entry n-1 holds the offset of object n.
		 */
		private final List<Long> offsets = new ArrayList<Long>();

		PDFWriter(OutputStream out) throws IOException {
			this.out = out;
			write("%PDF-1.4\n");
		}

		void write(String s) throws IOException {
			// ISO-8859-1 gives one byte per character, so position stays a true byte count.
			write(s.getBytes("ISO-8859-1"));
		}

		void write(byte[] b) throws IOException {
			out.write(b);
			position += b.length;
		}

		void beginObject(int number) throws IOException {
			// Objects may begin out of order, since object 2 is written last, so the list is
			// padded with zeros; for example after objects 1, 3, 4 and 5 it is [o1, 0, o3, o4,
			// o5], and beginObject(2) then fills index 1.
			while (offsets.size() < number)
				offsets.add(0L);
			offsets.set(number - 1, position);
			write(number + " 0 obj\n");
		}

		void stream(String dictionary, byte[] data) throws IOException {
			// /Length is the exact byte count of the data; the dictionary entries go before it and
			// are empty for the content stream.
			write("<< " + dictionary + " /Length " + data.length + " >>\nstream\n");
			write(data);
			write("\nendstream\nendobj\n");
		}

		void close() throws IOException {
			long xref = position;
			// Entry 0 is the free-list head, hence a count one higher than the number of objects;
			// each entry is 20 bytes: a 10-digit offset, a 5-digit generation, a flag and a line
			// end.
			write("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
			for (long offset : offsets)
				write(String.format(Locale.ENGLISH, "%010d 00000 n \n", offset));
			write("trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
			// Also closes the wrapped stream, flushing the BufferedOutputStream into the file.
			out.close();
		}
	}

	private class ExportPDF extends AsyncTask<Void, Void, File> {
		@Override
		protected File doInBackground(Void... v) {
			File pdfFile = ExternalStorage.getFile(NotebookExportPDFActivity.this, name + ".pdf");
			// No place to write the file, which is reported as failure.
			if (pdfFile == null)
				return null;
			try {
				Notebook notebook = new Notebook(NotebookExportPDFActivity.this, path, name);
				final int paperWidth = notebook.getPaperWidth();
				final int paperHeight = notebook.getPaperHeight();

				// PDF paper format whose printable area comes closest to the page's aspect ratio, as the paper help does
				final int[] paperFormatsPDF;
				switch (LectureNotesPrefs.getExportPDFPaperFormat(NotebookExportPDFActivity.this)) {
					case A4:
						paperFormatsPDF = paperFormatsPDFA4; break;
					case USLetter:
						paperFormatsPDF = paperFormatsPDFUSLetter; break;
					case A3:
						paperFormatsPDF = paperFormatsPDFA3; break;
					case USLedger:
						paperFormatsPDF = paperFormatsPDFUSLedger; break;
					default:
						paperFormatsPDF = paperFormatsPDFAutomatic; break; }
				final float leftMargin = LectureNotesPrefs.getExportPDFLeftMargin(NotebookExportPDFActivity.this);
				final float topMargin = LectureNotesPrefs.getExportPDFTopMargin(NotebookExportPDFActivity.this);
				final float marginX = leftMargin + LectureNotesPrefs.getExportPDFRightMargin(NotebookExportPDFActivity.this);
				final float marginY = topMargin + LectureNotesPrefs.getExportPDFBottomMargin(NotebookExportPDFActivity.this);
				// For example a 1000x1414 page gives a ratio of about 0.707.
				final float paperRatio = (float)paperWidth / paperHeight;
				int paperFormat = paperFormatsPDF[0];
				float paperScaleDiff = Float.MAX_VALUE;
				for (int i = 0; i < paperFormatsPDF.length; i++) {
					// Squared difference between the page ratio and the printable ratio of each
					// candidate; with zero margins, A4 portrait (about 0.707) matches 0.707 almost
					// exactly, while landscape is off by about 0.707. The strict comparison keeps
					// the earlier format on a tie.
					float diff = paperRatio - (paperWidthPDF[paperFormatsPDF[i]] - marginX) / (paperHeightPDF[paperFormatsPDF[i]] - marginY);
					if (diff * diff < paperScaleDiff) {
						paperScaleDiff = diff * diff;
						paperFormat = paperFormatsPDF[i]; }}
				// Image width in points, limited by the printable width and by the printable
				// height times the ratio so the image fits both; with A4 portrait, zero margins
				// and ratio 0.707 this is about 595 by 842.
				final float scalingX = Math.min(paperWidthPDF[paperFormat] - marginX, (paperHeightPDF[paperFormat] - marginY) * paperRatio);
				final float scalingY = scalingX / paperRatio;
				// The cm matrix scales the unit image square to scalingX by scalingY and moves its
				// lower left corner so the image starts at leftMargin and topMargin below the top
				// edge, as the PDF origin is at the bottom left.
				final String content = String.format(Locale.ENGLISH, "q %.3f 0 0 %.3f %.3f %.3f cm /Im Do Q",
						scalingX, scalingY, leftMargin, paperHeightPDF[paperFormat] - topMargin - scalingY);

				// objects: 1 catalog, 2 page tree, then per page: page, content stream, image
				List<Integer> pages = NotebookExportZIPActivity.sortedPages(pageSet);
				PDFWriter pdf = new PDFWriter(new BufferedOutputStream(new FileOutputStream(pdfFile)));
				try {
					pdf.beginObject(1);
					pdf.write("<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
					StringBuilder kids = new StringBuilder();
					// Row buffers are shared by all pages and read each page bitmap as paperWidth
					// by paperHeight pixels.
					int[] rowPixels = new int[paperWidth];
					byte[] rowBytes = new byte[3 * paperWidth];
					for (int i = 0; i < pages.size(); i++) {
						// Page i uses objects 3+3i, 4+3i and 5+3i; for example the second page
						// uses 6, 7 and 8.
						final int object = 3 + 3 * i;
						kids.append(object).append(" 0 R ");
						pdf.beginObject(object);
						pdf.write(String.format(Locale.ENGLISH, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %.2f %.2f] /Contents %d 0 R /Resources << /XObject << /Im %d 0 R >> >> >>\nendobj\n",
								paperWidthPDF[paperFormat], paperHeightPDF[paperFormat], object + 1, object + 2));
						pdf.beginObject(object + 1);
						pdf.stream("", content.getBytes("ISO-8859-1"));

						// the page's image as 8-bit RGB samples, compressed with Deflate at the level asked for (0..100 onto Deflater's 0..9)
						Bitmap bitmap = NotebookExportZIPActivity.readPageBitmap(notebook, pages.get(i), true);
						ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
						final boolean deflate = (compression == compressionPDFToInt(CompressionPDF.Deflate));
						// Maps 0..100 by integer division and clamps it: 100 gives 9, 50 gives 4
						// and 0 gives 0; the Deflater is created and ended even when the samples
						// are not deflated.
						Deflater deflater = new Deflater(Math.max(0, Math.min(9, compressionLevel * 9 / 100)));
						OutputStream imageStream = deflate ? new DeflaterOutputStream(imageBytes, deflater) : imageBytes;
						for (int y = 0; y < paperHeight; y++) {
							bitmap.getPixels(rowPixels, 0, paperWidth, 0, y, paperWidth, 1);
							for (int x = 0; x < paperWidth; x++) {
								// Takes red, green and blue from the ARGB pixel, each cast keeping
								// the low 8 bits; alpha is dropped.
								rowBytes[3 * x] = (byte)(rowPixels[x] >> 16);
								rowBytes[3 * x + 1] = (byte)(rowPixels[x] >> 8);
								rowBytes[3 * x + 2] = (byte)rowPixels[x];
							}
							imageStream.write(rowBytes);
						}
						// Closing finishes the compressed data; deflater.end is still needed to
						// free the Deflater's native memory, because a stream given its own
						// Deflater does not end it.
						imageStream.close();
						deflater.end();
						bitmap.recycle();
						pdf.beginObject(object + 2);
						pdf.stream(String.format(Locale.ENGLISH, "/Type /XObject /Subtype /Image /Width %d /Height %d /ColorSpace /DeviceRGB /BitsPerComponent 8%s",
								paperWidth, paperHeight, deflate ? " /Filter /FlateDecode" : ""), imageBytes.toByteArray());
					}
					// Written last so kids lists every page; beginObject fills in the offset
					// placeholder left for object 2.
					pdf.beginObject(2);
					pdf.write("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>\nendobj\n");
				} finally {
					// Runs even on failure, so the file is closed before the catch blocks delete
					// it.
					pdf.close();
				}
				return pdfFile;
			} catch (Exception e) {
				// Errors such as running out of memory on large pages also land here, and no
				// partial PDF is left behind.
				pdfFile.delete();
				return null;
			} catch (Error e) {
				pdfFile.delete();
				return null;
			}
		}

		@Override
		protected void onPostExecute(File pdfFile) {
			if (pdfFile != null)
				getSharedPreferences("LectureNotes", Context.MODE_PRIVATE).edit()
						.putString("NotebookExportPDF:PDFfile", pdfFile.getAbsolutePath()).commit();
			NotebookExportZIPActivity.finishWithResult(NotebookExportPDFActivity.this, progressDialog, pdfFile != null, R.string.notebookexportpdf_cannot_write_toast);
		}
	}
}
