package com.cydario.lecturenotes;

// The largest paper width and height a new notebook may have, as the paper size help checks them;
// the same limits as the notebook's
public class NewNotebookActivity {
	public static final int widthMax = Notebook.widthMax;
	public static final int heightMax = Notebook.heightMax;
}
