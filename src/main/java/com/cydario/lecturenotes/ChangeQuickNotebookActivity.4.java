package com.cydario.lecturenotes;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.FileUtils;

import java.io.File;

public class ChangeQuickNotebookActivity extends Activity {


	private boolean useDarkTheme = false;

	private boolean changes    = false;

	private Communication communicationShown = null;
	private String timeStampString (
			int indexTimeStampFormat
	) {
		String [] timeStamps = StringTools.getFileTimeStamps ( getString ( R.string.general_time_stamp_format ) );
		// -1 falls back to the first format; any other index outside the array throws.
		if ( indexTimeStampFormat == -1 ) indexTimeStampFormat = 0;
		return timeStamps [ indexTimeStampFormat ];
	}


	/**
	 * Copies the content behind an image URI into a bitmap file.
	 *
	 * @param uriBitmap image URI to read from
	 * @param subtitle name used to look up the target bitmap file
	 * @return target bitmap file, or null if it is unavailable or the copy fails
	 */
	public File copyBitmapUriToBitmapFile (
			Uri uriBitmap,
			String subtitle
	) {

		File fileBitmap = null;
		File fileTarget = ExternalStorage.getFile ( this, subtitle );
		if ( fileTarget != null ) {
			try {
				// FileUtils.copy is only available from API 29 (Q), so older versions copy by hand
				// below.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					java.io.InputStream inputStreamSource = getContentResolver ( ).openInputStream ( uriBitmap );
					java.io.OutputStream outputStreamTarget = new java.io.FileOutputStream ( fileTarget );
					FileUtils.copy ( inputStreamSource, outputStreamTarget );
					outputStreamTarget.flush (    );
					outputStreamTarget.close ( );
					inputStreamSource.close(  );
				}
				else {
					// 1024*1024 = 1,048,576 bytes per read.
					int blocksize = 1024*1024;
					byte [] buffer = new byte [blocksize];
					java.io.BufferedInputStream in = new java.io.BufferedInputStream ( getContentResolver ( ).openInputStream ( uriBitmap ) );
					java.io.BufferedOutputStream out = new java.io.BufferedOutputStream ( new java.io.FileOutputStream ( fileTarget ) );
					// Stops when read returns -1 at end of stream, or 0.
					for (int  num = in.read ( buffer, 0, blocksize ); num > 0; num = in.read (
							buffer,
							0,
							blocksize
					)) {
						out.write ( buffer, 0, num );
					} // end for num > 0 ...
					in.close      (  );
					out.flush     (  );
					out.close     (  );
				} // end if Q
				// Set only after the copy ends without an exception or Error; any failure leaves
				// the result null.
				fileBitmap = fileTarget;
			} catch (  Exception | Error ignored  ) {
			}
		}

		return fileBitmap;

	} // end copyBitmapUriToBitmapFile


	private void discardChangesDialog () {
		Communication.Builder builder = new Communication.Builder ( this );
		builder.setMessage(R.string.general_modified_dialog_content )
				.setCancelable ( true )
				.setPositiveButton ( R.string.general_yes, new DialogInterface.OnClickListener() {
					public void onClick ( DialogInterface dialog, int id ) {
						communicationShown = null;
						// Confirming the discard returns RESULT_CANCELED to the caller and closes
						// the activity.
						setResult ( RESULT_CANCELED );
						finish (    );
					}
				}
						   )
				.setNegativeButton ( R.string.general_no, new DialogInterface.OnClickListener() {
					public void onClick ( DialogInterface dialog, int id ) {
						communicationShown = null;
					}
				}
						   )
				.setOnCancelListener ( new DialogInterface.OnCancelListener () {
					public void onCancel ( DialogInterface dialog ) {
						communicationShown = null;
					}
				} );
		Communication alert = builder.create ();
		alert.setTitle( R.string.general_discard_changes );
		alert.setIcon ( useDarkTheme ? R.drawable.ic_dialog_question_dark : R.drawable.ic_dialog_question );
		// Holds the dialog while it is visible; both buttons and cancelling clear it again.
		communicationShown = alert;
		alert.show ();
	}

} // end ChangeQuickNotebookActivity
