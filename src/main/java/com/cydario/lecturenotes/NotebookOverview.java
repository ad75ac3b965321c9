package com.cydario.lecturenotes;

import android.view.View;

import java.util.ArrayList;

/**
 * The views of a notebook overview, one per page: index page - 1 holds the view of that page.
 */
public class NotebookOverview extends ArrayList<NotebookOverviewView> {
	private static final long serialVersionUID = 1L;

	// The views in page order, for the grid's ViewAdapter
	public View[] getViewArray() {
		return toArray(new View[size()]);
	}
}
