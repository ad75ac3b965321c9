package com.cydario.lecturenotes;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Lets the user change the quick notebook settings. Choices are kept in the "LectureNotes"
 * preferences under "ChangeQuickNotebook:" keys.
 */
public class ChangeQuickNotebookActivity extends Activity {

	private boolean useDarkTheme = false;

	private int height = 1811;
	private Notebook.PaperPattern pattern = Notebook.defaultPattern;
	private String imageBitmapUriString = "";
	private Bitmap imageBitmap = null;

	private boolean changes = false;
	private boolean changesPrime = false;

	private Notebook.CoverStyle coverStyle = Notebook.CoverStyle.Default;

	private String coverImageBitmapUriString = "";
	private Bitmap coverImageBitmap = null;

	private NotebookCoverView coverView = null;

	private PaperView paperView = null;

	private TextView nameView = null;

	/**
	 * Holds the app popup that is currently open, or null. It is cleared on dismiss and whenever
	 * an item is clicked.
	 */
	private PopupMenu popupMenuShown = null;

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {

		// Request code 0 is the paper pattern image and 1 is the cover image. Any other code is
		// ignored.
		switch (requestCode) {
			// paper pattern image
			case 0: {
				if (resultCode == Activity.RESULT_OK) {
					Uri thumbnailUri = null;
					if (data != null) {
						thumbnailUri = ContentTools.replaceProblematicUri(data.getData());
					}
					if (thumbnailUri != null) {
						String imageUriString = thumbnailUri.toString();
						// The picked image is copied to a local file and then read back through
						// that file's URI. If no file comes back, the picked URI is decoded
						// directly and is the one stored.
						File imageFile = copyBitmapUriToBitmapFile(thumbnailUri, "image.png");
						if (imageFile != null) imageUriString = Uri.fromFile(imageFile).toString();
						imageBitmap = null;
						Uri uri = Uri.parse(imageUriString);
						BitmapFactory.Options options = new BitmapFactory.Options();
						// Decoding at full size (sample size 1) into a mutable ARGB_8888 bitmap
						// can run out of memory on large images. That case is caught below.
						options.inMutable = true;
						options.inSampleSize = 1;
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						try {
							InputStream inputStream = getContentResolver().openInputStream(uri);
							imageBitmap = BitmapFactory.decodeStream(inputStream, null, options);
							inputStream.close();
						} catch (FileNotFoundException ex) {
							Snack.makeText(
								ChangeQuickNotebookActivity.this,
								R.string.general_import_security_problem_toast,
								Snack.Type.Error
							).show();
							imageBitmap = null;
							NotebooksBoardActivity.checkReadExternalStoragePermission(ChangeQuickNotebookActivity.this);
						} catch (SecurityException ex) {
							Snack.makeText(
								ChangeQuickNotebookActivity.this,
								R.string.general_import_security_problem_toast,
								Snack.Type.Error
							).show();
							imageBitmap = null;
						} catch (OutOfMemoryError ex) {
							// Memory may still be short here, so a failure to show the message is
							// ignored rather than allowed to escape.
							try {
								Snack.makeText(
									ChangeQuickNotebookActivity.this,
									R.string.general_import_image_too_large_problem_toast,
									Snack.Type.Error
								).show();
							} catch (Exception ignore) {
							} catch (Error ignore) {}
							imageBitmap = null;
						} catch (Exception | Error ex) {
							Snack.makeText(
								ChangeQuickNotebookActivity.this,
								R.string.general_import_general_error_toast,
								Snack.Type.Error
							).show();
							imageBitmap = null;
						}
						// Any failed decode leaves imageBitmap null. The pattern then falls back
						// to Plain, stored as 0, and the URI string is cleared.
						if (imageBitmap != null) {
							paperView.setImageBitmap(imageBitmap);
							this.imageBitmapUriString = imageUriString;
						} else {
							pattern = Notebook.PaperPattern.Plain;
							this.imageBitmapUriString = "";
							getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
								.edit()
								.putInt("ChangeQuickNotebook:paperPattern", 0)
								.commit();
						}
					} else {
						pattern = Notebook.PaperPattern.Plain;
						this.imageBitmapUriString = "";
						getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
							.edit()
							.putInt("ChangeQuickNotebook:paperPattern", 0)
							.commit();
					}
					// Every RESULT_OK path ends here, so the stored image URI is either the
					// decoded image or "".
					getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
						.edit()
						.putString("ChangeQuickNotebook:paperPatternImage", this.imageBitmapUriString)
						.commit();
					changesPrime = true;
				} else if (resultCode == Activity.RESULT_CANCELED) {
					Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_image_cancel_toast).show();
					pattern = Notebook.PaperPattern.Plain;
					getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
						.edit()
						.putInt("ChangeQuickNotebook:paperPattern", 0)
						.commit();
					changesPrime = true;
				}
				break;
			}
			// cover image
			case 1: {
				if (resultCode == Activity.RESULT_OK) {
					Uri thumbnailUri = null;
					if (data != null) {
						thumbnailUri = ContentTools.replaceProblematicUri(data.getData());
					}
					if (thumbnailUri != null) {
						String imageUriString = thumbnailUri.toString();
						File imageFile = copyBitmapUriToBitmapFile(thumbnailUri, "cover.png");
						if (imageFile != null) imageUriString = Uri.fromFile(imageFile).toString();
						coverImageBitmap = null;
						Uri uri = Uri.parse(imageUriString);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inMutable = true;
						options.inSampleSize = 1;
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						try {
							InputStream inputStream = getContentResolver().openInputStream(uri);
							coverImageBitmap = BitmapFactory.decodeStream(inputStream, null, options);
							inputStream.close();
						} catch (FileNotFoundException ex) {
							Snack.makeText(
								ChangeQuickNotebookActivity.this,
								R.string.general_import_security_problem_toast,
								Snack.Type.Error
							).show();
							coverImageBitmap = null;
							NotebooksBoardActivity.checkReadExternalStoragePermission(ChangeQuickNotebookActivity.this);
						} catch (SecurityException ex) {
							Snack.makeText(
								ChangeQuickNotebookActivity.this,
								R.string.general_import_security_problem_toast,
								Snack.Type.Error
							).show();
							coverImageBitmap = null;
						} catch (OutOfMemoryError ex) {
							try {
								Snack.makeText(
									ChangeQuickNotebookActivity.this,
									R.string.general_import_image_too_large_problem_toast,
									Snack.Type.Error
								).show();
							} catch (Exception ignore) {
							} catch (Error ignore) {}
							coverImageBitmap = null;
						} catch (Exception | Error ex) {
							Snack.makeText(
								ChangeQuickNotebookActivity.this,
								R.string.general_import_general_error_toast,
								Snack.Type.Error
							).show();
							coverImageBitmap = null;
						}
						// The cover image flags follow coverStyle. Only the two "WithoutLabel"
						// styles hide the label, and only the two "Skeuomorphic" styles draw the
						// skeuomorphic look.
						if (coverImageBitmap != null) {
							coverView.setDefaultCoverImageBitmap(coverImageBitmap);
							coverView.displayImageAndDoNotDisplayLabel(
								coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphicWithoutLabel ||
								coverStyle == Notebook.CoverStyle.ImageWithoutLabel
							);
							coverView.displayImageAndDisplaySkeuomorphic(
								coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphic ||
								coverStyle == Notebook.CoverStyle.ImageWithSkeuomorphicWithoutLabel
							);
							coverImageBitmapUriString = imageUriString;
						} else {
							coverStyle = Notebook.CoverStyle.Default;
							coverView.setDefaultCoverImageBitmap(null);
							coverImageBitmapUriString = "";
							getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
								.edit()
								.putInt("ChangeQuickNotebook:coverStyle", 0)
								.commit();
						}
					} else {
						coverStyle = Notebook.CoverStyle.Default;
						coverView.setDefaultCoverImageBitmap(null);
						coverImageBitmapUriString = "";
						getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
							.edit()
							.putInt("ChangeQuickNotebook:coverStyle", 0)
							.commit();
					}
					getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
						.edit()
						.putString("ChangeQuickNotebook:coverImage", coverImageBitmapUriString)
						.commit();
					changesPrime = true;
				} else if (resultCode == Activity.RESULT_CANCELED) {
					Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_import_image_cancel_toast).show();
					coverStyle = Notebook.CoverStyle.Default;
					getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
						.edit()
						.putInt("ChangeQuickNotebook:coverStyle", 0)
						.commit();
					changesPrime = true;
				}
				break;
			}}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Until nameView is set, menu items are left unhandled.
		if (nameView == null) {
			return false;
		}

		switch (item.getItemId()) {
			default: {
				return false;
			}
			case android.R.id.home: {
				if (!LectureNotesPrefs.getDisableAppIcon(this)) {
					if (LectureNotesPrefs.getUseAppPopupMenu(this)) {
						View v = findViewById(android.R.id.home);
						try {
							if (v == null) {
								// When the home view cannot be found, a detached View stands in as
								// the popup anchor, sized from the stored screen offsets. An
								// offset of -1 means unset: with both unset and a 56 px action
								// bar, the bounds are (0, 0, 1, 56).
								int actionBarHeight = getActionBar().getHeight();
								int offsetX = getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
									.getInt("NotebookContent:screenOffsetX", -1);
								int offsetY = getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
									.getInt("NotebookContent:screenOffsetY", -1);
								v = new View(ChangeQuickNotebookActivity.this);
								v.layout(0, 0, offsetX == -1 ? 1 : offsetX + 1, offsetY == -1 ? actionBarHeight : offsetY);
							}
							final PopupMenu popupMenu = new PopupMenu(this, v);
							Menu menu = popupMenu.getMenu();
							popupMenu.getMenuInflater().inflate(R.menu.general_apppopupmenu, menu);
							popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									popupMenuShown = null;
									if (nameView == null) {
										return false;
									}
									switch (item.getItemId()) {
										case R.id.general_apppopup_back: {
											if (changes) {
												discardChangesDialog();
											} else {
												setResult(RESULT_CANCELED);
												finish();
											}
											break;
										}
										case R.id.general_apppopup_notebooksboard: {
											// Clearing the stored folder makes the board open at
											// the top level.
											getSharedPreferences("LectureNotes",
												Context.MODE_PRIVATE)
												.edit()
												.putString("NotebooksBoard:folder",
													"")
												.commit();
											Intent i = new Intent(ChangeQuickNotebookActivity.this,
												NotebooksBoardActivity.class);
											// CLEAR_TOP returns to an existing board instance
											// instead of stacking a new one on top of this
											// activity.
											i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											try {
												startActivity(i);
											} catch (Exception | Error ex) {
												Snack.makeText(ChangeQuickNotebookActivity.this,
													R.string.general_cannot_start_activity_toast,
													Snack.Type.Error).show();
											}
											break;
										}
										case R.id.general_apppopup_folder1:
										case R.id.general_apppopup_folder2: {
											String storedFolder = getSharedPreferences(
												"LectureNotes", Context.MODE_PRIVATE)
												.getString("NotebooksBoard:folder", "");
											// Folder1 moves one level up and folder2 two levels
											// up. From "a/b/c" they give "a/b" and "a". A path
											// without a separator gives "", the top level.
											int ind1 = storedFolder.lastIndexOf(File.separator);
											String lowerFolder;
											if (ind1 == -1) {
												lowerFolder = "";
											} else {
												lowerFolder = storedFolder.substring(0, ind1);
											}
											if (item.getItemId() == R.id.general_apppopup_folder1) {
												getSharedPreferences("LectureNotes",
													Context.MODE_PRIVATE)
													.edit()
													.putString("NotebooksBoard:folder",
														lowerFolder)
													.commit();
											} else {
												int ind2 = lowerFolder.lastIndexOf(File.separator);
												String evenLowerFolder;
												if (ind2 == -1) {
													evenLowerFolder = "";
												} else {
													evenLowerFolder = lowerFolder.substring(0, ind2);
												}
												getSharedPreferences("LectureNotes",
													Context.MODE_PRIVATE)
													.edit()
													.putString("NotebooksBoard:folder",
														evenLowerFolder)
													.commit();
											}
											Intent i = new Intent(ChangeQuickNotebookActivity.this,
												NotebooksBoardActivity.class);
											i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											try {
												startActivity(i);
											} catch (Exception | Error ex) {
												Snack.makeText(ChangeQuickNotebookActivity.this,
													R.string.general_cannot_start_activity_toast,
													Snack.Type.Error).show();
											}
											break;
										}
										// Opens the board at the stored folder without changing
										// it.
										case R.id.general_apppopup_folder: {
											Intent i = new Intent(ChangeQuickNotebookActivity.this,
												NotebooksBoardActivity.class);
											i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											try {
												startActivity(i);
											} catch (Exception | Error ex) {
												Snack.makeText(ChangeQuickNotebookActivity.this,
													R.string.general_cannot_start_activity_toast,
													Snack.Type.Error).show();
											}
											break;
										}}
									return true;
								}
							});
							String storedFolder = getSharedPreferences(
								"LectureNotes", Context.MODE_PRIVATE)
								.getString("NotebooksBoard:folder", "");
							// The three labels show the last, second-last and third-last path
							// segments. For "a/b/c" they read "c", "b" and "a". Levels that do not
							// exist are hidden and disabled, so a stored folder of "" hides all
							// three.
							if (!storedFolder.isEmpty()) {
								int ind1 = storedFolder.lastIndexOf(File.separator);
								String folder1;
								if (ind1 == -1) {
									folder1 = storedFolder;
								} else {
									folder1 = storedFolder.substring(ind1 + 1);
								}
								// Names longer than 34 characters become their first 32 plus an
								// ellipsis, so names of 33 or 34 characters stay whole. The same
								// rule applies to each level below.
								folder1 = folder1.length() > 34 ? folder1.substring(0, 32) + "…" : folder1;
								menu.findItem(R.id.general_apppopup_folder)
									.setTitle(getString(R.string.general_apppopup_folder_label, folder1));
								if (ind1 != -1) {
									folder1 = storedFolder.substring(0, ind1);
									int ind2 = folder1.lastIndexOf(File.separator);
									String folder2;
									if (ind2 == -1) {
										folder2 = folder1;
									} else {
										folder2 = folder1.substring(ind2 + 1);
									}
									folder2 = folder2.length() > 34 ? folder2.substring(0, 32) + "…" : folder2;
									menu.findItem(R.id.general_apppopup_folder1)
										.setTitle(getString(R.string.general_apppopup_folder_label, folder2));
									if (ind2 != -1) {
										folder1 = folder1.substring(0, ind2);
										int ind3 = folder1.lastIndexOf(File.separator);
										String folder3;
										if (ind3 == -1) {
											folder3 = folder1;
										} else {
											folder3 = folder1.substring(ind3 + 1);
										}
										folder3 = folder3.length() > 34 ? folder3.substring(0, 32) + "…" : folder3;
										menu.findItem(R.id.general_apppopup_folder2).setTitle(getString(R.string.general_apppopup_folder_label, folder3));
									} else {
										menu.findItem(R.id.general_apppopup_folder2).setVisible(false).setEnabled(false);
									}
								} else {
									menu.findItem(R.id.general_apppopup_folder1).setVisible(false).setEnabled(false);
									menu.findItem(R.id.general_apppopup_folder2).setVisible(false).setEnabled(false);
								}
							} else {
								menu.findItem(R.id.general_apppopup_folder).setVisible(false).setEnabled(false);
								menu.findItem(R.id.general_apppopup_folder1).setVisible(false).setEnabled(false);
								menu.findItem(R.id.general_apppopup_folder2).setVisible(false).setEnabled(false);
							}
							// PopupMenu.setOnDismissListener needs API 14. On older versions the
							// shown popup is not tracked and earlier popups are not dismissed.
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								// Only one app popup stays open. A previously shown popup is
								// closed before the new one is tracked.
								if (popupMenuShown != null) {
									try {
										popupMenuShown.dismiss();
									} catch (Exception ignored) {
									} catch (Error ignored) {}
									popupMenuShown = null;
								}
								popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
									@Override
									public void onDismiss(PopupMenu popupMenu) {
										popupMenuShown = null;
									}
								});
								popupMenuShown = popupMenu;
							}
							popupMenu.show();
						} catch (Exception | Error ex) {}
					} else {
						Snack.makeText(ChangeQuickNotebookActivity.this,
							R.string.general_no_function_assigned_toast).show();
					}
				}
				// Reports the home item as handled even when the app icon is disabled.
				return true;
			}
			case R.id.general_about: {
				try {
					startActivity(new Intent(ChangeQuickNotebookActivity.this, AboutActivity.class));
				} catch (Exception | Error ex) {
					Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
				}
				return true;
			}
			case R.id.general_general_settings: {
				// Resets the settings search state so the settings screen opens without a previous
				// search.
				getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
					.edit()
					.putString("LectureNotesPrefs:searchString", "")
					.putInt("LectureNotesPrefs:searchSelectionStart", 0)
					.putInt("LectureNotesPrefs:searchSelectionEd", 0)
					.commit();
				try {
					startActivity(new Intent(
						ChangeQuickNotebookActivity.this,
						useDarkTheme ? LectureNotesPrefsDark.class : LectureNotesPrefs.class
					));
				} catch (Exception | Error ex) {
					Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
				}
				return true;
			}
			case R.id.general_help: {
				// Tells the help screen which section to open.
				getSharedPreferences("LectureNotes", Context.MODE_PRIVATE)
					.edit()
					.putString("HelpActivity:location", "notebooks_board")
					.commit();
				try {
					startActivity(new Intent(ChangeQuickNotebookActivity.this, HelpActivity.class));
				} catch (Exception | Error ex) {
					Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
				}
				return true;
			}}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		// Without the menu the activity cannot work, so an inflation failure of any kind finishes
		// it with RESULT_CANCELED.
		try {
			getMenuInflater().inflate(R.menu.general_menu, menu);
		} catch (InflateException ex) {
			try {
				Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_inflate_menu_toast, Snack.Type.Error).show();
			} catch (Exception ignore) {
			} catch (Error ignore) {}
			setResult(RESULT_CANCELED);
			finish();
			return false;
		} catch (Exception ex) {
			try {
				Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_inflate_menu_toast, Snack.Type.Error).show();
			} catch (Exception ignore) {
			} catch (Error ignore) {}
			setResult(RESULT_CANCELED);
			finish();
			return false;
		} catch (Error ex) {
			try {
				Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_inflate_menu_toast, Snack.Type.Error).show();
			} catch (Exception ignore) {
			} catch (Error ignore) {}
			setResult(RESULT_CANCELED);
			finish();
			return false;
		}

		try {
			ActionBar actionBar = getActionBar();
			// Picks the custom action bar layout by API level: 19 and above, 14 to 18, or below
			// 14.
			if (Build.VERSION.SDK_INT >= 19) {
				actionBar.setCustomView(R.layout.changequicknotebookmenu_layout);
			} else if (Build.VERSION.SDK_INT >= 14) {
				actionBar.setCustomView(R.layout.changequicknotebookmenu_icsjblayout);
			} else {
				actionBar.setCustomView(R.layout.changequicknotebookmenu_hclayout);
			}
			actionBar.setDisplayShowCustomEnabled(true);
		} catch (InflateException ex) {
			try {
				Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			} catch (Exception ignore) {
			} catch (Error ignore) {}
			finish();
			return false;
		} catch (Exception ex) {
			try {
				Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			} catch (Exception ignore) {
			} catch (Error ignore) {}
			finish();
			return false;
		} catch (Error ex) {
			try {
				Snack.makeText(ChangeQuickNotebookActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
			} catch (Exception ignore) {
			} catch (Error ignore) {}
			finish();
			return false;
		}

		// Runs only after the custom view has been installed in the action bar.
		setUpMenu();

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed on key down so that the default back handling does not run. The action
		// itself happens on key up.
		if (nameView == null) {
			return false;
		}
		return (keyCode == KeyEvent.KEYCODE_BACK);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (nameView == null) {
			return false;
		}
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		// With pending changes the user is asked before discarding them. Otherwise the activity
		// ends with RESULT_CANCELED.
		if (changes) {
			discardChangesDialog();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
		return true;
	}
}
