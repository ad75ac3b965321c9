/*
 * Builds the item views for a list or grid of PDF page thumbnails, each normally an inflated row
 * holding a PDFThumbnailView and two progress bars. The adapter owns one RenderPDF and one
 * BitmapCache that every view it configures shares. Each view gets the renderer plus any cached
 * bitmap for its page, and reports new bitmaps back through a listener that stores them in the
 * cache keyed by page number. Each configured view is recorded in a set so destroy() can detach
 * listeners and destroy the views before releasing the renderer and cache.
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

public class PDFThumbnailAdapter extends ArrayAdapter<PDFThumbnail>
{
    private static final String TAG = "LectureNotes";
    private static final boolean log = false;
    
    /**
     * Every thumbnail view this adapter has configured, kept so destroy() can reach them. Recycled
     * rows add the same view again, but the set keeps one entry per view, and nothing is removed
     * before destroy().
     */
    private final HashSet<PDFThumbnailView> PDFThumbnailViewSet = new HashSet<>();
    
    /**
     * Layout resource inflated into each new row. It must contain both progress bar ids and the
     * thumbnail view id looked up in getView.
     */
    private final int resource;
    /**
     * Edge length of the square thumbnail view, also handed to the renderer.
     */
    private final int size;
    private final int paperColor;
    /**
     * Chooses which of the layout's two progress bars is shown. The other one is hidden.
     */
    private final boolean smallProgressBar;
    /**
     * Not final because setInverseColors can change it after construction.
     */
    private boolean inverseColors;
    
    /**
     * Created in the constructor and set to null by destroy().
     */
    private RenderPDF renderPDF = null;
    /**
     * getView checks this for null, so views built after destroy() skip the cache.
     */
    private BitmapCache bitmapCache = null;
    
    /**
     * size goes to both the renderer and every view. maxDocuments becomes the cache capacity.
     */
    public PDFThumbnailAdapter(Context context, int resource, String pdfPath, List<PDFThumbnail> objects, int size, boolean smallProgressBar, int paperColor, boolean inverseColors, boolean useRenderThread, int maxDocuments)
    {
        super(context, resource, objects);
        this.resource = resource;
        this.size = size;
        this.smallProgressBar = smallProgressBar;
        this.paperColor = paperColor;
        this.inverseColors = inverseColors;
        
        renderPDF = new RenderPDF(context, pdfPath, size, useRenderThread);
        bitmapCache = new BitmapCache(maxDocuments, false);
    }
    
    /**
     * notifyDataSetChanged makes the list call getView again, which is where the new flag reaches
     * each visible view.
     */
    public void setInverseColors(boolean inverseColors)
    {
        this.inverseColors = inverseColors;
        notifyDataSetChanged();
    }
    
    /**
     * Listeners are detached before each view is destroyed, so no callback reaches the cache or a
     * progress bar during teardown. The renderer and cache are released only after all views.
     */
    public void destroy()
    {
        // Try to set listeners to null.
        for (Iterator<PDFThumbnailView> iterator = PDFThumbnailViewSet.iterator(); iterator.hasNext(); )
        {
            PDFThumbnailView pdfThumbnailView = iterator.next();
            pdfThumbnailView.setOnPDFThumbnailChangedListener(null);
            pdfThumbnailView.setOnStatusChangedListener(null);
            pdfThumbnailView.destroy();
        }
        PDFThumbnailViewSet.clear();
        
        renderPDF.destroy();
        renderPDF = null;
        
        bitmapCache.destroy();
        bitmapCache = null;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final Context context = getContext();
        PDFThumbnail pdfThumbnail;
        try
        {
            // If getItem throws, for example on a position out of range, a bare unconfigured view
            // is returned and not recorded in the set.
            pdfThumbnail = getItem(position);
        }
        catch (Exception | Error e)
        {
            return new PDFThumbnailView(context);
        }
        LinearLayout result = null;
        // A recycled row is reused only if it is a LinearLayout. Otherwise a new row is built
        // below.
        if (convertView instanceof LinearLayout)
        {
            try
            {
                result = (LinearLayout) convertView;
            }
            catch (Exception e)
            {
                // Fallback view with no row, progress bar or listeners, so bitmaps it renders
                // never reach the cache.
                PDFThumbnailView pdfThumbnailView = new PDFThumbnailView(context);
                PDFThumbnailViewSet.add(pdfThumbnailView);
                pdfThumbnailView.setSize(size);
                pdfThumbnailView.setPaperColor(paperColor);
                pdfThumbnailView.setInvertColors(inverseColors);
                int page = pdfThumbnail.getPage();
                if (bitmapCache != null)
                {
                    Bitmap bitmap = bitmapCache.get(Integer.toString(page));
                    if (bitmap != null)
                        pdfThumbnailView.setPDFThumbnail(pdfThumbnail, renderPDF, bitmap);
                    else
                        pdfThumbnailView.setPDFThumbnail(pdfThumbnail, renderPDF, null);
                }
                else
                {
                    pdfThumbnailView.setPDFThumbnail(pdfThumbnail, renderPDF, null);
                }
                return pdfThumbnailView;
            }
            catch (Error e)
            {
                PDFThumbnailView pdfThumbnailView = new PDFThumbnailView(context);
                PDFThumbnailViewSet.add(pdfThumbnailView);
                pdfThumbnailView.setSize(size);
                pdfThumbnailView.setPaperColor(paperColor);
                pdfThumbnailView.setInvertColors(inverseColors);
                int page = pdfThumbnail.getPage();
                if (bitmapCache != null)
                {
                    Bitmap bitmap = bitmapCache.get(Integer.toString(page));
                    if (bitmap != null)
                        pdfThumbnailView.setPDFThumbnail(pdfThumbnail, renderPDF, bitmap);
                    else
                        pdfThumbnailView.setPDFThumbnail(pdfThumbnail, renderPDF, null);
                }
                else
                {
                    pdfThumbnailView.setPDFThumbnail(pdfThumbnail, renderPDF, null);
                }
                return pdfThumbnailView;
            }
        }
        // No reusable row: inflate the resource into a new LinearLayout with attachToRoot true, so
        // the layout's views become children of result.
        if (result == null)
        {
            try
            {
                result = new LinearLayout(context);
                LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                //noinspection ConstantConditions
                layoutInflater.inflate(resource, result, true);
            }
            catch (InflateException e)
            {
                // A failing Snack is ignored so the fallback view is still returned.
                try
                {
                    Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                }
                catch (Exception | Error e2)
                {
                }
                // Same standalone fallback as for a failed cast: configured directly, with no
                // listeners attached.
                PDFThumbnailView pdfThumbnailView = new PDFThumbnailView(context);
                PDFThumbnailViewSet.add(pdfThumbnailView);
                pdfThumbnailView.setSize(size);
                pdfThumbnailView.setPaperColor(paperColor);
                pdfThumbnailView.setInvertColors(inverseColors);
                int page = pdfThumbnail.getPage();
                if (bitmapCache != null)
                {
                    Bitmap bitmap = bitmapCache.get(Integer.toString(page));
                    if (bitmap != null)
                        pdfThumbnailView.setPDFThumbnail(pdfThumbnail, renderPDF, bitmap);
                    else
                        pdfThumbnailView.setPDFThumbnail(pdfThumbnail, renderPDF, null);
                }
                else
                {
                    pdfThumbnailView.setPDFThumbnail(pdfThumbnail, renderPDF, null);
                }
                return pdfThumbnailView;
            }
            catch (Exception e)
            {
                try
                {
                    Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                }
                catch (Exception | Error e2)
                {
                }
                PDFThumbnailView pdfThumbnailView = new PDFThumbnailView(context);
                PDFThumbnailViewSet.add(pdfThumbnailView);
                pdfThumbnailView.setSize(size);
                pdfThumbnailView.setPaperColor(paperColor);
                pdfThumbnailView.setInvertColors(inverseColors);
                int page = pdfThumbnail.getPage();
                if (bitmapCache != null)
                {
                    Bitmap bitmap = bitmapCache.get(Integer.toString(page));
                    if (bitmap != null)
                        pdfThumbnailView.setPDFThumbnail(pdfThumbnail, renderPDF, bitmap);
                    else
                        pdfThumbnailView.setPDFThumbnail(pdfThumbnail, renderPDF, null);
                }
                else
                {
                    pdfThumbnailView.setPDFThumbnail(pdfThumbnail, renderPDF, null);
                }
                return pdfThumbnailView;
            }
            catch (Error e)
            {
                try
                {
                    Snack.makeText(context, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                }
                catch (Exception | Error e2)
                {
                }
                PDFThumbnailView pdfThumbnailView = new PDFThumbnailView(context);
                PDFThumbnailViewSet.add(pdfThumbnailView);
                pdfThumbnailView.setSize(size);
                pdfThumbnailView.setPaperColor(paperColor);
                pdfThumbnailView.setInvertColors(inverseColors);
                int page = pdfThumbnail.getPage();
                if (bitmapCache != null)
                {
                    Bitmap bitmap = bitmapCache.get(Integer.toString(page));
                    if (bitmap != null)
                        pdfThumbnailView.setPDFThumbnail(pdfThumbnail, renderPDF, bitmap);
                    else
                        pdfThumbnailView.setPDFThumbnail(pdfThumbnail, renderPDF, null);
                }
                else
                {
                    pdfThumbnailView.setPDFThumbnail(pdfThumbnail, renderPDF, null);
                }
                return pdfThumbnailView;
            }
        }
        
        // AbsListView.LayoutParams is the params type for list items. Wrap content lets the row
        // take the size of the square thumbnail.
        result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
        
        // Both progress bars are looked up on every call, since a recycled row may still show the
        // spinner from its previous page.
        final ProgressBar progressBar = result.findViewById(smallProgressBar ? R.id.pdfthumbnailadapter_progress_small : R.id.pdfthumbnailadapter_progress);
        ProgressBar progressBarOther = result.findViewById(smallProgressBar ? R.id.pdfthumbnailadapter_progress : R.id.pdfthumbnailadapter_progress_small);
        progressBar.setVisibility(View.VISIBLE);
        progressBarOther.setVisibility(View.GONE);
        
        // Recycled rows reach this point too, so the view is reconfigured and its listeners
        // replaced for the new item.
        PDFThumbnailView pdfThumbnailView = result.findViewById(R.id.pdfthumbnailadapter_view);
        PDFThumbnailViewSet.add(pdfThumbnailView);
        
        // Sets the square size and gives the view bounds of 0 to size straight away, rather than
        // leaving them to the next layout pass.
        pdfThumbnailView.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
        pdfThumbnailView.layout(0, 0, size, size);
        pdfThumbnailView.setSize(size);
        pdfThumbnailView.setPaperColor(paperColor);
        pdfThumbnailView.setInvertColors(inverseColors);
        
        pdfThumbnailView.setOnPDFThumbnailChangedListener(new PDFThumbnailView.OnPDFThumbnailChangedListener()
        {
            @Override
            public void onPDFThumbnailChanged(int page, Bitmap bitmap)
            {
                // Keys use the page number as a string, so page 3 is stored as "3", the same key
                // the lookup below uses. Cache failures are swallowed so rendering continues.
                if (bitmapCache != null)
                {
                    try
                    {
                        bitmapCache.add(Integer.toString(page), bitmap);
                    }
                    catch (Exception | Error e)
                    {
                    }
                }
            }
        });
        
        pdfThumbnailView.setOnStatusChangedListener(new PDFThumbnailView.OnStatusChangedListener()
        {
            @Override
            public void onStatusChanged(boolean success)
            {
                // A false status keeps the spinner visible. Only success hides it.
                progressBar.setVisibility(success ? View.GONE : View.VISIBLE);
            }
        });
        
        // A cached bitmap for this page is passed straight to the view. Without one, null is
        // passed and the view works only with renderPDF.
        int page = pdfThumbnail.getPage();
        if (bitmapCache != null)
        {
            Bitmap bitmap = bitmapCache.get(Integer.toString(page));
            if (bitmap != null)
                pdfThumbnailView.setPDFThumbnail(pdfThumbnail, renderPDF, bitmap);
            else
                pdfThumbnailView.setPDFThumbnail(pdfThumbnail, renderPDF, null);
        }
        else
        {
            pdfThumbnailView.setPDFThumbnail(pdfThumbnail, renderPDF, null);
        }
        
        // Returns the whole row, not the thumbnail view inside it.
        return result;
    }
}
