/*
 * Builds list or grid item views, each showing one ImageThumbnail's image in an ImageThumbnailView
 * with a progress bar that stays until loading finishes. Bitmaps reported by the views go into a
 * BitmapCache keyed by image string, and later getView calls for the same string set the cached
 * bitmap instead of loading it again. Every thumbnail view handed out is recorded, so that destroy
 * can detach listeners and release the views and the cache. If an item cannot be read or the
 * layout cannot be inflated, getView returns a bare ImageThumbnailView instead of the inflated
 * item.
 */
package com.cydario.lecturenotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ImageThumbnailAdapter extends ArrayAdapter<ImageThumbnail> {
	
	private final static boolean log = false;
	private final static String TAG = "LectureNotes";
	
	/**
	 * Records every thumbnail view returned, including fallbacks; entries are removed only in
	 * destroy, and a recycled view is added again without duplication because this is a set.
	 */
	private final HashSet<ImageThumbnailView> imageThumbnailViewSet = new HashSet<ImageThumbnailView>();
	/**
	 * Layout resource inflated into each new item; it must contain both progress bar ids and the
	 * thumbnail view id that getView looks up.
	 */
	private final int resource;
	/**
	 * Edge length of the square thumbnail, used for its layout params, bounds and setSize.
	 */
	private final int size;
	private final boolean smallProgressBar;
	private final int background;
	
	/**
	 * Set to null by destroy; every use in getView and in the listener checks for null, so calls
	 * after destroy load images without caching.
	 */
	private BitmapCache bitmapCache = null;
	
	public ImageThumbnailAdapter(Context context, int resource, List<ImageThumbnail> objects, int size, boolean smallProgressBar, int background, int bitmapCacheMaxSize) {
		super(context, resource, objects);
		this.resource = resource;
		this.size = size;
		this.smallProgressBar = smallProgressBar;
		this.background = background;
		this.bitmapCache = new BitmapCache(bitmapCacheMaxSize, false);
	}
	
	/**
	 * Clears both listeners before destroying each view so the views can no longer reach this
	 * adapter's progress bars or cache; after this returns, bitmapCache is null.
	 */
	public void destroy() {
		Iterator<ImageThumbnailView> iterator = imageThumbnailViewSet.iterator();
		ImageThumbnailView imageThumbnailView;
		while(iterator.hasNext()) {
			imageThumbnailView = iterator.next();
			imageThumbnailView.setOnImageThumbnailChangedListener(null);
			imageThumbnailView.setOnStatusChangedListener(null);
			imageThumbnailView.destroy();
		}
		imageThumbnailViewSet.clear();
		bitmapCache.destroy();
		bitmapCache = null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Context context = getContext();
		ImageThumbnail imageThumbnail;
		try {
			// An unreadable position yields an unconfigured ImageThumbnailView that is not tracked
			// in the set.
			imageThumbnail = getItem(position);
		} catch(Exception exception) {
			return new ImageThumbnailView(context);
		} catch(Error error) {
			return new ImageThumbnailView(context);
		}
		
		LinearLayout itemView;
		// A recycled item is reused only when it is a LinearLayout; any other convertView gets a
		// freshly inflated item.
		if(convertView instanceof LinearLayout) {
			try {
				itemView = (LinearLayout)convertView;
			} catch(Exception exception) {
				// Fallback view: tracked, sized and coloured, but it has no progress bar and no
				// change listener, so bitmaps it loads are never added to the cache.
				ImageThumbnailView imageThumbnailViewFallback = new ImageThumbnailView(context);
				imageThumbnailViewSet.add(imageThumbnailViewFallback);
				imageThumbnailViewFallback.setSize(size);
				imageThumbnailViewFallback.setBackgroundColor(background);
				String imageString = imageThumbnail.getImage();
				if(bitmapCache != null) {
					Bitmap bitmap = bitmapCache.get(imageString);
					if(bitmap != null) imageThumbnailViewFallback.setImageBitmap(bitmap);
					else imageThumbnailViewFallback.setImage(imageString);
				} else {
					imageThumbnailViewFallback.setImage(imageString);
				}
				return imageThumbnailViewFallback;
			} catch(Error error) {
				ImageThumbnailView imageThumbnailViewFallback = new ImageThumbnailView(context);
				imageThumbnailViewSet.add(imageThumbnailViewFallback);
				imageThumbnailViewFallback.setSize(size);
				imageThumbnailViewFallback.setBackgroundColor(background);
				String imageString = imageThumbnail.getImage();
				if(bitmapCache != null) {
					Bitmap bitmap = bitmapCache.get(imageString);
					if(bitmap != null) imageThumbnailViewFallback.setImageBitmap(bitmap);
					else imageThumbnailViewFallback.setImage(imageString);
				} else {
					imageThumbnailViewFallback.setImage(imageString);
				}
				return imageThumbnailViewFallback;
			}
		} else {
			try {
				// Inflating with attachToRoot true places the layout's content inside this new
				// LinearLayout wrapper.
				itemView = new LinearLayout(context);
				LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				layoutInflater.inflate(resource, itemView, true);
			} catch(InflateException exception) {
				try {
					// Failures of the notice itself are swallowed so the fallback view is still
					// returned.
					Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
				} catch(Exception exceptionSnack) {
				} catch(Error errorSnack) {
				}
				ImageThumbnailView imageThumbnailViewFallback = new ImageThumbnailView(context);
				imageThumbnailViewSet.add(imageThumbnailViewFallback);
				imageThumbnailViewFallback.setSize(size);
				imageThumbnailViewFallback.setBackgroundColor(background);
				String imageString = imageThumbnail.getImage();
				if(bitmapCache != null) {
					Bitmap bitmap = bitmapCache.get(imageString);
					if(bitmap != null) imageThumbnailViewFallback.setImageBitmap(bitmap);
					else imageThumbnailViewFallback.setImage(imageString);
				} else {
					imageThumbnailViewFallback.setImage(imageString);
				}
				return imageThumbnailViewFallback;
			} catch(Exception exception) {
				try {
					Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
				} catch(Exception exceptionSnack) {
				} catch(Error errorSnack) {
				}
				ImageThumbnailView imageThumbnailViewFallback = new ImageThumbnailView(context);
				imageThumbnailViewSet.add(imageThumbnailViewFallback);
				imageThumbnailViewFallback.setSize(size);
				imageThumbnailViewFallback.setBackgroundColor(background);
				String imageString = imageThumbnail.getImage();
				if(bitmapCache != null) {
					Bitmap bitmap = bitmapCache.get(imageString);
					if(bitmap != null) imageThumbnailViewFallback.setImageBitmap(bitmap);
					else imageThumbnailViewFallback.setImage(imageString);
				} else {
					imageThumbnailViewFallback.setImage(imageString);
				}
				return imageThumbnailViewFallback;
			} catch(Error error) {
				try {
					Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
				} catch(Exception exceptionSnack) {
				} catch(Error errorSnack) {
				}
				ImageThumbnailView imageThumbnailViewFallback = new ImageThumbnailView(context);
				imageThumbnailViewSet.add(imageThumbnailViewFallback);
				imageThumbnailViewFallback.setSize(size);
				imageThumbnailViewFallback.setBackgroundColor(background);
				String imageString = imageThumbnail.getImage();
				if(bitmapCache != null) {
					Bitmap bitmap = bitmapCache.get(imageString);
					if(bitmap != null) imageThumbnailViewFallback.setImageBitmap(bitmap);
					else imageThumbnailViewFallback.setImage(imageString);
				} else {
					imageThumbnailViewFallback.setImage(imageString);
				}
				return imageThumbnailViewFallback;
			}
		}
		
		// Gives the item wrap-content params of the list parent's type.
		itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
		
		// The layout holds two progress bars; the one selected by smallProgressBar is shown and
		// the other is hidden, which also resets any state left on a recycled item.
		final ProgressBar progressBar = (ProgressBar)itemView.findViewById(smallProgressBar ? R.id.imagethumbnailadapter_progress_small : R.id.imagethumbnailadapter_progress);
		ProgressBar progressBarOther = (ProgressBar)itemView.findViewById(smallProgressBar ? R.id.imagethumbnailadapter_progress : R.id.imagethumbnailadapter_progress_small);
		progressBar.setVisibility(View.VISIBLE);
		progressBarOther.setVisibility(View.GONE);
		
		final ImageThumbnailView imageThumbnailView = (ImageThumbnailView)itemView.findViewById(R.id.imagethumbnailadapter_view);
		imageThumbnailViewSet.add(imageThumbnailView);
		// Sets the thumbnail's square size and assigns its bounds at once instead of waiting for
		// the parent's layout pass.
		imageThumbnailView.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
		imageThumbnailView.layout(0, 0, size, size);
		imageThumbnailView.setSize(size);
		imageThumbnailView.setBackgroundColor(background);
		
		// Stores each bitmap the view reports under its image string; cache errors are swallowed
		// so a failed insert does not disturb the list.
		imageThumbnailView.setOnImageThumbnailChangedListener(new ImageThumbnailView.OnImageThumbnailChangedListener() {
			@Override
			public void onImageThumbnailChanged(String imageString, Bitmap bitmap, int bitmapCount) {
				if(bitmapCache != null) try {
					bitmapCache.add(imageString, bitmap, bitmapCount);
				} catch(Exception exception) {
				} catch(Error error) {
				}
			}
		});
		imageThumbnailView.setOnStatusChangedListener(new ImageThumbnailView.OnStatusChangedListener() {
			@Override
			public void onStatusChanged(boolean loaded) {
				// Hides the progress bar once the view reports loaded, and shows it again
				// otherwise.
				progressBar.setVisibility(loaded ? View.GONE : View.VISIBLE);
			}
		});
		
		String imageString = imageThumbnail.getImage();
		// On a cache hit the bitmap is set directly and loading is skipped; on a miss or after
		// destroy the view loads the image from the string itself.
		if(bitmapCache != null) {
			Bitmap bitmap = bitmapCache.get(imageString);
			if(bitmap != null) imageThumbnailView.setImageBitmap(bitmap);
			else imageThumbnailView.setImage(imageString);
		} else {
			imageThumbnailView.setImage(imageString);
		}
		
		return itemView;
		
	}
	
}
