/*
 * Edits the hover-pointer and hover-scrolling settings in a preference dialog. When the dialog
 * view is built, onCreateDialogView reads each setting from LectureNotesPrefs into working fields,
 * binds them to check boxes, radio buttons and seek bars, and decides which controls are enabled.
 * One shared check listener and five seek bar listeners then update the working fields and enable
 * or disable dependent controls as the user edits. Nothing is stored until onDialogClosed gets a
 * positive result, when the values go back through a single LectureNotesPrefs.setHover call. The
 * fullScreen flag set while building the view also picks the builder theme and the dialog
 * controller.
 */
package com.cydario.lecturenotes;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Dialog preference whose working fields hold unsaved edits. The widget references below stay null
 * until onCreateDialogView runs, so the listeners that dereference them must only fire after the
 * view is built.
 */
public class HoverDialogPreference extends SearchableDialogPreference
{
    // Log

    private static final boolean log = false;

    private static final String TAG = "LectureNotes";

    // Parameters

    private final Context context;

    /**
     * Locale for the percentage labels; it stays English until onCreateDialogView replaces it with
     * the one from LectureNotesPrefs.
     */
    private Locale locale = Locale.ENGLISH;

    /**
     * Set in onCreateDialogView and read by onPrepareDialogBuilder and showDialog, so it is
     * meaningful only after the view has been created.
     */
    private boolean fullScreen = false;

    // Parameters

    private boolean displayHover = false;

    /**
     * When true the circle is chosen and hoverOrientation is kept at 0; when false,
     * hoverOrientation picks one of the four arrow previews.
     */
    private boolean hoverCircle = true;

    /**
     * Arrow index matching arrow0 to arrow3; the radio listener writes only the values 0 to 3.
     */
    private int hoverOrientation = 0;

    /**
     * Fraction from 0.01 to 1.00 in steps of 0.01 once the size bar has set it.
     */
    private float hoverSize = 1.0f;

    /**
     * Fraction from 0.00 to 1.00 in steps of 0.01 once the opacity bar has set it.
     */
    private float hoverOpacity = 0.0f;

    private boolean hoverScrolling = false;

    /**
     * Only Automatic enables the edge check boxes and the boundary, delay and velocity controls;
     * Manual leaves them disabled.
     */
    private LectureNotesPrefs.HoverScrollingMode hoverScrollingMode =
            LectureNotesPrefs.HoverScrollingMode.Manual;

    /**
     * Fraction from 0.01 to 0.30 once the boundary bar has set it.
     */
    private float hoverScrollingBoundary = 0.05f;

    /**
     * Milliseconds, a multiple of 50 from 0 to 2000 once the delay bar has set it.
     */
    private long hoverScrollingDelayTime = 0;

    /**
     * Factor from 0.1 to 1.0 in steps of 0.1 once the velocity bar has set it.
     */
    private float hoverScrollingVelocity = 1.0f;

    /**
     * Localized unit text appended to the delay label. It is loaded in onCreateDialogView before
     * the delay label is first formatted.
     */
    private String unitMillisecond = null;
    
    // GUI objects

    private CheckBox display = null;
    
    /**
     * Each shape has a radio button plus a HoverView preview; clicking a preview is forwarded to
     * its button.
     */
    private RadioButton useCircle = null;
    
    private HoverView circle = null;
    
    private RadioButton useArrow0 = null;
    
    private HoverView arrow0 = null;
    
    private RadioButton useArrow1 = null;
    
    private HoverView arrow1 = null;
    
    private RadioButton useArrow2 = null;
    
    private HoverView arrow2 = null;
    
    private RadioButton useArrow3 = null;
    
    private HoverView arrow3 = null;
    
    private TextView sizeText = null;
    
    private SeekBar size = null;
    
    private TextView sizeValue = null;
    
    private TextView opacityText = null;
    
    private SeekBar opacity = null;
    
    private TextView opacityValue = null;

    private CheckBox displayPencil = null;

    private CheckBox displayPencilDrawingTool = null;

    private CheckBox displayEraser = null;

    private CheckBox displayKeyboard = null;

    private CheckBox displayCutter = null;

    private CheckBox displayHand = null;

    private CheckBox scrolling = null;
    
    /**
     * Manual and automatic are only enabled while hover scrolling is allowed.
     */
    private RadioButton manual = null;
    
    private RadioButton automatic = null;
    
    private CheckBox automaticLeft = null;
    
    private CheckBox automaticRight = null;
    
    private CheckBox automaticTop = null;
    
    private CheckBox automaticBottom = null;
    
    private TextView boundaryText = null;
    
    private TextView boundaryText2 = null;
    
    private SeekBar boundary = null;
    
    private TextView boundaryValue = null;
    
    private TextView delayText = null;
    
    private SeekBar delay = null;
    
    private TextView delayValue = null;
    
    private TextView velocityText = null;
    
    private SeekBar velocity = null;
    
    private TextView velocityValue = null;

    // Listeners

    private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener =
        new CompoundButton.OnCheckedChangeListener()
        {
            // Dispatches on the widget id. The display and scrolling boxes copy their state into a
            // field and enable or disable their dependent controls. The radio buttons record a
            // choice only when they become checked, so the previous button being unchecked changes
            // nothing.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
            {
                // Ignores changes on disabled buttons, so a setChecked call on a disabled control
                // leaves the working fields and the enabled states untouched.
                if (! compoundButton.isEnabled())
                {
                    return;
                }

                switch (compoundButton.getId())
                {
                case R.id.lecturenotesprefs_hover_display_hover:

                    // Turning hover display on enables the shape choices, the size and opacity
                    // controls and the per-tool check boxes.
                    if (checked)
                    {
                        displayHover = true;

                        useCircle.setEnabled(true);

                        useArrow0.setEnabled(true);

                        useArrow1.setEnabled(true);

                        useArrow2.setEnabled(true);

                        useArrow3.setEnabled(true);

                        sizeText.setEnabled(true);

                        size.setEnabled(true);

                        sizeValue.setEnabled(true);

                        opacityText.setEnabled(true);

                        opacity.setEnabled(true);

                        opacityValue.setEnabled(true);

                        displayPencil.setEnabled(true);

                        displayPencilDrawingTool.setEnabled(true);

                        displayEraser.setEnabled(true);

                        displayKeyboard.setEnabled(true);

                        displayCutter.setEnabled(true);

                        displayHand.setEnabled(true);
                    }
                    else
                    {
                        // Turning it off disables the same set of controls. Their values are kept
                        // and are still saved on a positive close.
                        displayHover = false;

                        useCircle.setEnabled(false);

                        useArrow0.setEnabled(false);

                        useArrow1.setEnabled(false);

                        useArrow2.setEnabled(false);

                        useArrow3.setEnabled(false);

                        sizeText.setEnabled(false);

                        size.setEnabled(false);

                        sizeValue.setEnabled(false);

                        opacityText.setEnabled(false);

                        opacity.setEnabled(false);

                        opacityValue.setEnabled(false);

                        displayPencil.setEnabled(false);

                        displayPencilDrawingTool.setEnabled(false);

                        displayEraser.setEnabled(false);

                        displayKeyboard.setEnabled(false);

                        displayCutter.setEnabled(false);

                        displayHand.setEnabled(false);
                    }

                    break;

                case R.id.lecturenotesprefs_hover_circle_button:

                    // Choosing the circle also resets hoverOrientation to 0.
                    if (checked)
                    {
                        hoverCircle      = true;
                        
                        hoverOrientation = 0;
                    }
                    
                    break;
                
                case R.id.lecturenotesprefs_hover_arrow0_button:

                    if (checked)
                    {
                        hoverCircle      = false;
                        
                        hoverOrientation = 0;
                    }
                    
                    break;
                
                case R.id.lecturenotesprefs_hover_arrow1_button:

                    // Each arrow button stores its own index; for example arrow1 sets hoverCircle
                    // to false and hoverOrientation to 1.
                    if (checked)
                    {
                        hoverCircle      = false;
                        
                        hoverOrientation = 1;
                    }
                    
                    break;
                
                case R.id.lecturenotesprefs_hover_arrow2_button:

                    if (checked)
                    {
                        hoverCircle      = false;
                        
                        hoverOrientation = 2;
                    }
                    
                    break;
                
                case R.id.lecturenotesprefs_hover_arrow3_button:

                    if (checked)
                    {
                        hoverCircle      = false;
                        
                        hoverOrientation = 3;
                    }

                    break;

                case R.id.lecturenotesprefs_hover_allow_hover_scrolling:

                    if (checked)
                    {
                        hoverScrolling = true;

                        manual.setEnabled(true);

                        automatic.setEnabled(true);

                        // Allowing scrolling enables the mode buttons, but enables the
                        // automatic-only controls only if the current mode is Automatic. In Manual
                        // mode they stay disabled.
                        if (hoverScrollingMode == LectureNotesPrefs.HoverScrollingMode.Automatic)
                        {
                            automaticLeft.setEnabled(true);

                            automaticRight.setEnabled(true);

                            automaticTop.setEnabled(true);

                            automaticBottom.setEnabled(true);

                            boundaryText.setEnabled(true);

                            boundaryText2.setEnabled(true);

                            boundary.setEnabled(true);

                            boundaryValue.setEnabled(true);

                            delayText.setEnabled(true);

                            delay.setEnabled(true);

                            delayValue.setEnabled(true);

                            velocityText.setEnabled(true);

                            velocity.setEnabled(true);

                            velocityValue.setEnabled(true);
                        }
                    }
                    else
                    {
                        // Disallowing scrolling disables both mode buttons and every automatic
                        // control, whatever the mode.
                        hoverScrolling = false;

                        manual.setEnabled(false);

                        automatic.setEnabled(false);

                        automaticLeft.setEnabled(false);

                        automaticRight.setEnabled(false);

                        automaticTop.setEnabled(false);

                        automaticBottom.setEnabled(false);

                        boundaryText.setEnabled(false);

                        boundaryText2.setEnabled(false);

                        boundary.setEnabled(false);

                        boundaryValue.setEnabled(false);

                        delayText.setEnabled(false);

                        delay.setEnabled(false);

                        delayValue.setEnabled(false);

                        velocityText.setEnabled(false);

                        velocity.setEnabled(false);

                        velocityValue.setEnabled(false);
                    }

                    break;

                case R.id.lecturenotesprefs_hover_scrolling_manual:

                    // Manual disables the automatic-only controls but leaves the mode buttons
                    // themselves enabled.
                    if (checked)
                    {
                        hoverScrollingMode = LectureNotesPrefs.HoverScrollingMode.Manual;

                        automaticLeft.setEnabled(false);

                        automaticRight.setEnabled(false);

                        automaticTop.setEnabled(false);

                        automaticBottom.setEnabled(false);

                        boundaryText.setEnabled(false);

                        boundaryText2.setEnabled(false);

                        boundary.setEnabled(false);

                        boundaryValue.setEnabled(false);

                        delayText.setEnabled(false);

                        delay.setEnabled(false);

                        delayValue.setEnabled(false);

                        velocityText.setEnabled(false);

                        velocity.setEnabled(false);

                        velocityValue.setEnabled(false);
                    }

                    break;

                case R.id.lecturenotesprefs_hover_scrolling_automatic:

                    // Automatic enables the automatic-only controls again. Because of the guard
                    // above, this runs only while the automatic button is enabled.
                    if (checked)
                    {
                        hoverScrollingMode = LectureNotesPrefs.HoverScrollingMode.Automatic;

                        automaticLeft.setEnabled(true);

                        automaticRight.setEnabled(true);

                        automaticTop.setEnabled(true);

                        automaticBottom.setEnabled(true);

                        boundaryText.setEnabled(true);

                        boundaryText2.setEnabled(true);

                        boundary.setEnabled(true);

                        boundaryValue.setEnabled(true);

                        delayText.setEnabled(true);

                        delay.setEnabled(true);

                        delayValue.setEnabled(true);

                        velocityText.setEnabled(true);

                        velocity.setEnabled(true);

                        velocityValue.setEnabled(true);
                    }

                    break;
                }
            }
        };
        
    /**
     * Only onProgressChanged does any work in these seek bar listeners. Each bar's mapping is
     * reversed in onCreateDialogView to place the thumb.
     */
    private final SeekBar.OnSeekBarChangeListener sizeSeekBarListener =
        new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Maps progress 0 to 99 onto 0.01 to 1.00. For example, progress 49 gives 0.50 and
                // the label "50%". The +0.01 offset keeps the size above zero.
                hoverSize = 0.01f + 0.01f * (float) progress;

                sizeValue.setText(String.format(locale, "%.0f%%",
                        100.0f * hoverSize));
                
                // All five previews get the new size, so each shape reflects the current setting
                // whichever one is chosen.
                circle.setSize(hoverSize);
                
                arrow0.setSize(hoverSize);
                
                arrow1.setSize(hoverSize);
                
                arrow2.setSize(hoverSize);
                
                arrow3.setSize(hoverSize);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        };
    
    private final SeekBar.OnSeekBarChangeListener opacitySeekBarListener =
        new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Maps progress 0 to 100 directly onto 0.00 to 1.00. For example, progress 25
                // gives 0.25, shown as "25%". Unlike size, zero can be reached.
                hoverOpacity = 0.01f * (float) progress;

                opacityValue.setText(String.format(locale, "%.0f%%",
                        100.0f * hoverOpacity));
                
                // Opacity is pushed to every preview in the same way as size.
                circle.setOpacity(hoverOpacity);
                
                arrow0.setOpacity(hoverOpacity);
                
                arrow1.setOpacity(hoverOpacity);
                
                arrow2.setOpacity(hoverOpacity);
                
                arrow3.setOpacity(hoverOpacity);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                
            }
        };

    private final SeekBar.OnSeekBarChangeListener boundarySeekBarListener =
        new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Maps progress 0 to 29 onto 0.01 to 0.30. For example, progress 4 gives 0.05,
                // shown as "5%". Only the label changes, since no preview depends on it.
                hoverScrollingBoundary = 0.01f + 0.01f * (float) progress;

                boundaryValue.setText(String.format(locale, "%.0f%%",
                        100.0f * hoverScrollingBoundary));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        };

    private final SeekBar.OnSeekBarChangeListener delaySeekBarListener =
        new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Each step is 50 ms, so progress 0 to 40 covers 0 to 2000 ms; for example,
                // progress 3 gives 150. The int product widens to long on assignment.
                hoverScrollingDelayTime = 50 * progress;

                // Uses a fixed English locale for the integer, with a narrow no-break space
                // (U+202F) between the number and unitMillisecond.
                delayValue.setText(String.format(Locale.ENGLISH, "%d\u202f%s",
                        hoverScrollingDelayTime, unitMillisecond));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        };

    private final SeekBar.OnSeekBarChangeListener velocitySeekBarListener =
        new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Maps progress 0 to 9 onto 0.1 to 1.0. For example, progress 4 gives 0.5, shown
                // as "50%".
                hoverScrollingVelocity = 0.1f + 0.1f * (float) progress;

                velocityValue.setText(String.format(locale, "%.0f%%",
                        100.0f * hoverScrollingVelocity));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        };

    // Constructors

    public HoverDialogPreference(Context context, AttributeSet attributeSet)
    {
        // Keeps the context for the LectureNotesPrefs reads when the view is built and the write
        // when the dialog closes.
        super(context, attributeSet);
        
        this.context = context;
    }
    
    public HoverDialogPreference(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        // Same as the two-argument constructor, with a default style attribute passed through.
        super(context, attributeSet, defStyleAttr);
        
        this.context = context;
    }

    @Override
    public View onCreateDialogView()
    {
        // Builds on the superclass view, so every id looked up below must exist in that layout.
        // All working fields are reloaded here, which drops any edits from a dialog that was
        // closed without a positive result.
        View view = super.onCreateDialogView();

        // The locale is read first because the labels formatted further down use it.
        locale = LectureNotesPrefs.getLocale(context);

        // Preferences

        displayHover           = LectureNotesPrefs.getDisplayHover      (context);
        // The working copies are loaded before any widget is wired, since the previews, labels and
        // seek bar positions below are derived from them.
        hoverCircle            = LectureNotesPrefs.getHoverCircle       (context);
        hoverOrientation       = LectureNotesPrefs.getHoverOrientation  (context);
        hoverSize              = LectureNotesPrefs.getHoverSize         (context);
        hoverOpacity           = LectureNotesPrefs.getHoverOpacity      (context);
        hoverScrolling         = LectureNotesPrefs.getAllowHoverScrolling  (context);
        hoverScrollingMode     = LectureNotesPrefs.getHoverScrollingMode   (context);
        hoverScrollingBoundary = LectureNotesPrefs.getHoverScrollingBoundary(context);
        hoverScrollingDelayTime= LectureNotesPrefs.getHoverScrollingDelay  (context);
        hoverScrollingVelocity = LectureNotesPrefs.getHoverScrollingVelocity(context);

        // GUI objects

        unitMillisecond = context.getString(R.string.general_unit_millisecond);

        // Each preview gets the stored size and opacity now; the seek bar listeners keep them up
        // to date afterwards.
        circle = (HoverView) view.findViewById(R.id.lecturenotesprefs_hover_circle);
        
        circle.setSize(hoverSize);
        
        circle.setOpacity(hoverOpacity);
        
        circle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clicking the preview acts like clicking its radio button, but only while that
                // button is enabled. This way the preview cannot change the shape while hover
                // display is off.
                if (useCircle.isEnabled()) useCircle.performClick();
            }
        });

        arrow0 = (HoverView) view.findViewById(R.id.lecturenotesprefs_hover_arrow0);
        
        arrow0.setSize(hoverSize);
        
        arrow0.setOpacity(hoverOpacity);
        
        arrow0.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (useArrow0.isEnabled()) useArrow0.performClick();
            }
        });
        
        arrow1 = (HoverView) view.findViewById(R.id.lecturenotesprefs_hover_arrow1);
        
        arrow1.setSize(hoverSize);
        
        arrow1.setOpacity(hoverOpacity);
        
        arrow1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (useArrow1.isEnabled()) useArrow1.performClick();
            }
        });
        
        arrow2 = (HoverView) view.findViewById(R.id.lecturenotesprefs_hover_arrow2);
        
        arrow2.setSize(hoverSize);
        
        arrow2.setOpacity(hoverOpacity);
        
        arrow2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (useArrow2.isEnabled()) useArrow2.performClick();
            }
        });
        
        arrow3 = (HoverView) view.findViewById(R.id.lecturenotesprefs_hover_arrow3);

        arrow3.setSize(hoverSize);

        arrow3.setOpacity(hoverOpacity);

        arrow3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (useArrow3.isEnabled()) useArrow3.performClick();
            }
        });
        
        // The master check box shares the single listener, which tells the widgets apart by view
        // id.
        display     = (CheckBox) view.findViewById(R.id.lecturenotesprefs_hover_display_hover);

        display.setOnCheckedChangeListener(onCheckedChangeListener);

        // The per-tool check boxes have no listener; their state is read straight from the widgets
        // when the dialog closes.
        displayPencil= (CheckBox) view.
                findViewById(R.id.lecturenotesprefs_hover_display_pencil_without_drawing_tool);

        displayPencilDrawingTool = (CheckBox) view.
                findViewById(R.id.lecturenotesprefs_hover_display_pencil_with_drawing_tool);

        displayEraser = (CheckBox) view.findViewById(R.id.lecturenotesprefs_hover_display_eraser);

        displayKeyboard = (CheckBox) view.findViewById(R.id.lecturenotesprefs_hover_display_keyboard);

        displayCutter = (CheckBox) view.findViewById(R.id.lecturenotesprefs_hover_display_cutter);

        displayHand = (CheckBox) view.findViewById(R.id.lecturenotesprefs_hover_display_hand);

        scrolling   = (CheckBox) view.findViewById(R.id.lecturenotesprefs_hover_allow_hover_scrolling);

        scrolling.setOnCheckedChangeListener(onCheckedChangeListener);

        automaticLeft= (CheckBox) view.
                findViewById(R.id.lecturenotesprefs_hover_scrolling_automatic_left);

        automaticRight= (CheckBox) view.
                findViewById(R.id.lecturenotesprefs_hover_scrolling_automatic_right);

        automaticTop= (CheckBox) view.
                findViewById(R.id.lecturenotesprefs_hover_scrolling_automatic_top);

        automaticBottom= (CheckBox) view.
                findViewById(R.id.lecturenotesprefs_hover_scrolling_automatic_bottom);

        // The radio buttons are assigned before any preview can be clicked, so the preview click
        // listeners created above see non-null fields.
        useCircle   = (RadioButton) view.findViewById(R.id.lecturenotesprefs_hover_circle_button);
        
        useCircle.setOnCheckedChangeListener(onCheckedChangeListener);
        
        useArrow0   = (RadioButton) view.findViewById(R.id.lecturenotesprefs_hover_arrow0_button);
        
        useArrow0.setOnCheckedChangeListener(onCheckedChangeListener);
        
        useArrow1   = (RadioButton) view.findViewById(R.id.lecturenotesprefs_hover_arrow1_button);
        
        useArrow1.setOnCheckedChangeListener(onCheckedChangeListener);
        
        useArrow2   = (RadioButton) view.findViewById(R.id.lecturenotesprefs_hover_arrow2_button);
        
        useArrow2.setOnCheckedChangeListener(onCheckedChangeListener);
        
        useArrow3   = (RadioButton) view.findViewById(R.id.lecturenotesprefs_hover_arrow3_button);

        useArrow3.setOnCheckedChangeListener(onCheckedChangeListener);

        manual      = (RadioButton) view.findViewById(R.id.lecturenotesprefs_hover_scrolling_manual);

        manual.setOnCheckedChangeListener(onCheckedChangeListener);

        automatic   = (RadioButton) view.
                findViewById(R.id.lecturenotesprefs_hover_scrolling_automatic);

        automatic.setOnCheckedChangeListener(onCheckedChangeListener);

        sizeText    = (TextView) view.
                findViewById(R.id.lecturenotesprefs_hover_size_text);

        sizeValue   = (TextView) view.
                findViewById(R.id.lecturenotesprefs_hover_size_value);

        // Labels are filled from the loaded fields because each seek bar listener is attached only
        // after setProgress, so it does not fire for the initial thumb position.
        sizeValue.setText(String.format(locale, "%.0f%%", 100.0f * hoverSize));

        opacityText = (TextView) view.
                findViewById(R.id.lecturenotesprefs_hover_opacity_text);

        opacityValue= (TextView) view.
                findViewById(R.id.lecturenotesprefs_hover_opacity_value);

        opacityValue.setText(String.format(locale, "%.0f%%", 100.0f * hoverOpacity));
        
        boundaryText = (TextView) view.
                findViewById(R.id.lecturenotesprefs_hover_scrolling_automatic_boundary_text);

        boundaryText2 = (TextView) view.
                findViewById(R.id.lecturenotesprefs_hover_scrolling_automatic_boundary_text2);

        boundaryValue= (TextView) view.
                findViewById(R.id.lecturenotesprefs_hover_scrolling_automatic_boundary_value);

        boundaryValue.setText(String.format(
                locale, "%.0f%%", 100.0f * hoverScrollingBoundary));

        delayText = (TextView) view.
                findViewById(R.id.lecturenotesprefs_hover_scrolling_automatic_delay_text);

        delayValue = (TextView) view.
                findViewById(R.id.lecturenotesprefs_hover_scrolling_automatic_delay_value);

        // Shows the stored delay exactly as loaded, even when it is not a multiple of 50.
        delayValue.setText(String.format(
                Locale.ENGLISH, "%d\u202f%s", hoverScrollingDelayTime, unitMillisecond));

        velocityText = (TextView) view.
                findViewById(R.id.lecturenotesprefs_hover_scrolling_automatic_velocity_text);

        velocityValue = (TextView) view.
                findViewById(R.id.lecturenotesprefs_hover_scrolling_automatic_velocity_value);

        velocityValue.setText(String.format(
                locale, "%.0f%%", 100.0f * hoverScrollingVelocity));

        size    = (SeekBar) view.findViewById(R.id.lecturenotesprefs_hover_size);

        // A maximum of 99 with the +0.01 offset gives the 0.01 to 1.00 range. For example, a
        // stored 0.50 becomes progress round(0.49 / 0.01) = 49.
        size.setMax(99);

        size.setProgress(Math.round((hoverSize - 0.01f) / 0.01f));

        // Attached after setProgress, so the initial position does not rewrite hoverSize or the
        // previews.
        size.setOnSeekBarChangeListener(sizeSeekBarListener);

        opacity = (SeekBar) view.
                findViewById(R.id.lecturenotesprefs_hover_opacity);

        opacity.setMax(100);

        // Inverse of the opacity mapping; for example, 0.25 gives progress 25.
        opacity.setProgress(Math.round(hoverOpacity / 0.01f));

        opacity.setOnSeekBarChangeListener(opacitySeekBarListener);

        boundary = (SeekBar) view.
                findViewById(R.id.lecturenotesprefs_hover_scrolling_automatic_boundary);

        // A maximum of 29 caps the boundary at 0.30; a value of 0.05 maps to progress round(0.04 /
        // 0.01) = 4.
        boundary.setMax(29);

        boundary.setProgress(Math.round((hoverScrollingBoundary - 0.01f) / 0.01f));

        boundary.setOnSeekBarChangeListener(boundarySeekBarListener);

        delay = (SeekBar) view.
                findViewById(R.id.lecturenotesprefs_hover_scrolling_automatic_delay);

        delay.setMax(40);

        // Integer division truncates; for example, 125 ms gives progress 2. The field itself keeps
        // 125 until the bar is moved, because the listener is attached afterwards.
        delay.setProgress((int) (hoverScrollingDelayTime / 50));

        delay.setOnSeekBarChangeListener(delaySeekBarListener);

        velocity = (SeekBar) view.
                findViewById(R.id.lecturenotesprefs_hover_scrolling_automatic_velocity);

        // A maximum of 9 caps velocity at 1.0; for example, 0.5 gives round(0.4 / 0.1) = 4.
        velocity.setMax(9);

        velocity.setProgress(Math.round((hoverScrollingVelocity - 0.1f) / 0.1f));

        velocity.setOnSeekBarChangeListener(velocitySeekBarListener);

        // Checkboxes

        if (LectureNotesPrefs.getDisplayHoverPencil(context))
        {
            // Only true values are applied. A false preference leaves the check box in whatever
            // state the layout defines.
            displayPencil.setChecked(true);
        }

        if (LectureNotesPrefs.getDisplayHoverPencilDrawingTool(context))
        {
            displayPencilDrawingTool.setChecked(true);
        }

        if (LectureNotesPrefs.getDisplayHoverEraser(context))
        {
            displayEraser.setChecked(true);
        }

        if (LectureNotesPrefs.getDisplayHoverKeyboard(context))
        {
            displayKeyboard.setChecked(true);
        }

        if (LectureNotesPrefs.getDisplayHoverCutter(context))
        {
            displayCutter.setChecked(true);
        }

        if (LectureNotesPrefs.getDisplayHoverHand(context))
        {
            displayHand.setChecked(true);
        }

        // Choose circle or orientation

        if (hoverCircle)
        {
            // Checking a radio button that reports a change runs the shared listener, which writes
            // the same hoverCircle and hoverOrientation values again.
            useCircle.setChecked(true);
        }
        else if (hoverOrientation == 0)
        {
            useArrow0.setChecked(true);
        }
        else if (hoverOrientation == 1)
        {
            useArrow1.setChecked(true);
        }
        else if (hoverOrientation == 2)
        {
            useArrow2.setChecked(true);
        }
        else if (hoverOrientation == 3)
        {
            useArrow3.setChecked(true);
        }
        else
        {
            // An orientation outside 0 to 3 falls back to arrow0. If the button is enabled and
            // reports the change, the listener then replaces the working orientation with 0.
            useArrow0.setChecked(true);
        }

        // Scrolling mode

        if (hoverScrollingMode == LectureNotesPrefs.HoverScrollingMode.Manual)
        {
            // The mode button's listener enables or disables the automatic-only controls to match
            // the mode; the scrolling block below can override that.
            manual.setChecked(true);
        }
        else
        {
            automatic.setChecked(true);
        }

        // Display hover?

        if (displayHover)
        {
            // Checking the box lets the listener enable the dependent controls. The else branch
            // disables them directly instead of relying on a change event from the box.
            display.setChecked(true);
        }
        else
        {
            useCircle.setEnabled(false);

            useArrow0.setEnabled(false);

            useArrow1.setEnabled(false);

            useArrow2.setEnabled(false);

            useArrow3.setEnabled(false);

            sizeText.setEnabled(false);

            size.setEnabled(false);

            sizeValue.setEnabled(false);

            opacityText.setEnabled(false);

            opacity.setEnabled(false);

            opacityValue.setEnabled(false);

            displayPencil.setEnabled(false);

            displayPencilDrawingTool.setEnabled(false);

            displayEraser.setEnabled(false);

            displayKeyboard.setEnabled(false);

            displayCutter.setEnabled(false);

            displayHand.setEnabled(false);
        }

        // Allow hover scrolling?

        if (hoverScrolling)
        {
            // Through the listener, this enables the mode buttons and, in Automatic mode, the
            // automatic controls. Manual mode disables the automatic ones again just below.
            scrolling.setChecked(true);

            if (hoverScrollingMode == LectureNotesPrefs.HoverScrollingMode.Manual)
            {
                automaticLeft.setEnabled(false);

                automaticRight.setEnabled(false);

                automaticTop.setEnabled(false);

                automaticBottom.setEnabled(false);

                boundaryText.setEnabled(false);

                boundaryText2.setEnabled(false);

                boundary.setEnabled(false);

                boundaryValue.setEnabled(false);

                delayText.setEnabled(false);

                delay.setEnabled(false);

                delayValue.setEnabled(false);

                velocityText.setEnabled(false);

                velocity.setEnabled(false);

                velocityValue.setEnabled(false);
            }
        }
        else
        {
            // With scrolling off, each scrolling control is disabled, including both mode buttons.
            manual.setEnabled(false);

            automatic.setEnabled(false);

            automaticLeft.setEnabled(false);

            automaticRight.setEnabled(false);

            automaticTop.setEnabled(false);

            automaticBottom.setEnabled(false);

            boundaryText.setEnabled(false);

            boundaryText2.setEnabled(false);

            boundary.setEnabled(false);

            boundaryValue.setEnabled(false);

            delayText.setEnabled(false);

            delay.setEnabled(false);

            delayValue.setEnabled(false);

            velocityText.setEnabled(false);

            velocity.setEnabled(false);

            velocityValue.setEnabled(false);
        }

        // Checkboxes

        if (LectureNotesPrefs.getHoverScrollingLeftBoundary(context))
        {
            // Edge check boxes are set after their enabled state is decided. Like the per-tool
            // boxes they have no listener and are read when the dialog closes.
            automaticLeft.setChecked(true);
        }

        if (LectureNotesPrefs.getHoverScrollingRightBoundary(context))
        {
            automaticRight.setChecked(true);
        }

        if (LectureNotesPrefs.getHoverScrollingTopBoundary(context))
        {
            automaticTop.setChecked(true);
        }

        if (LectureNotesPrefs.getHoverScrollingBottomBoundary(context))
        {
            automaticBottom.setChecked(true);
        }

        // Set dialog padding

        fullScreen = Communication.willShowFullScreen(view);

        if (fullScreen)
        {
            // The padding branch matches the theme chosen in onPrepareDialogBuilder from the same
            // flag.
            Communication.setFullScreenDialogPadding(view);
        }
        else
        {
            Communication.setDialogPadding(view);
        }

        return view;
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        // Relies on fullScreen from onCreateDialogView, so the theme agrees with the padding
        // already applied to the view.
        if (fullScreen)
        {
            Communication.setFullScreenAlertDialogBuilderTheme(builder);
        }
        else
        {
            Communication.setAlertDialogBuilderTheme(builder);
        }

        // The theme is set first, then the superclass makes its own changes to the builder.
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void showDialog(Bundle state)
    {
        // The dialog exists only after the superclass call, so getDialog can be handed to the
        // full-screen controller here.
        super.showDialog(state);

        if (fullScreen)
        {
            Communication.setFullScreenPreferenceDialogController(getDialog());
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult)
    {
        // Saves only on a positive result. Otherwise the working fields are left as they are and
        // get replaced on the next onCreateDialogView.
        super.onDialogClosed(positiveResult);

        if (positiveResult)
        {
            // Values driven by listeners come from the working fields, while check boxes without
            // listeners are read from their widgets. Disabled controls still contribute their
            // current values.
            LectureNotesPrefs.setHover(context,
                    displayHover,
                    displayPencil.isChecked(),
                    displayPencilDrawingTool.isChecked(),
                    displayEraser.isChecked(),
                    displayKeyboard.isChecked(),
                    displayCutter.isChecked(),
                    displayHand.isChecked(),
                    hoverCircle, hoverOrientation,
                    hoverSize, hoverOpacity,
                    hoverScrolling,
                    hoverScrollingMode,
                    automaticLeft.isChecked(),
                    automaticRight.isChecked(),
                    automaticTop.isChecked(),
                    automaticBottom.isChecked(),
                    hoverScrollingBoundary,
                    hoverScrollingDelayTime,
                    hoverScrollingVelocity);
        }
    }
}
