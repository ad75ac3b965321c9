package com.cydario.lecturenotes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter over views that already exist: getView returns the given view itself, so the list or
 * grid shows exactly these view objects.
 */
public class ViewAdapter extends BaseAdapter {
	private final Context context;
	private final View[] views;

	public ViewAdapter(Context context, View[] views) {
		this.context = context;
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.length;
	}

	@Override
	public Object getItem(int position) {
		return views[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return views[position];
	}
}
