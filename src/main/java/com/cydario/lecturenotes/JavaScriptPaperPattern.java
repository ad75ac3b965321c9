package com.cydario.lecturenotes;

import android.graphics.Picture;

/**
 * A custom paper pattern: its JavaScript code with name, description, width/height ratio,
 * read-only flag and id, plus the picture its preview recorded and whether that is valid.
 */
public class JavaScriptPaperPattern {
	private final String name;
	private final String description;
	private final float widthHeightRatio;
	private final boolean readonly;
	private final String id;
	private final String code;
	private Picture picture = null;
	private boolean pictureIsValid = false;

	public JavaScriptPaperPattern(String name, String description, float widthHeightRatio, boolean readonly, String id,
			String code) {
		this.name = name;
		this.description = description;
		this.widthHeightRatio = widthHeightRatio;
		this.readonly = readonly;
		this.id = id;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public float getWidthHeightRatio() {
		return widthHeightRatio;
	}

	public String getCode() {
		return code;
	}

	public Picture getPicture() {
		return picture;
	}

	public void setPicture(Picture picture) {
		this.picture = picture;
	}

	public boolean isPictureValid() {
		return pictureIsValid;
	}

	public void setPictureIsValid(boolean valid) {
		pictureIsValid = valid;
	}
}
