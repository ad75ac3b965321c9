package com.cydario.lecturenotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.view.DragEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Shows the pages of one notebook as a grid of thumbnails. A tap opens, tags, deletes or shares a
 * page, depending on which mode is on. A long press starts a drag that moves one page, or all
 * tagged pages, to the gap where it is dropped.
 */
public class NotebookOverviewActivity extends Activity {
	private boolean useDarkTheme = false;
	private Notebook notebook = null;
	private Bitmap imageBitmap = null;
	private TextView textView = null;
	private boolean textViewInitialItalic = false;
	private boolean showPageInPattern = true;
	private JavaScriptCanvas customPaper = null;
	private final NotebookOverview notebookOverview = new NotebookOverview();
	private ProgressDialog progressDialog = null;
	private final Paint clearColor = new Paint();
	private final Paint patternColor = new Paint(Paint.ANTI_ALIAS_FLAG);

	// basic functionality
	private GridView gridView = null;

	// actions
	private boolean tagMode = false;
	private boolean tagTrashShareMoveMode = false;
	private boolean trashMode = false;
	private boolean shareMode = false;
	private int[] dragTaggedPages = null;
	private Set<String> taggedPageSet = new HashSet<>();
	private MenuItem trashItem = null;
	private MenuItem shareItem = null;
	private boolean menuItemsSet = false;
	private AlertDialog alertDialogShown = null;

	// timestamp
	private boolean writePausedTimeStamp = true;


	/**
	 * Builds the grid and wires its tap, long-press and drag listeners. Grid positions are 0-based
	 * and page numbers 1-based, so every lookup into notebookOverview uses page-1.
	 */
	private void createGridView() {
		gridView = (GridView)findViewById(R.id.notebookoverview_gridview);
		gridView.setAdapter(new ViewAdapter(NotebookOverviewActivity.this, notebookOverview.getViewArray()));
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v, int position,
					long id) {
			    final int page = position + 1;
			    if (tagMode) {
			    	NotebookOverviewView notebookOverviewView = notebookOverview.get(page-1);
			    	notebookOverviewView.toggleTagged();
			    	notebookOverviewView.invalidate();
			    	gridView.invalidate();
			    	viewToggled();
			    } else if (trashMode) {
			    	if (notebook != null) {
			    		AlertDialog.Builder alertDialogBuilder;
			    		if (useDarkTheme)
				    		alertDialogBuilder = new AlertDialog.Builder(NotebookOverviewActivity.this, AlertDialog.THEME_HOLO_DARK);
				    	else
				    		alertDialogBuilder = new AlertDialog.Builder(NotebookOverviewActivity.this, AlertDialog.THEME_HOLO_LIGHT);
			    	    alertDialogBuilder
			    		    .setMessage(getString(R.string.general_delete_page_message))
			    	        .setCancelable(true)
			    	        .setPositiveButton(getString(R.string.general_yes), new DialogInterface.OnClickListener() {
			    	            public void onClick(DialogInterface dialog, int id) {
			    	            	alertDialogShown = null;
			    	            	// A non-null progressDialog marks a running background task,
			    	            	// so a second delete is ignored while one runs. In that case
			    	            	// trash mode and its icon are left unchanged.
			    	            	if (progressDialog == null) {
				    	            	try {
				    	            		progressDialog = new ProgressDialog(NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
				    	    				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				    	    		        progressDialog.setCancelable(false);
				    	    		        progressDialog.setTitle(getString(R.string.general_delete_page));
				    	    		        progressDialog.setMessage(getString(R.string.general_renaming_progress_message));
				    	    		        progressDialog.show();
				    	            		new DeletePage().execute(page);
				    	            	} catch (Exception e) {
				    	            	} catch (Error e) {
				    	            	}
				    	            	// The menu items are only touched once menuItemsSet is
				    	            	// true.
				    	            	if (menuItemsSet)
				    	            		trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash);
				    	            	trashMode = false;
			    	            	}
			    	            }
			    	        }).setNegativeButton(getString(R.string.general_no), new DialogInterface.OnClickListener() {
			    	            public void onClick(DialogInterface dialog, int id) {
			    	            	alertDialogShown = null;
			    	            	if (menuItemsSet)
			    	            		trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash);
			    	            	trashMode = false;
			    	            }
			    	        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
			    	            public void onCancel(DialogInterface dialog) {
			    	            	alertDialogShown = null;
			    	            	if (menuItemsSet)
			    	            		trashItem.setIcon(useDarkTheme ? R.drawable.ic_menu_trash_dark : R.drawable.ic_menu_trash);
			    	            	trashMode = false;
			    	            }
			    	        });
			    		// create alert dialog
			    		AlertDialog alertDialog = alertDialogBuilder.create();
			    		alertDialog.setTitle(String.format(Locale.ENGLISH, getString(R.string.general_delete_page_title), page));
			    		alertDialog.setIcon(useDarkTheme ? R.drawable.ic_dialog_attention_dark : R.drawable.ic_dialog_attention);
			    		// show it
			    		alertDialogShown = alertDialog;
			    		try {
			    			alertDialog.show();
			    		} catch (Exception e) {
			    		} catch (Error e) {
			    		}
			    	}
				} else if (shareMode) {
			    	if (notebook != null) {
						// The focused page is stored and written to the notebook file before
						// rendering starts.
						notebook.setPageInFocus(page);
						notebook.setOffset(0, 0);
						notebook.writeXMLFile();
						if (menuItemsSet)
							shareItem.setIcon(useDarkTheme ? R.drawable.ic_menu_share_dark : R.drawable.ic_menu_share);
						shareMode = false;
						// The file name is fixed, so each share overwrites the previous image.
						final File fileSharePage = ExternalStorage.getFile(NotebookOverviewActivity.this, "page.png");
						if (fileSharePage != null) {
					    	final String keywords = notebook.readKeywordsFromFile(page);
					    	final int numberOfPages = notebook.getNumberOfPages();
					    	final int paperWidth = notebook.getPaperWidth(), paperHeight = notebook.getPaperHeight();
					    	final float paperScale = notebook.getPaperScale();
					    	final int numberOfLayers = notebook.getNumberOfLayers(), textLayer = notebook.getTextLayer();
					    	final String notebookName = notebook.getBaseName();
					    	final long notebookCreationDate = notebook.getCreationDate();
							// bitmap[0] receives the composed page. bitmap[1] is a scratch buffer
							// that each layer is read into. If either allocation fails, a toast is
							// shown and nothing is shared.
							final Bitmap[] bitmap = new Bitmap[2];
							try {
								bitmap[0] = Bitmap.createBitmap(paperWidth, paperHeight, Bitmap.Config.ARGB_8888);
							} catch (OutOfMemoryError e) {
								Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_out_of_memory_toast), Toast.LENGTH_LONG).show();
							}
							if (bitmap[0] != null) {
								try {
									bitmap[1] = Bitmap.createBitmap(paperWidth, paperHeight, Bitmap.Config.ARGB_8888);
								} catch (OutOfMemoryError e) {
									Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_out_of_memory_toast), Toast.LENGTH_LONG).show();
								}
								if (bitmap[1] != null) {
									Canvas canvas = new Canvas(bitmap[0]);
									if (LectureNotesPrefs.getIncludePaperBackgroundIntoSharedPage(NotebookOverviewActivity.this)) {
										Paint paperColor = new Paint(Paint.ANTI_ALIAS_FLAG);
										paperColor.set(notebook.getPaperColor());
										paperColor.setStyle(Paint.Style.FILL);
										canvas.drawPaint(paperColor);
									} else {
										canvas.drawPaint(clearColor);
									}
									if (LectureNotesPrefs.getIncludePaperPatternIntoSharedPage(NotebookOverviewActivity.this)) {
										if (notebook.getPaperPattern() == Notebook.PaperPattern.Ruled || notebook.getPaperPattern() == Notebook.PaperPattern.Checkered) {
									    	patternColor.set(notebook.getPatternColor());
									    	patternColor.setStyle(Paint.Style.STROKE);
									    	patternColor.setStrokeWidth(1);
									    	patternColor.setStrokeCap(Paint.Cap.ROUND);
									    	patternColor.setStrokeJoin(Paint.Join.ROUND);
									    	patternColor.setTextAlign(Paint.Align.LEFT);
											final boolean showPageInPattern = LectureNotesPrefs.getShowPageInPattern(NotebookOverviewActivity.this);
											float aspectRatio = (float)paperWidth/(float)paperHeight;
									    	// Line spacing grows with the paper width and the
									    	// paper scale. For example, width 1500 and scale 1
									    	// gives 1500/150 + 1500/25*1 = 10 + 60 = 70 pixels.
									    	float internalScale = (float)paperWidth/150.0f + ((float)paperWidth/25.0f)*paperScale;
									    	String information = String.format(Locale.ENGLISH, getString(R.string.general_page_number), page);
									    	// The label height is a fiftieth of the width, so
									    	// width 1500 gives 30 pixels.
									    	patternColor.setTextSize((float)paperWidth/50.0f);
									    	Paint.FontMetrics fontmetrics = patternColor.getFontMetrics();
									    	float xmin, xmax, y1min, y1max, y2min, y2max, textWidth = patternColor.measureText(information);
									    	// The margin is 2% of the shorter side. For 1500x2000
									    	// paper that is 30 pixels. xmin..xmax is the label
									    	// gap, with 1.1 times the text width to leave some
									    	// padding. y1 is the band at the top and y2 the band
									    	// at the bottom.
									    	if (aspectRatio < 1.0f) {
									    		xmin = (float)paperWidth * 0.02f;
									    		xmax = (float)paperWidth * 0.02f + 1.1f * textWidth;
									    		y1min = (float)paperWidth * 0.02f;
									    		y1max = (float)paperWidth * 0.02f + fontmetrics.descent - fontmetrics.ascent;
									    		y2min = (float)paperHeight - (float)paperWidth * 0.02f + fontmetrics.ascent;
									    		y2max = (float)paperHeight - (float)paperWidth * 0.02f + fontmetrics.descent;
									    	} else {
									    		xmin = (float)paperHeight * 0.02f;
									    		xmax = (float)paperHeight * 0.02f + 1.1f * textWidth;
									    		y1min = (float)paperHeight * 0.02f;
									    		y1max = (float)paperHeight * 0.02f + fontmetrics.descent - fontmetrics.ascent;
									    		y2min = (float)paperHeight - (float)paperHeight * 0.02f + fontmetrics.ascent;
									    		y2max = (float)paperHeight - (float)paperHeight * 0.02f + fontmetrics.descent;
									    	}
									    	// The first line sits half a spacing below the top. A
									    	// line that falls inside a label band is drawn in two
									    	// pieces, leaving out xmin..xmax.
									    	for (float y=internalScale/2.0f; y<(float)paperHeight; y+=internalScale) {
									    		if ((showPageInPattern && (y >= y1min && y <= y1max || y >= y2min && y <= y2max))) {
									    			canvas.drawLine(1.0f, y, xmin, y, patternColor);
									    			canvas.drawLine(xmax, y, (float)paperWidth-1.0f, y, patternColor);
									    		} else
									    			canvas.drawLine(1.0f, y, (float)paperWidth-1.0f, y, patternColor);
									    	}
									    	// Only checkered paper gets vertical lines. Inside the
									    	// label columns they are broken around both bands.
									    	if (notebook.getPaperPattern() == Notebook.PaperPattern.Checkered) {
									    		for (float x=internalScale/2.0f; x<(float)paperWidth; x+=internalScale) {
									    			if ((showPageInPattern && x >= xmin && x <= xmax)) {
									    				canvas.drawLine(x, 1.0f, x, y1min, patternColor);
									    				canvas.drawLine(x, y1max, x, y2min, patternColor);
									    				canvas.drawLine(x, y2max, x, (float)paperHeight-1.0f, patternColor);
									    			} else
									    				canvas.drawLine(x, 1.0f, x, (float)paperHeight-1.0f, patternColor);
									    		}
									    	}
									    	if (showPageInPattern) {
									    		patternColor.setStyle(Paint.Style.FILL);
									    		// The baselines use xmin as the vertical margin,
									    		// which equals y1min. ascent is negative, so
									    		// subtracting it moves the baseline down by the text
									    		// height. The 0.05 shift centres the text in the 10%
									    		// padding.
									    		canvas.drawText(information, xmin + 0.05f * textWidth, xmin - fontmetrics.ascent - 0.1f * (fontmetrics.descent-fontmetrics.ascent), patternColor);
									    		canvas.drawText(information, xmin + 0.05f * textWidth, (float)paperHeight - xmin - 0.1f * (fontmetrics.descent-fontmetrics.ascent), patternColor);
									    		// patternColor is a shared field, so the stroke
									    		// style is restored for later drawing.
									    		patternColor.setStyle(Paint.Style.STROKE);
									    	}
										} else if (notebook.getPaperPattern() == Notebook.PaperPattern.Image) {
											if (imageBitmap != null) {
												canvas.drawBitmap(imageBitmap, null, new Rect(0, 0, paperWidth, paperHeight), null);
											}
										} else if (notebook.getPaperPattern() == Notebook.PaperPattern.Custom) {
											// Custom paper is drawn only if its script has
											// started. Otherwise the page keeps just its
											// background.
											if (customPaper != null && customPaper.hasScriptStarted(7236777519602158568L)) {
												patternColor.set(notebook.getPatternColor());
												patternColor.setStyle(Paint.Style.STROKE);
												patternColor.setStrokeWidth(1);
												patternColor.setStrokeCap(Paint.Cap.ROUND);
												patternColor.setStrokeJoin(Paint.Join.ROUND);
												patternColor.setTextAlign(Paint.Align.LEFT);
												customPaper.drawEvent(7236777519602158568L);
												// The clip keeps the 1-pixel border that the ruled
												// lines also leave. No save() precedes it, so the
												// clip also applies to the layers and text drawn
												// afterwards.
												canvas.clipRect(1, 1, paperWidth-1, paperHeight-1);
												customPaper.setUpAsPaperPattern(7236777519602158568L, canvas, numberOfPages, page, notebook.getCreationDate(page), 0, 0, paperWidth, paperHeight, paperScale, notebookName, notebookCreationDate, keywords, 1, patternColor);
												try {
													Thread.sleep(20);
												} catch (InterruptedException e) {
												}
												// Polls every 20 ms while the script draws, blocking
												// this handler. After more than 100 polls, roughly
												// two seconds, the drawing is aborted and the user
												// is told.
												int counter = 0;
												while (!customPaper.isAborted(7236777519602158568L) && customPaper.isDrawEvent(7236777519602158568L)) {
													try {
														Thread.sleep(20);
													} catch (InterruptedException e) {
													}
													counter++;
													if (counter > 100) {
														customPaper.abortDrawing(7236777519602158568L);
														Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_custom_paper_too_long_toast), Toast.LENGTH_LONG).show();
													}
												}
											}
										}
									}
									// Layers are composed bottom to top, from 1 to numberOfLayers.
									// The text is drawn just before the layer whose number equals
									// textLayer, so it lies beneath that layer.
									for (int p = 1; p <= numberOfLayers; p++) {
										if (textLayer == p) {
											String text = notebook.readTextFromFileNoToast(page);
					    					if (text != null && !text.equals("")) {
					    						List<CompactCharacterStyle> style = notebook.readStyleFromFileNoToast(page);
												// save/restore keeps the text view's drawing from
												// changing the canvas state for later layers. Errors
												// are swallowed so the rest of the page is still
												// shared.
												canvas.save();
												try {
													textView.setText(CompactCharacterStyle.applyCompactCharacterStyles(new SpannableStringBuilder(text), textViewInitialItalic, style, true), TextView.BufferType.SPANNABLE);
													textView.draw(canvas);
												} catch (Exception e) {
												} catch (Error e) {
												}
												canvas.restore();
					    					}
										}
										// The same scratch bitmap is reused for every layer
										// instead of allocating one per layer.
										notebook.readBitmapFromFile(bitmap[1], page, p);
										canvas.drawBitmap(bitmap[1], null, new Rect(0, 0, paperWidth, paperHeight), null);
									}
					    			// A textLayer one above the last layer puts the text on top of
					    			// all layers.
					    			if (textLayer == numberOfLayers+1) {
										String text = notebook.readTextFromFileNoToast(page);
				    					if (text != null && !text.equals("")) {
				    						List<CompactCharacterStyle> style = notebook.readStyleFromFileNoToast(page);
											canvas.save();
											try {
												textView.setText(CompactCharacterStyle.applyCompactCharacterStyles(new SpannableStringBuilder(text), textViewInitialItalic, style, true), TextView.BufferType.SPANNABLE);
												textView.draw(canvas);
											} catch (Exception e) {
											} catch (Error e) {
											}
											canvas.restore();
				    					}
					    			}
									// The scratch buffer is released here. The composed page is
									// handed to pageBitmap only, and the background task recycles
									// it after writing.
									if (!bitmap[1].isRecycled())
										bitmap[1].recycle();
									bitmap[1] = null;
									final Bitmap pageBitmap = bitmap[0];
									bitmap[0] = null;
					    			// If another task's dialog is showing, the page is not written
					    			// or shared.
					    			if (progressDialog == null) {
				    	            	try {
				    						progressDialog = new ProgressDialog(NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
				    	    				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				    	    		        progressDialog.setCancelable(false);
				    	    		        progressDialog.setTitle(getString(R.string.general_save_page_to_be_shared));
				    	    		        progressDialog.setMessage(getString(R.string.general_writing_image_progress_message));
				    	    		        progressDialog.show();
						    			    // write page to file
					    				    class SharePage extends AsyncTask<Integer, Void, Boolean> {
					    						protected Boolean doInBackground(Integer... parameter) {
					    						boolean success = false;
					    						try {
						    						FileOutputStream fileOutputStream = new FileOutputStream(fileSharePage);
					        						success = pageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
					        			            fileOutputStream.flush();
					        			            fileOutputStream.close();
									            	if (!pageBitmap.isRecycled())
									            		pageBitmap.recycle();
					    						} catch (IOException e) {
					    						} catch (Exception e) {
					    						} catch (Error e) {
					    						}
					    						return success;
					    					}

						    				// postprocessing
						    			    protected void onPostExecute(Boolean result) {
						    					// Clearing progressDialog re-enables delete, share
						    					// and drop.
						    					if (progressDialog != null)
						    						try {progressDialog.dismiss();} catch (Exception e) {} catch (Error e) {}
						    					progressDialog = null;
						    					if (result) {
						    						// share the file
						    		    			Intent shareIntent = new Intent(Intent.ACTION_SEND);
						    		    			shareIntent.setType("image/png");
						    		    			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileSharePage));
						    		    			// The chooser is only offered if some activity can
						    		    			// take an image/png stream. Otherwise the user gets
						    		    			// a dialog instead.
						    		    			if (getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
						    		    				// start share intent
						    		    				try {
						    		    					startActivity(Intent.createChooser(shareIntent, String.format(Locale.ENGLISH, getString(R.string.general_share_page_title), page)));
						    		    				} catch (ActivityNotFoundException e) {
						    		    	    			Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_share_page_abort_toast), Toast.LENGTH_SHORT).show();
						    		    				} catch (Exception e) {
						    		    	    			Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_share_page_abort_toast), Toast.LENGTH_SHORT).show();
						    		    				} catch (Error e) {
						    		    	    			Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_share_page_abort_toast), Toast.LENGTH_SHORT).show();
						    		    				}
						    		    			} else {
						    		    	    		// tell the user that no app can take the shared page
						    		    	    		AlertDialog.Builder alertDialogBuilder;
						    		    	    		if (useDarkTheme)
						    		    		    		alertDialogBuilder = new AlertDialog.Builder(NotebookOverviewActivity.this, AlertDialog.THEME_HOLO_DARK);
						    		    		    	else
						    		    		    		alertDialogBuilder = new AlertDialog.Builder(NotebookOverviewActivity.this, AlertDialog.THEME_HOLO_LIGHT);
						    		    	    	    alertDialogBuilder
						    		    	    		    .setMessage(getString(R.string.general_share_page_noapp_message))
						    		    	    	        .setCancelable(false)
						    		    	    	        .setPositiveButton(getString(R.string.general_OK), new DialogInterface.OnClickListener() {
						    		    	    	            public void onClick(DialogInterface dialog, int id) {
						    		    	    	            	alertDialogShown = null;
						    		    	    	            }
						    		    	    	        });
						    		    	    		// create alert dialog
						    		    	    		AlertDialog alertDialog = alertDialogBuilder.create();
						    		    	    		alertDialog.setTitle(getString(R.string.general_share_page_noapp_title));
						    		    	    		alertDialog.setIcon(useDarkTheme ? R.drawable.ic_dialog_attention_dark : R.drawable.ic_dialog_attention);
						    		    	    		// show it
						    		    	    		alertDialogShown = alertDialog;
						    		    	    		try {
						    		    	    			alertDialog.show();
						    		    	    		} catch (Exception e) {
						    		    	    		} catch (Error e) {
						    		    	    		}
						    		    			}
						    					} else {
						    				    	int duration = Toast.LENGTH_LONG;
						    				    	// The failure toast names the full path of the file
						    				    	// that could not be written.
						    				    	Toast toast = Toast.makeText(NotebookOverviewActivity.this, String.format(Locale.ENGLISH, getString(R.string.general_cannot_write_file_toast), fileSharePage.getAbsolutePath()), duration);
						    				    	toast.show();
						    					}
						    				}    				
					    				}
					    			    new SharePage().execute();
				    	            } catch (Exception e) {
				    	            } catch (Error e) {
				    	            }
					    		}
							}
						}
			    	}
			    	}
				} else {
					// open the page in the notebook
					View[] tempViewArray = new View[0];
					// The grid gets an empty adapter before the overview is cleared and the
					// activity is left.
					gridView.setAdapter(new ViewAdapter(NotebookOverviewActivity.this, tempViewArray));
			    	if (notebook != null) {
			    		// return to notebook
						getSharedPreferences("LectureNotes", 0).edit().putString("NotebookContent:path", notebook.getPath()).commit();
						getSharedPreferences("LectureNotes", 0).edit().putString("NotebookContent:name", notebook.getBaseName()).commit();
			    		notebook.setPageInFocus(page);
						notebook.setOffset(0, 0);
						notebook.writeXMLFile();
						// The stored offset depends on how pages are laid out. WidthZoom stacks
						// pages vertically, so only Y moves: page 3 at height 2000 gives offsetY
						// 6000. HeightZoom moves only X, and other fits move both.
						switch (notebook.getPaperFit()) {
							case WidthZoom:
						    	getSharedPreferences("LectureNotes", 0).edit().putFloat("NotebookContent:offsetX", (float)0.0f).commit();
						    	getSharedPreferences("LectureNotes", 0).edit().putFloat("NotebookContent:offsetY", (float)page * notebook.getPaperHeight()).commit();
								break;
							case HeightZoom:
						    	getSharedPreferences("LectureNotes", 0).edit().putFloat("NotebookContent:offsetX", (float)page * notebook.getPaperWidth()).commit();
						    	getSharedPreferences("LectureNotes", 0).edit().putFloat("NotebookContent:offsetY", (float)0.0f).commit();
								break;
							default:
								getSharedPreferences("LectureNotes", 0).edit().putFloat("NotebookContent:offsetX", (float)page * notebook.getPaperWidth()).commit();
						    	getSharedPreferences("LectureNotes", 0).edit().putFloat("NotebookContent:offsetY", (float)page * notebook.getPaperHeight()).commit();
								break;
						}
						clearNotebookOverview();
						// Written before NotebooksBoardActivity is started. CLEAR_TOP finishes the
						// activities above an existing instance of it in the task.
						getSharedPreferences("LectureNotes", 0).edit().putBoolean("NotebookContent:tunnel", true).commit();
						writePausedTimeStamp = false;
						Intent mainIntent = new Intent(NotebookOverviewActivity.this, NotebooksBoardActivity.class);
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    	try {
							startActivity(mainIntent);
				    	} catch (Exception e) {
			    			Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show();
				    	} catch (Error e) {
			    			Toast.makeText(NotebookOverviewActivity.this, getString(R.string.general_cannot_start_activity_toast), Toast.LENGTH_LONG).show();
				    	}
			    	}
				}
			}
		});

	    // set an onItemLongClickListener
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			    // Converts the grid position to a 1-based page number.
			    position++; // page number, starting with 1
			    // Only in the combined tag/trash/share/move mode does long-pressing a tagged page
			    // drag every tagged page. dragTaggedPages is filled in ascending page order, which
			    // the move simulation relies on.
			    if (tagTrashShareMoveMode) {
				    NotebookOverviewView notebookOverviewView = (NotebookOverviewView)v;
				    if (notebookOverviewView.isTagged()) {
				    	// get number of tagged pages
				    	int numberOfPages = (notebook != null) ? notebook.getNumberOfPages() : -1, numberOfTaggedPages = 0, i = 0;
				    	for (int page=1; page<=numberOfPages; page++) {
				    		NotebookOverviewView notebookOverviewView1 = notebookOverview.get(page-1);
				    		if (notebookOverviewView1.isTagged())
				    			numberOfTaggedPages++;
				    	}
				    	dragTaggedPages = new int[numberOfTaggedPages];
				    	for (int page=1; page<=notebookOverview.size(); page++) {
				    		NotebookOverviewView notebookOverviewView1 = notebookOverview.get(page-1);
				    		if (notebookOverviewView1.isTagged())
				    			dragTaggedPages[i++] = page;
				    	}
				    } else
				    	dragTaggedPages = null;
				} else
					dragTaggedPages = null;
			    // The label and text carry the dragged page number, or -1 for a multi-page drag.
			    // The drag handlers parse it back. -1 never equals a gap neighbour, so multi-page
			    // drags always highlight.
			    ClipData data = ClipData.newPlainText((dragTaggedPages != null) ? Integer.toString(-1) : Integer.toString(position), (dragTaggedPages != null) ? Integer.toString(-1) : Integer.toString(position));
				v.startDrag(data, (dragTaggedPages != null) ? new DragShadowBuilderMultiple(v) : new View.DragShadowBuilder(v), v,  0);
	            return true;
			}
	    });
		
	    // set a drag listener
		gridView.setOnDragListener(new View.OnDragListener() {
			// Set by the helper below and read right after it returns true. They are 1-based page
			// numbers on either side of the gap under the pointer.
			int smallestPageLeft, largestPageRight;
			
			// find out which page number to insert the page dragged to
			private boolean setLargestPageRightAndSmallestPageLeft(float x, float y) {
				if (notebook == null)
					return false;
				int numberOfPages = notebook.getNumberOfPages();
				int largestPNRight = -1, smallestPNLeft = numberOfPages;
				boolean inside = false;
				int firstVisiblePosition = Math.max(gridView.getFirstVisiblePosition(), 0);
				int lastVisiblePosition = Math.min(gridView.getLastVisiblePosition(), notebookOverview.size()-1);
				for (int position=firstVisiblePosition; position <= lastVisiblePosition; position++) {
					// check whether the position lies right of, left of or on this page
					NotebookOverviewView notebookOverviewView = notebookOverview.get(position);
					if (y < notebookOverviewView.getTop() || y > notebookOverviewView.getBottom())
						continue;
					float left = notebookOverviewView.getLeft(), right = notebookOverviewView.getRight();
					if (x > right) {
						if (position > largestPNRight)
							largestPNRight = position;
					} else if (x < left) {
						if (position < smallestPNLeft)
							smallestPNLeft = position;
					} else if (x >= left && x <= right) { // this is always true
						inside = true;
					}
				}
				// only a position between pages counts
				if (inside || (largestPNRight == -1 && smallestPNLeft == numberOfPages))
					return false;
				// At the start or end of a row only one neighbour is found. The other is taken as
				// the adjacent position.
				if (largestPNRight == -1)
					largestPNRight = smallestPNLeft-1;
				else if (smallestPNLeft == numberOfPages)
					smallestPNLeft = largestPNRight+1;
				// Replays the move on an identity order. Tagged pages before the gap are shifted
				// up to it, and those after are shifted down to it. If the order is unchanged, the
				// drop would do nothing and is refused. Example: tagged pages 3 and 4 with the gap
				// between 4 and 5.
				if (dragTaggedPages != null && dragTaggedPages.length > 0) {
					// try to simulate the result of the move
					int[] order = new int[numberOfPages];
					for (int i=0; i<order.length; i++)
						order[i] = i;
					// move dragTaggedPages[i] to end
					for (int i=0, offset =0; i<dragTaggedPages.length && dragTaggedPages[i]-1 <= largestPNRight; i++, offset++) {
						if (dragTaggedPages[i]-1-offset == largestPNRight)
							continue;
						int orderTemp = order[dragTaggedPages[i]-1-offset];
						for (int n=dragTaggedPages[i]-1-offset+1; n<=largestPNRight; n++)
							order[n-1] = order[n];
						order[largestPNRight] = orderTemp;
					}
					// move dragTaggedPages[dragTaggedPages.length-1-i] to beginning
					for (int i=dragTaggedPages.length-1, offset =0; i>=0 && dragTaggedPages[i]-1 >= largestPNRight+1; i--, offset++) {
						if (dragTaggedPages[i]-1+offset == largestPNRight+1)
							continue;
						int orderTemp = order[dragTaggedPages[i]-1+offset];
						for (int n=dragTaggedPages[i]-1+offset-1; n>=largestPNRight+1; n--)
							order[n+1] = order[n];
						order[largestPNRight+1] = orderTemp;
					}
					// check if moving is no-op
					boolean nop = true;
					for (int n=0; nop && n<numberOfPages; n++)
						nop &= order[n] == n;
					if (nop)
						return false;
				}
				// Converts to 1-based page numbers.
				largestPageRight = largestPNRight + 1;
				smallestPageLeft = smallestPNLeft + 1;
				return true;
			}
			
			@Override
			public boolean onDrag(View v, DragEvent event) {
		        switch (event.getAction()) {
		            case DragEvent.ACTION_DRAG_STARTED:
		                break;
		            case DragEvent.ACTION_DRAG_LOCATION: {
		                boolean invalidate = false;
		                for (int position=0; position<notebookOverview.size(); position++) {
		                	NotebookOverviewView notebookOverviewView = notebookOverview.get(position);
			                if (notebookOverviewView.getHighlighted()) {
			                	notebookOverviewView.clearHighlighted();
			                	invalidate = true;
			                }
		                }
						ClipDescription clipDescription = event.getClipDescription();
						CharSequence label = (clipDescription != null) ? clipDescription.getLabel() : null;
						if (label != null) {
							try {
						        int page = Integer.parseInt(label.toString());
						        if (setLargestPageRightAndSmallestPageLeft(event.getX(), event.getY())) {
						        	// A gap is highlighted only between adjacent pages, and not
						        	// next to a single page being dragged, since dropping there
						        	// changes nothing.
						        	if (largestPageRight == smallestPageLeft - 1 && page != largestPageRight && page != smallestPageLeft) {
							        	if (largestPageRight >= 1 && largestPageRight <= notebookOverview.size()) {
							                NotebookOverviewView notebookOverviewView = notebookOverview.get(largestPageRight-1);
							                if (!notebookOverviewView.getHighlightedRight()) {
							                	notebookOverviewView.setHighlightedRight(true);
							                	invalidate = true;
							                }
							        	}
							        	if (smallestPageLeft >= 1 && smallestPageLeft <= notebookOverview.size()) {
							                NotebookOverviewView notebookOverviewView = notebookOverview.get(smallestPageLeft-1);
							                if (!notebookOverviewView.getHighlightedLeft()) {
							                	notebookOverviewView.setHighlightedLeft(true);
							                	invalidate = true;
							                }
							        	}
						        	}
						        }
							} catch (NumberFormatException e) {
							} catch (Exception e) {
							} catch (Error e) {
							}
						}
						// scroll if moving to edge area
						int scrollPixel = Math.min(v.getBottom() - v.getTop(), v.getRight() - v.getLeft())/10;
						// The edge band is a tenth of the smaller view dimension. A 1000x1600 view
						// gives 100 pixels, and each step scrolls that far over 250 ms.
						if (event.getY() < v.getTop()+scrollPixel)
							gridView.smoothScrollBy(-scrollPixel, 250);
						else if (event.getY() > v.getBottom()-scrollPixel)
							gridView.smoothScrollBy(scrollPixel, 250);
	                	if (invalidate)
	                		gridView.invalidate();
		                break;
		            }
		            case DragEvent.ACTION_DRAG_ENTERED:
		            case DragEvent.ACTION_DRAG_EXITED: {
		                boolean invalidate = false;
		                for (int position=0; position<notebookOverview.size(); position++) {
		                	NotebookOverviewView notebookOverviewView = notebookOverview.get(position);
			                if (notebookOverviewView.getHighlighted()) {
			                	notebookOverviewView.clearHighlighted();
			                	invalidate = true;
			                }
		                }
	                	if (invalidate)
	                		gridView.invalidate();
	                	break;
		            }
		            case DragEvent.ACTION_DROP: {
                		// Every drag action first clears old gap highlights, so at most one gap is
                		// marked.
                		boolean invalidate = false;
		                for (int position=0; position<notebookOverview.size(); position++) {
		                	NotebookOverviewView notebookOverviewView = notebookOverview.get(position);
			                if (notebookOverviewView.getHighlighted()) {
			                	notebookOverviewView.clearHighlighted();
			                	invalidate = true;
			                }
		                }
	                	if (invalidate)
	                		gridView.invalidate();
				        if (setLargestPageRightAndSmallestPageLeft(event.getX(), event.getY())) {
				        	if (largestPageRight == smallestPageLeft - 1) {
		    	    			// A drop is ignored while another background task shows its
		    	    			// dialog.
		    	    			if (progressDialog != null) {
		    	    				// cannot drop page during asynchronous task
		    	    			} else if (dragTaggedPages != null && dragTaggedPages.length > 0) {
		    	    				// move pages
		    	    				try {
		    	    					progressDialog = new ProgressDialog(NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
		    	    					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    	    		            progressDialog.setCancelable(false);
		    	    		            progressDialog.setTitle(getString(R.string.notebookoverview_move_page_progress_title));
			    	    		        progressDialog.setMessage(getString(R.string.general_renaming_progress_message));
		    	    		            progressDialog.show();
		    	    		            // The tagged set is rebuilt from the current tags as
		    	    		            // page-number strings. The pages are moved to follow page
		    	    		            // largestPageRight.
		    	    		            taggedPageSet.clear();
		    	    					for (int page = 1; page <= notebook.getNumberOfPages(); page++) {
		    	    			    		NotebookOverviewView notebookOverviewView = notebookOverview.get(page-1);
		    	    			    		if (notebookOverviewView.isTagged())
		    	    			    			taggedPageSet.add(Integer.toString(page));
		    	    					}
		    	    		            new MovePageSet().execute(largestPageRight);
		    	    				} catch (Exception e) {
		    	    				} catch (Error e) {
		    	    				}
		    	    			} else {
						            // move one page
		    	    				ClipData data = event.getClipData();
						            if (data != null) {
							            ClipData.Item item = data.getItemAt(0);
								        if (item != null) {
								        	CharSequence text = item.getText();
								        	if (text != null) {
										        try {
										        	final int positionFrom = Integer.parseInt(text.toString()); // note that this is already +1
											        if (positionFrom == largestPageRight || positionFrom == smallestPageLeft) {
											        	// dropping the page next to itself changes nothing
											        } else {
											        	// Moving forward targets the page before the gap,
											        	// and moving back targets the page after it.
											        	// Example: dropping page 2 between 5 and 6 gives 5,
											        	// while dropping page 8 there gives 6.
											        	final int positionTo = (positionFrom < largestPageRight) ? largestPageRight : smallestPageLeft;
											        	if (progressDialog != null) {
						    	    	    				// cannot drop page during asynchronous task
											        	} else {
									    					try {
									    						progressDialog = new ProgressDialog(NotebookOverviewActivity.this, useDarkTheme ? AlertDialog.THEME_HOLO_DARK : AlertDialog.THEME_HOLO_LIGHT);
									    						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									    				        progressDialog.setCancelable(false);
									    				        progressDialog.setTitle(getString(R.string.notebookoverview_move_page_progress_title));
										    	    		    progressDialog.setMessage(getString(R.string.general_renaming_progress_message));
									    				        progressDialog.show();
					    	    				        		new MovePage().execute(positionFrom, positionTo);
						    	    					} catch (Exception e) {
						    	    					} catch (Error e) {
						    	    					}
											        	}
											        }
										        } catch (NumberFormatException e) {
										        } catch (Exception e) {
										        } catch (Error e) {
										        }
										    }
								        }
							        }
						    	}
		                    }
				        }
	                    break;
		            }
		            case DragEvent.ACTION_DRAG_ENDED:
            			boolean invalidate = false;
		                for (int position=0; position<notebookOverview.size(); position++) {
		                	NotebookOverviewView notebookOverviewView = notebookOverview.get(position);
			                if (notebookOverviewView.getHighlighted()) {
			                	notebookOverviewView.clearHighlighted();
			                	invalidate = true;
			                }
		                }
	                	if (invalidate)
	                		gridView.invalidate();
		            // ACTION_DRAG_ENDED falls through to here, which only breaks.
		            default:
		            	break;
		        }
		        // Returning true, including for ACTION_DRAG_STARTED, keeps the grid receiving the
		        // remaining drag events.
		        return true;
			}
	    });
	}
	
}
