package com.cydario.lecturenotes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotebookOverviewActivity extends Activity {

	private Notebook notebook = null;

	private TextView textView = null;
	private boolean textViewInitialItalic = false;

	private float notebookOverviewZoomTimesDialogSize = 1.0f;
	private final NotebookOverview notebookOverview = new NotebookOverview();
	private ProgressDialog progressDialog = null;

	private boolean errorWhileFillNotebookOverview = false;
	private boolean notebookNotSetErrorWhileFillNotebookOverview = false;
	private boolean outOfMemoryErrorWhileFillNotebookOverview = false;
	private boolean generalErrorWhileFillNotebookOverview = false;
	
	private boolean fillNotebookOverviewRunning = false;
	private boolean addDeleteOrMoveRunning = false;

	final private Paint clearColor = new Paint();
	final private Paint patternColor = new Paint(Paint.ANTI_ALIAS_FLAG);
	// filter and dither bitmap when scaling
	final private Paint bitmapFilterDither = new Paint(Paint.FILTER_BITMAP_FLAG  | Paint.DITHER_FLAG);

	private GridView gridView = null;
	private Set<String> taggedPageSet = new HashSet<String>();

	private class FillNotebookOverview extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... i) {
			// A value of 0 in paperWidth or paperHeight causes many problems
			// in this method, proceed only if both of them are positive!
			fillNotebookOverviewRunning = true;

			// Flags are reset on every run so onPostExecute reports only this run's failure.
			errorWhileFillNotebookOverview = false;
			notebookNotSetErrorWhileFillNotebookOverview = false;
			outOfMemoryErrorWhileFillNotebookOverview = false;
			generalErrorWhileFillNotebookOverview = false;
			
			final int paperWidth = notebook != null ? notebook.getPaperWidth() : 0;
			final int paperHeight = notebook != null ? notebook.getPaperHeight() : 0;

			if (paperWidth > 0 && paperHeight > 0) {
				// bitmap[0] holds the full-size composite of all layers, bitmap[1] is the scratch
				// buffer each layer is read into.
				final Bitmap[] bitmap = new Bitmap[2];
				try {
					bitmap[0] = Bitmap.createBitmap(paperWidth, paperHeight, Bitmap.Config.ARGB_8888);
				} catch(OutOfMemoryError oome) {
					bitmap[0] = null;
					errorWhileFillNotebookOverview = true;
					outOfMemoryErrorWhileFillNotebookOverview = true;
				}
				try {
					bitmap[1] = Bitmap.createBitmap(paperWidth, paperHeight, Bitmap.Config.ARGB_8888);
				} catch(OutOfMemoryError oome) {
					bitmap[1] = null;
					errorWhileFillNotebookOverview = true;
					outOfMemoryErrorWhileFillNotebookOverview = true;
				}

				// proceed only if both of them have been created successfully!
				if (bitmap[0] != null && bitmap[1] != null) {
					final DisplayMetrics displayMetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
					
					final float paperAspectRatio = (float)paperWidth / (float)paperHeight;

					int bitmapWidth;
					int bitmapHeight;

					// thumbnail dimensions are kept even
					if (paperAspectRatio <= 1.0) {
						// The longer side is 280 dp times the zoom. Example: density 2.625 at zoom
						// 1 gives 735, cut to 734; with aspect 0.7071 the width is 519, cut to
						// 518.
						bitmapHeight = (int)(notebookOverviewZoomTimesDialogSize * displayMetrics.density * 280);
						if((bitmapHeight & 1) != 0) bitmapHeight -= 1;
						bitmapWidth = (int)(paperAspectRatio * bitmapHeight);
						if((bitmapWidth & 1) != 0) bitmapWidth -= 1;
					} else {
						bitmapWidth = (int)(notebookOverviewZoomTimesDialogSize * displayMetrics.density * 280);
						if((bitmapWidth & 1) != 0) bitmapWidth -= 1;
						bitmapHeight = (int)((float)bitmapWidth / paperAspectRatio);
						if((bitmapHeight & 1) != 0) bitmapHeight -= 1;
					}

					final Rect rect = new Rect(0, 0, bitmapWidth, bitmapHeight);
					final Rect rectPrime = new Rect(0, 0, paperWidth, paperHeight);
					
					final String notebookName = notebook.getBaseName();
					final long notebookCreationDate = notebook.getCreationDate();
					final Notebook.PaperPattern pattern = notebook.getPaperPattern();
					final float scale = notebook.getPaperScale();
					final int numberOfPages = notebook.getNumberOfPages();
					final int numberOfLayers = notebook.getNumberOfLayers();
					final int textLayer = notebook.getTextLayer();

					patternColor.set(notebook.getPatternColor());
					patternColor.setStyle(Paint.Style.STROKE);
					// Paper pixels per thumbnail pixel, e.g. 1200 wide paper on a 294 wide
					// thumbnail gives about 4.08.
					patternColor.setStrokeWidth((float)paperWidth / (float)bitmapWidth);
					patternColor.setStrokeCap(Paint.Cap.ROUND);
					patternColor.setStrokeJoin(Paint.Join.ROUND);
					patternColor.setTextAlign(Paint.Align.LEFT);

					try {
						// Cancellation is checked once per page; a cancelled run returns false so
						// the dialog is cancelled rather than dismissed.
						for (int page = 1; !isCancelled() && page <= numberOfPages; ++page) {
							final NotebookOverviewView notebookOverviewView = notebookOverview.get(page - 1);
	
							final Bitmap scaledBitmap = notebookOverviewView.getBitmap();
							if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
								// A thumbnail stored on file is used as is; only a missing one is
								// rendered and then written back.
								if (!notebook.readThumbnailBitmapFromFile(scaledBitmap, page)) {
									
									// thumbnail does not yet exist, create a new one
									
									final Canvas canvas = new Canvas(bitmap[0]);
			
									// clear
									canvas.drawPaint(clearColor);
			
									// The text is drawn before the bitmap of its own layer, so
									// that layer covers the text; a textLayer of numberOfLayers +
									// 1 puts the text above all layers.
									for (int layer = 1; layer <= numberOfLayers; ++layer) {
										if (textLayer == layer) {
											final String text = notebook.readTextFromFileNoToast(page);
											if (text != null && !text.equals("")) {
												final List<CompactCharacterStyle> style = notebook.readStyleFromFileNoToast(page);
												canvas.save();
												// A failure in styling or drawing the text is
												// swallowed so the layer bitmaps are still drawn;
												// restore stays outside the try to keep save and
												// restore paired.
												try {
													textView.setText(CompactCharacterStyle.applyCompactCharacterStyles(new SpannableStringBuilder(text), textViewInitialItalic, style, true), TextView.BufferType.SPANNABLE);
													textView.draw(canvas);
												} catch(Exception e) {
													;
												} catch(Error e) {
													;
												}
												canvas.restore();
											}
										}
										notebook.readBitmapFromFile(bitmap[1], page, layer);
										canvas.drawBitmap(bitmap[1], null, rectPrime, null);
									}
	
									if (textLayer == numberOfLayers + 1) {
										final String text = notebook.readTextFromFileNoToast(page);
										if (text != null && !text.equals("")) {
											final List<CompactCharacterStyle> style = notebook.readStyleFromFileNoToast(page);
											canvas.save();
											try {
												textView.setText(CompactCharacterStyle.applyCompactCharacterStyles(new SpannableStringBuilder(text), textViewInitialItalic, style, true), TextView.BufferType.SPANNABLE);
												textView.draw(canvas);
											} catch(Exception e) {
												;
											} catch(Error e) {
												;
											}
											canvas.restore();
										}
									}
	
									if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
										final Canvas scaledCanvas = new Canvas(scaledBitmap);
										scaledCanvas.drawPaint(clearColor);
										scaledCanvas.drawBitmap(bitmap[0], null, rect, bitmapFilterDither);
										notebook.writeThumbnailBitmapToFile(scaledBitmap, page);
									}
								}
							}
	
							if (notebook.getPaperPattern() == Notebook.PaperPattern.Ruled || notebook.getPaperPattern() == Notebook.PaperPattern.Checkered) {
								final Picture picture = notebookOverviewView.getStandardOrCustomPatternPicture();
								if (picture != null) {
									notebookOverviewView.setStandardOrCustomPatternPictureSetup(false); // mark that pattern template needs re-setup
									drawStandardPaperPattern(picture,
											page, paperWidth, paperHeight, scale,
											notebook.getPaperPattern() == Notebook.PaperPattern.Checkered);
									notebookOverviewView.setStandardOrCustomPatternPictureSetup(true);
								}
							} else if (pattern == Notebook.PaperPattern.Custom) {
								final Picture picture = notebookOverviewView.getStandardOrCustomPatternPicture();
								if (picture != null) {
									notebookOverviewView.setStandardOrCustomPatternPictureSetup(false); // mark that pattern template needs re-setup
									drawCustomPaperPattern(picture,
											numberOfPages, page, notebook.getCreationDate(page), paperWidth, paperHeight, scale,
											notebookName, notebookCreationDate, notebook.readKeywordsFromFileNoToast(page));
									notebookOverviewView.setStandardOrCustomPatternPictureSetup(true);
								}
							}
							
							// Progress runs from 1 to numberOfPages.
							publishProgress(page);
						}
					} catch (Exception e) {
						errorWhileFillNotebookOverview = true;
						generalErrorWhileFillNotebookOverview = true;
					} catch (Error e) {
						errorWhileFillNotebookOverview = true;
						generalErrorWhileFillNotebookOverview = true;
					}
					
				}

				// Both bitmaps are released on every path, whether or not the pages were drawn.
				if (bitmap[0] != null && !bitmap[0].isRecycled()) bitmap[0].recycle();
				if (bitmap[1] != null && !bitmap[1].isRecycled()) bitmap[1].recycle();
				bitmap[0] = null;
				bitmap[1] = null;

			} else {
				errorWhileFillNotebookOverview = true;
				notebookNotSetErrorWhileFillNotebookOverview = true;
			}
			
			final Boolean completedSuccessfully;
			if (isCancelled()) {
				fillNotebookOverviewRunning = false;
				completedSuccessfully = false;
			} else {
				fillNotebookOverviewRunning = false;
				completedSuccessfully = true;
			}

			return completedSuccessfully;
		}

		@Override
		protected void onProgressUpdate(Integer... i) {
			if (progressDialog != null) {
				try {
					progressDialog.setProgress(i[0]);
				} catch(Exception e) {
					;
				} catch(Error e) {
					;
				}
			}
			
			gridView.invalidate();
		}

		@Override
		protected void onPostExecute(Boolean completedSuccessfully) {
			// Only one toast is shown, with a missing notebook taking priority over out of memory
			// and out of memory over a general error.
			if (errorWhileFillNotebookOverview) {
				if (notebookNotSetErrorWhileFillNotebookOverview) {
					Toast.makeText(
							NotebookOverviewActivity.this,
							getString(R.string.general_cannot_read_notebook_toast),
							Toast.LENGTH_LONG
							).show();
				} else if (outOfMemoryErrorWhileFillNotebookOverview) {
					Toast.makeText(
							NotebookOverviewActivity.this,
							getString(R.string.general_out_of_memory_toast),
							Toast.LENGTH_LONG
							).show();	
				} else if (generalErrorWhileFillNotebookOverview) {
					Toast.makeText(
							NotebookOverviewActivity.this,
							getString(R.string.general_cannot_create_overview_toast),
							Toast.LENGTH_LONG
							).show();	
				}
			}

			if (progressDialog != null) {
				try {
					if (completedSuccessfully) {
						progressDialog.dismiss();
					} else {
						progressDialog.cancel();
					}
				} catch (Exception e) {
					;
				} catch (Error e) {
					;
				}
			}
			
			progressDialog = null;
		}
	}

	private class MovePage extends AsyncTask<Integer, Void, Boolean> {

		private int fromPage;
		private int toPage;
		
		@Override
		protected Boolean doInBackground(Integer... i) {
			addDeleteOrMoveRunning = true;
			boolean moved = false;
			fromPage = i[0]; // 1-based
			toPage = i[1]; // 1-based
			moved = notebook != null ? notebook.movePage(fromPage, toPage) : false;
			addDeleteOrMoveRunning = false;
			return moved;
		}
		
		@Override
		protected void onPostExecute(Boolean moved) {
			if (moved) {
				if (notebook != null) {
					// After a move the offset is reset and the notebook file rewritten before the
					// overview is updated with 0-based indices.
					notebook.setOffset(0, 0);
					notebook.writeXMLFile();
				}
				if (notebookOverview != null) {
					movePageInNotebookOverview(fromPage - 1, toPage - 1); // 0-based
				}
			} else {
				Toast.makeText(NotebookOverviewActivity.this,
						getString(R.string.general_cannot_move_page_toast), Toast.LENGTH_LONG).show();
			}

			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					;
				} catch (Error e) {
					;
				}
			}
			
			progressDialog = null;
		}
	}

	private class MovePageSet extends	AsyncTask<Integer, Void, Boolean> {

		private int[] fromPage;
		private int toPage;
		private int numberOfPages;

		@Override
		protected Boolean doInBackground(Integer... i) {
			addDeleteOrMoveRunning = true;
			
			boolean moved = false;
			
			if (notebook != null) {
				moved = true;

				numberOfPages = notebook != null ? notebook.getNumberOfPages() : -1;
				
				int selectedPages = 0;			
				// Counting first, then filling, yields fromPage in ascending order; tags outside
				// 1..numberOfPages are ignored. With no tags both loops are skipped and moved
				// stays true.
				for (int compareId = 1; compareId <= numberOfPages; ++compareId) {
					if (taggedPageSet.contains(Integer.toString(compareId))) {
						++selectedPages;
					}
				}

				// Every page number in taggedPageSet is stored as its decimal string.
				fromPage = new int[selectedPages];

				int fillFromTo = 0;
				for (int compareId = 1; compareId <= numberOfPages; ++compareId) {
					if (taggedPageSet.contains(Integer.toString(compareId))) {
						fromPage[fillFromTo++] = compareId; //1-based
					}
				}

				toPage = i[0]; // 1-based
				
				// Tagged pages at or before the target are moved to toPage in ascending order;
				// offset corrects for the shift of one position each earlier move causes. Example:
				// tagged {2, 4}, toPage 6 moves 2 to 6, then the old page 4, now at 3, to 6.
				for (int j = 0, offset = 0; moved && j < fromPage.length && fromPage[j] <= toPage; ++j, ++offset) {
					// A page already at its target counts as moved; the first failed move ends
					// both loops.
					moved &= notebook != null ? 
							(fromPage[j] - offset != toPage ? notebook.movePage(fromPage[j] - offset, toPage) : true) 
							: false;
				}

				// fromPage is in ascending order
				for (int j = fromPage.length - 1, offset = 0; moved && j >= 0 && fromPage[j] >= toPage + 1; --j, ++offset) {
					moved &= notebook != null ? 
							(fromPage[j] + offset != toPage + 1 ? notebook.movePage(fromPage[j] + offset, toPage + 1) : true) 
							: false;
				}		
			}

			addDeleteOrMoveRunning = false;
			
			return moved;
		}
		
		@Override
		protected void onPostExecute(Boolean moved) {
			if (moved) {
				if (notebook != null) {
					notebook.setOffset(0, 0);
					notebook.writeXMLFile();
				}
				if (notebookOverview != null) {
					movePageSetInNotebookOverview(toPage - 1); // 0-based
				}
			} else {
				Toast.makeText(NotebookOverviewActivity.this,
						getString(R.string.general_cannot_move_page_toast), Toast.LENGTH_LONG).show();
			}

			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					;
				} catch (Error e) {
					;
				}
			}
			
			progressDialog = null;
		}
	}

}
