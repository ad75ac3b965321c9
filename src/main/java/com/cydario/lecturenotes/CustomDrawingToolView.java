package com.cydario.lecturenotes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

/**
 * Previews a JavaScript drawing tool. The tool's script runs through a JavaScriptCanvas and is
 * recorded into the tool's Picture. The recording is shown centred at aspectRatio over the paper
 * colour, inside a page frame.
 */
public class CustomDrawingToolView extends View
{
	// Debugging
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;
	
	// Key passed to all JavaScriptCanvas calls
	private static final long javaScriptCanvasKey = 7751960215856872367L;
	
   private Context context = null;

   private float paperScale;
   private static final float defaultScale = 0.5f;
   
   private int defaultWidth;
   private float defaultLineWidth = 1.0f;
   private float aspectRatio = 1.0f;
   
   // Paint used to paint the paper
   private final Paint paperColor = new Paint(Paint.ANTI_ALIAS_FLAG);
   // Paint used for the pencil
   private final Paint pencilColor = new Paint(Paint.ANTI_ALIAS_FLAG);
   private final Paint pageFrame = new Paint();
   
   private JavaScriptDrawingTool javaScriptDrawingTool = null;
   private JavaScriptCanvas customDrawingTool = null;
   /**
    * Set when the canvas is created and reset to 0 when it is torn down. It drives the 4 second
    * start-up timeout.
    */
   private long customDrawingToolStartTime = 0;
   
   private boolean displayWarning = false;
   
   public CustomDrawingToolView(Context context)
   {
   	super(context);
   	this.context = context;
      CustomDrawingToolViewSetup(context);
   }
   
   public CustomDrawingToolView(Context context, AttributeSet attribs)
   {
   	super(context, attribs);
   	this.context = context;
      TypedArray typedArray = context.obtainStyledAttributes(attribs, R.styleable.CustomDrawingToolView);
      CustomDrawingToolViewSetup(context);
      typedArray.recycle();
   }
   
   public CustomDrawingToolView(Context context, AttributeSet attribs, int defStyle)
   {
   	super(context, attribs, defStyle);
   	this.context = context;
      TypedArray typedArray = context.obtainStyledAttributes(attribs, R.styleable.CustomDrawingToolView, defStyle, 0);
      CustomDrawingToolViewSetup(context);
      typedArray.recycle();
   }

   private void CustomDrawingToolViewSetup(Context context)
   {
   	// Set up default paints
   	paperColor.setColor(getResources().getColor(R.color.notebook_paper_paper));
   	paperColor.setStyle(Paint.Style.FILL);
   	pencilColor.setColor(getResources().getColor(R.color.black));   	
   	pencilColor.setAlpha(255);
   	pencilColor.setStyle(Paint.Style.STROKE);
   	pencilColor.setStrokeCap(Paint.Cap.ROUND);
      pencilColor.setStrokeWidth(1.0f);
      defaultLineWidth = 1.0f;
      // Set up the page frame
      pageFrame.setColor(getResources().getColor(R.color.notebookcontent_page_frame_dark));
      pageFrame.setStyle(Paint.Style.STROKE);
      pageFrame.setStrokeWidth(1.0f);
      paperScale = defaultScale;
   }
   
   /**
    * Luminance uses weights 0.299, 0.587 and 0.114 on R, G and B, each scaled to 0..1, and ignores
    * alpha. Mid grey 0x808080 gives about 0.502, so it gets the dark frame.
    */
   public void setPaperColor(Paint pc)
   {
   	paperColor.set(pc);
   	// Always fill
   	paperColor.setStyle(Paint.Style.FILL);
   	paperColor.setAntiAlias(true);

   	// Check brightness of paper
		int c = pc.getColor();
      // Use a luminance formula
		if ((0.114f * (c & 0x0000ff))/255 + (0.587f * ((c & 0x00ff00) >> 8))/255 + (0.299f * ((c & 0xff0000) >> 16))/255 < 0.5f)
		{
			// Dark color, select a bright page frame
           	pageFrame.setColor(getResources().getColor(R.color.notebookcontent_page_frame_light));
		}
		else
		{
			// Bright color, select a dark page frame
	       	pageFrame.setColor(getResources().getColor(R.color.notebookcontent_page_frame_dark));
		}
   }
   
   /**
    * Alpha is forced opaque. The incoming stroke width becomes the reference width that onDraw
    * scales by pw / defaultWidth.
    */
   public void setPencilColor(Paint pc)
   {
	   	pencilColor.set(pc);
	   	pencilColor.setAlpha(255);
	   	pencilColor.setAntiAlias(true);
	   	pencilColor.setStyle(Paint.Style.STROKE);
	   	defaultLineWidth = pencilColor.getStrokeWidth();
   }
   
   public void setScale(float s)
   {
   	paperScale = s;
   }
   
   /**
    * This is the paper width at which defaultLineWidth applies unscaled.
    */
   public void setWidth(int w)
   {
   	defaultWidth = w;
   }
   
   /**
    * Width divided by height of the drawn area.
    */
   public void setAspectRatio(float ar)
   {
   	aspectRatio = ar;
   }
   
   /**
    * Clearing the tool aborts and destroys the running canvas, pausing 200 ms in between. Setting
    * a non-null tool starts nothing until drawJavaScriptDrawingTool() is called.
    */
   public void setJavaScriptDrawingTool(JavaScriptDrawingTool dt)
   {
   	javaScriptDrawingTool = dt;
   	if (null == javaScriptDrawingTool && null != customDrawingTool)
   	{
			customDrawingTool.abortDrawing(javaScriptCanvasKey);
         try
         {
         	Thread.sleep(200);
         }
         catch (InterruptedException e) {}
			customDrawingTool.destroy(javaScriptCanvasKey);
			customDrawingTool = null;
			customDrawingToolStartTime = 0;
   	}
   }
   
   public void setDisplayWarning(boolean display)
   {
   	displayWarning = display;
   }
   
   /**
    * Restarts the script from the tool's current code. A live canvas is aborted and destroyed
    * first, which blocks the caller for about 200 ms.
    */
   public void drawJavaScriptDrawingTool()
	{
		if (null != customDrawingTool)
		{
			// A previous custom editing tool exists; abort it and let the garbage collector take care
			customDrawingTool.abortDrawing(javaScriptCanvasKey);
         try
         {
         	Thread.sleep(200);
         }
         catch (InterruptedException e) {}
			customDrawingTool.destroy(javaScriptCanvasKey);
			customDrawingTool = null;
			customDrawingToolStartTime = 0;
		}
		
		if (null != javaScriptDrawingTool)
		{
			customDrawingTool = new JavaScriptCanvas(context, javaScriptCanvasKey, javaScriptDrawingTool.getCode());
			customDrawingToolStartTime = System.currentTimeMillis();

	      Picture p = javaScriptDrawingTool.getPicture();
	      if (null == p)
	      {
	      	// An empty 1x1 placeholder keeps onDraw's null check passing. It also never matches a
	      	// real size, so the first onDraw asks for a recording.
	      	p = new Picture();
	      	p.beginRecording(1, 1);
	      	p.endRecording();
	      	javaScriptDrawingTool.setPicture(p);
	      }
		}
	}
   
   /**
    * The picture is marked invalid first, so onDraw keeps retrying while the script has not
    * started. This runs on the drawing thread and can block for about 2 s.
    */
   private void drawJavaScriptDrawingTool(int w, int h)
   {
   	javaScriptDrawingTool.setPictureIsValid(false);
   	
   	if (null == customDrawingTool) return;

   	if (customDrawingTool.hasScriptStarted(javaScriptCanvasKey))
   	{
      	// Draw the display
      	Picture p = javaScriptDrawingTool.getPicture();
      	Canvas canvas = p.beginRecording(w, h);
			
			// Without a new draw event, the recording ends empty and is still marked valid.
			if (!customDrawingTool.isAborted(javaScriptCanvasKey) &&
				false == customDrawingTool.isDrawEvent(javaScriptCanvasKey))
			{
				// Set up custom display call
				customDrawingTool.drawEvent(javaScriptCanvasKey);

            // Get current time as creation date
            long now = System.currentTimeMillis();
            // Margins sit at 10% and 90% of the size. For example, w = 200 gives 20 to 180.
            int paperScaledWidth = w;
            int paperScaledHeight = h;
				customDrawingTool.setUpAsDrawingTool(javaScriptCanvasKey, canvas, 1, 1, now,
					0, 0, paperScaledWidth, paperScaledHeight,
					(int) (0.1f * paperScaledWidth), (int) (0.1f * paperScaledHeight), (int) (0.9f * paperScaledWidth), (int) (0.9f * paperScaledHeight),
					paperScale, "Notebook",
					now,
					"First keyword\nSecond keyword",
					javaScriptDrawingTool.getParameterArray(),
					pencilColor, 0, false);

            try
            {
            	// Give the other thread some time to set up its internal state
            	Thread.sleep(20);
            }
            catch (InterruptedException e) {}

            // Polls every 20 ms. After 101 passes (about 2 s) the drawing is aborted, and the
            // abort ends the loop at the next check.
            int count = 0;
				while (!customDrawingTool.isAborted(javaScriptCanvasKey) &&
							customDrawingTool.isDrawEvent(javaScriptCanvasKey))
				{
					// Wait for the finished drawing
					// Sleep in order not use the whole CPU time
						try
						{
							Thread.sleep(20);
						}
						catch (InterruptedException e) {}
						count++;
						if (count > 100) // That's two seconds
						{
							customDrawingTool.abortDrawing(javaScriptCanvasKey);
							// Inform the end user about that problem
							if (displayWarning)
								Toast.makeText(context, context.getString(R.string.general_custom_drawing_too_long_toast), Toast.LENGTH_LONG).show();
							// Go on processing events
						}
				}
			}
			// Finish the set of commands
			p.endRecording();
         // The same Picture object is stored back and flagged valid.
         javaScriptDrawingTool.setPicture(p);
         javaScriptDrawingTool.setPictureIsValid(true);
   	}
   	else
   	{
   		// Script is not yet started.
			if (true != customDrawingTool.isAborted(javaScriptCanvasKey))
			{
				// Not yet aborted, so check whether there has been a time out
				long now = System.currentTimeMillis();
				// Wait 4 seconds max after start
				if (now - customDrawingToolStartTime > 4000)
				{
					// Too long; abort
					customDrawingTool.abortDrawing(javaScriptCanvasKey);
					// Inform the end user about that problem
					if (displayWarning)
						Toast.makeText(context, context.getString(R.string.general_custom_drawing_too_long_toast), Toast.LENGTH_LONG).show();
					// Go on
				}
			}
   	}
   }
   
   /**
    * Letterboxes the paper to aspectRatio. For example, a 300x200 view at ratio 1.0 gives a
    * 200x200 paper shifted 50 px right.
    */
   @SuppressLint("DrawAllocation")
	@Override
   protected void onDraw(Canvas canvas)
   {
   	// Calculate actual width of the paper
   	int w = getWidth();
   	int h = getHeight();
   	int pw = w;
   	int ph = h;

   	// Calculate horizontal/vertical position
		if (w > h * aspectRatio)
		{
			// Drawing area is too wide; translate coordinate system
			pw = (int) (h * aspectRatio);
			ph = h;
			canvas.translate((w - pw)/2, 0);
		}
		else
		{
			// Drawing area is too high; translate coordinate system
			pw = w;
			ph = (int) (w / aspectRatio);
			canvas.translate(0, (h - ph)/2);
		}
		
		// Aspect ratio is as required
		canvas.clipRect(0, 0, pw, ph);

		// Paint the paper
		if (false == isActivated() && false == isPressed() && false == isSelected())
      	canvas.drawPaint(paperColor); // Use paperColor unless the view is activated, pressed or selected
		
		if (null != javaScriptDrawingTool)
		{
      	Picture p = javaScriptDrawingTool.getPicture();
      	if (null != p)
      	{
         	// Any size change forces a fresh recording, because the picture is recorded at exactly
         	// pw x ph.
         	if (false == javaScriptDrawingTool.isPictureValid() || p.getWidth() != pw || p.getHeight() != ph)
         	{
         		// Picture is not valid or not of the required size
         		if (null != customDrawingTool)
      			{
         			// Scales the pencil to the paper width with a floor of 1 px. For example,
         			// width 2, defaultWidth 400 and pw 200 give 1.
         			pencilColor.setStrokeWidth(Math.max(defaultLineWidth * pw / defaultWidth, 1.0f));
         			// Just redo the display
         			drawJavaScriptDrawingTool(pw, ph);
      			}
         	}
         	// Draw the picture if it is valid
         	if (javaScriptDrawingTool.isPictureValid())
         	{
         		// Failures while replaying the recording are swallowed so the frame is still
         		// drawn.
         		try
         		{
         			canvas.drawPicture(p);
         		}
         		catch(Exception e) {}
         		catch(Error e) {}
         	}
         	else
         	{
         		// Since the picture is not yet valid, try again in about half a second.
                postDelayed(new Runnable() {
                   // Keeps redrawing every 500 ms for as long as the picture is not valid.
                   @Override
                   public void run()
                   {
                      invalidate();
                   }
                }, 500);
         	}
      	}
		}

		// Draw the page frame
		canvas.drawRect(0, 0, pw - 1, ph - 1, pageFrame);
   }
}
