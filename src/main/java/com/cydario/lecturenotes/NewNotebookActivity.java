package com.cydario.lecturenotes;

// Not a screen in this version: it only holds the paper size limits the size help uses, the same as
// the notebook's
public class NewNotebookActivity {
	public static final int widthMax = Notebook.widthMax;
	public static final int heightMax = Notebook.heightMax;
}
