/*
 * Immutable pair of an image string and a boolean flag, used as the list item type of
 * ImageThumbnailAdapter; both values are only set in the constructor.
 */
package com.cydario.lecturenotes;

public class ImageThumbnail {
	
	@SuppressWarnings("unused")
	private final static boolean log = false;
	@SuppressWarnings("unused")
	private final static String TAG = "LectureNotes";
	
	private final String imageUriString;
	private final boolean flag;
	
	public ImageThumbnail(String imageUriString, boolean flag) {
		this.imageUriString = imageUriString;
		this.flag = flag;
	}
	
	public String getImage() {
		return imageUriString;
	}
	
	public boolean getFlag() {
		return flag;
	}
	
}
