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
 * Previews a JavaScript paper pattern. The script's output is recorded into the pattern's Picture
 * and shown centred at aspectRatio over the paper colour, inside a page frame.
 */
public class CustomPaperView extends View
{
	// Debugging
	private static final String TAG = "LectureNotes";
	private static final boolean log = false;
	
	// Key passed to all JavaScriptCanvas calls
	private static final long javaScriptCanvasKey = 7751960215856872367L;
	
   private Context context = null;

   private float paperScale;
   private static final float defaultScale = 0.5f;
   private float maxScale = Float.MAX_VALUE;
   
   private float aspectRatio = 1.0f;
   
   // Paint used to paint the paper
   private final Paint paperColor = new Paint(Paint.ANTI_ALIAS_FLAG);
   // Paint used to paint the pattern
   private final Paint patternColor = new Paint(Paint.ANTI_ALIAS_FLAG);
   private final Paint pageFrame = new Paint();
   
   private JavaScriptPaperPattern javaScriptPaperPattern = null;
   private JavaScriptCanvas customPaper = null;
   /**
    * Creation time of customPaper, or 0 when there is none. It drives the 4 second start-up
    * timeout.
    */
   private long customPaperStartTime = 0;
   
   private boolean displayWarning = false;
   
   public CustomPaperView(Context context)
   {
   	super(context);
   	this.context = context;
      CustomPaperViewSetup(context);
   }
   
   public CustomPaperView(Context context, AttributeSet attribs)
   {
   	super(context, attribs);
   	this.context = context;
      TypedArray typedArray = context.obtainStyledAttributes(attribs, R.styleable.CustomPaperView);
      CustomPaperViewSetup(context);
      typedArray.recycle();
   }
   
   public CustomPaperView(Context context, AttributeSet attribs, int defStyle)
   {
   	super(context, attribs, defStyle);
   	this.context = context;
      TypedArray typedArray = context.obtainStyledAttributes(attribs, R.styleable.CustomPaperView, defStyle, 0);
      CustomPaperViewSetup(context);
      typedArray.recycle();
   }

   private void CustomPaperViewSetup(Context context)
   {
   	// Set up default paints
   	paperColor.setColor(getResources().getColor(R.color.notebook_paper_paper));
   	paperColor.setStyle(Paint.Style.FILL);
   	patternColor.setColor(getResources().getColor(R.color.notebook_paper_pattern_blue));
      patternColor.setStyle(Paint.Style.STROKE);
      // Round cap by default
      patternColor.setStrokeCap(Paint.Cap.ROUND);
      patternColor.setStrokeWidth(1.0f);
      // Set up the page frame
      pageFrame.setColor(getResources().getColor(R.color.notebookcontent_page_frame_dark));
      pageFrame.setStyle(Paint.Style.STROKE);
      pageFrame.setStrokeWidth(1.0f);
      paperScale = defaultScale;
   }
   
   /**
    * Frame colour follows paper luminance, with weights 0.299, 0.587 and 0.114 on R, G and B and
    * alpha ignored. Below 0.5 the light frame is used.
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
    * Whatever paint is passed, the pattern is always drawn as an anti-aliased 1 px round-capped
    * stroke, so no width scaling is needed.
    */
   public void setPatternColor(Paint pc)
   {
   	patternColor.set(pc);
   	patternColor.setAntiAlias(true);
   	patternColor.setStyle(Paint.Style.STROKE);
   	// Round cap by default
   	patternColor.setStrokeCap(Paint.Cap.ROUND);
   	patternColor.setStrokeWidth(1.0f);
   }
   
   public void setScale(float s)
   {
   	paperScale = s;
   }
   
   /**
    * Upper bound of the scale; a larger current scale is cut down to it.
    */
   public void setMaxScale(float ms)
   {
   	maxScale = ms;
   	paperScale = Math.min(paperScale, maxScale);
   }
   
   public void setAspectRatio(float ar)
   {
   	aspectRatio = ar;
   }
   
   /**
    * Clearing the pattern aborts and destroys the running canvas, pausing 200 ms in between. A
    * non-null pattern starts only via drawJavaScriptPaperPattern().
    */
   public void setJavaScriptPaperPattern(JavaScriptPaperPattern pp)
   {
   	javaScriptPaperPattern = pp;
   	if (null == javaScriptPaperPattern && null != customPaper)
   	{
			customPaper.abortDrawing(javaScriptCanvasKey);
         try
         {
         	Thread.sleep(200);
         }
         catch (InterruptedException e) {}
			customPaper.destroy(javaScriptCanvasKey);
			customPaper = null;
			customPaperStartTime = 0;
   	}
   }
   
   public void setDisplayWarning(boolean display)
   {
   	displayWarning = display;
   }
   
   /**
    * Recreates the canvas from the pattern's code. An existing canvas is torn down first, which
    * blocks for about 200 ms.
    */
   public void drawJavaScriptPaperPattern()
	{
		if (null != customPaper)
		{
			// A previous custom paper and pattern exists; abort it and let the garbage collector take care
			customPaper.abortDrawing(javaScriptCanvasKey);
         try
         {
         	Thread.sleep(200);
         }
         catch (InterruptedException e) {}
			customPaper.destroy(javaScriptCanvasKey);
			customPaper = null;
			customPaperStartTime = 0;
		}
		
		if (null != javaScriptPaperPattern)
		{
			customPaper = new JavaScriptCanvas(context, javaScriptCanvasKey, javaScriptPaperPattern.getCode());
			customPaperStartTime = System.currentTimeMillis();

	      Picture p = javaScriptPaperPattern.getPicture();
	      if (null == p)
	      {
	      	// A 1x1 empty picture guarantees a size mismatch, so onDraw requests the first real
	      	// recording.
	      	p = new Picture();
	      	p.beginRecording(1, 1);
	      	p.endRecording();
	      	javaScriptPaperPattern.setPicture(p);
	      }
		}
	}
   
   /**
    * Marking the picture invalid up front makes onDraw retry until the script has started. Waiting
    * for the script can block the drawing thread for about 2 s.
    */
   private void drawJavaScriptPaperPattern(int w, int h)
   {
   	javaScriptPaperPattern.setPictureIsValid(false);
   	
   	if (null == customPaper) return;

   	if (customPaper.hasScriptStarted(javaScriptCanvasKey))
   	{
      	// Draw the display
      	Picture p = javaScriptPaperPattern.getPicture();
      	Canvas canvas = p.beginRecording(w, h);
			
			// If a draw event is still pending or the script is aborted, the recording is closed
			// empty yet flagged valid.
			if (!customPaper.isAborted(javaScriptCanvasKey) &&
					false == customPaper.isDrawEvent(javaScriptCanvasKey))
			{
				// Set up custom display call
				customPaper.drawEvent(javaScriptCanvasKey);

            // Get current time as creation date
            long now = System.currentTimeMillis();
            int paperScaledWidth = w;
            int paperScaledHeight = h;
				customPaper.setUpAsPaperPattern(javaScriptCanvasKey, canvas, 1, 1, now,
					0, 0, paperScaledWidth, paperScaledHeight,
					paperScale, "Notebook",
					now,
					"First keyword\nSecond keyword",
					1,
					patternColor);

            try
            {
            	// Give the other thread some time to set up its internal state
            	Thread.sleep(20);
            }
            catch (InterruptedException e) {}

            // 20 ms polls. The drawing is aborted once count exceeds 100 (about 2 s), which ends
            // the loop.
            int count = 0;
				while (!customPaper.isAborted(javaScriptCanvasKey) &&
							customPaper.isDrawEvent(javaScriptCanvasKey))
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
							customPaper.abortDrawing(javaScriptCanvasKey);
							// Inform the end user about that problem
							if (displayWarning)
								Toast.makeText(context, context.getString(R.string.general_custom_paper_too_long_toast), Toast.LENGTH_LONG).show();
							// Go on processing events
						}
				}
			}
			// Finish the set of commands
			p.endRecording();
         javaScriptPaperPattern.setPicture(p);
         javaScriptPaperPattern.setPictureIsValid(true);
   	}
   	else
   	{
   		// Script is not yet started.
			if (true != customPaper.isAborted(javaScriptCanvasKey))
			{
				// Not yet aborted, so check whether there has been a time out
				long now = System.currentTimeMillis();
				// Wait 4 seconds max after start
				if (now - customPaperStartTime > 4000)
				{
					// Too long; abort
					customPaper.abortDrawing(javaScriptCanvasKey);
					// Inform the end user about that problem
					if (displayWarning)
						Toast.makeText(context, context.getString(R.string.general_custom_paper_too_long_toast), Toast.LENGTH_LONG).show();
					// Go on
				}
			}
   	}
   }
   
   /**
    * Fits the paper to aspectRatio and centres it. For example, a 200x400 view at ratio 0.5 fills
    * it exactly with no shift.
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
		
		if (null != javaScriptPaperPattern)
		{
      	Picture p = javaScriptPaperPattern.getPicture();
      	if (null != p)
      	{
         	// The recording is tied to pw x ph, so resizing the view forces the script to run
         	// again.
         	if (false == javaScriptPaperPattern.isPictureValid() || p.getWidth() != pw || p.getHeight() != ph)
         	{
         		// Picture is not valid or not of the required size
         		if (null != customPaper)
      			{
         			// Just redo the display
         			drawJavaScriptPaperPattern(pw, ph);
      			}
         	}
         	// Draw the picture if it is valid
         	if (javaScriptPaperPattern.isPictureValid())
         	{
         		// Replay errors are ignored so the page frame is still drawn.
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
                   // Polls every 500 ms while the picture stays invalid.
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
