package com.galverix.lockrotationp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.galverix.lockrotationp.R;
import com.galverix.lockrotationp.support.Logger;

/**
 * Draws a LayerDrawable icon, filling its layer with id background using the set colour and
 * opacity.
 */
public class ColorIconView extends View {

    private LayerDrawable iconDrawable;
    private int color;
    /**
     * Opacity is a percentage from 0 to 100. It starts at 0, so the background is invisible until
     * setOpacity is called.
     */
    private int opacity;

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public ColorIconView(Context context) {
        this(context, null);
    }

    /**
     * Constructor that is called when inflating a view from XML. This is called
     * when a view is being constructed from an XML file, supplying attributes
     * that were specified in the XML file. This version uses a default style of
     * 0, so the only attribute values applied are those in the Context's Theme
     * and the given AttributeSet.
     * <p>
     * <p>
     * The method onFinishInflate() will be called after all children have been
     * added.
     * </p>
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     * @see #View(Context, AttributeSet, int)
     */
    public ColorIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Perform inflation from XML and apply a class-specific base style from a
     * theme attribute. This constructor of View allows subclasses to use their
     * own base style when they are inflating. For example, a Button class's
     * constructor would call this version of the super class constructor and
     * supply <code>R.attr.buttonStyle</code> for <var>defStyle</var>; this
     * allows the theme's button style to modify all of the base view attributes
     * (in particular its background) as well as the Button class's attributes.
     *
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style
     *                 will be applied (beyond what is included in the theme). This may
     *                 either be an attribute resource, whose value will be retrieved
     *                 from the current theme, or an explicit style resource.
     * @see #View(android.content.Context, android.util.AttributeSet, int)
     */
    public ColorIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getColor() {
        return color;
    }

    public LayerDrawable getIconDrawable() {
        return iconDrawable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any exception here is swallowed, so a bad drawable leaves the view blank rather than
        // crashing.
        try {
            super.onDraw(canvas);

            // Wipes earlier pixels so that a translucent background does not stack on the last
            // frame.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            if (getIconDrawable() != null) {
                LayerDrawable iconLayer = getIconDrawable();

                // The icon is stretched to fill the whole view on every draw.
                Rect bounds = new Rect(0, 0, getWidth(), getHeight());

                // The background layer must exist and be a GradientDrawable, or the draw is
                // silently aborted.
                GradientDrawable backgroundDrawable = (GradientDrawable) iconLayer.findDrawableByLayerId(R.id.background);
                backgroundDrawable.setColor(color);
                // Converts percent to 0..255 alpha with integer division, so 50 becomes 127 and
                // 100 becomes 255.
                backgroundDrawable.setAlpha(opacity * 255 / 100);
                Logger.logDebug("color: " + color + "- opacity: " + opacity * 255 / 100);
                iconLayer.setBounds(bounds);
                iconLayer.draw(canvas);
            }

        } catch (Exception exc) {
        }
    }

    /**
     * Does not invalidate. The caller must trigger a redraw to see the new colour.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public void setIconDrawable(LayerDrawable iconDrawable) {
        this.iconDrawable = iconDrawable;
    }

    /**
     * Does not invalidate either, and the value is expected to be in the 0..100 range.
     */
    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

}
