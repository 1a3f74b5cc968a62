/*
 * Shows a stored color as a tinted swatch beside a preference row. The color comes either from the
 * persisted int or from the XML default, which onGetDefaultValue reads and onSetInitialValue
 * applies. setColor stores and persists it once the change listener accepts it, and notifyChanged
 * leads to a rebind in which onBindView tints the swatch view with that color and shape.
 */
package com.galverix.lockrotationp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.galverix.lockrotationp.R;
import com.galverix.lockrotationp.support.CheckmarkTinter;

public class ColorPreference extends Preference {

    private int color = 0;

    private int layoutResId = R.layout.pref_color_layout;

    private View colorView;
    private ColorShape shape = ColorShape.CIRCLE;

    public ColorPreference(Context context) {
        super(context);
        initWidgetLayout(null, 0);
    }

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWidgetLayout(attrs, 0);
    }

    public ColorPreference(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        initWidgetLayout(attrs, defStyle);
    }

    private void initWidgetLayout(AttributeSet attrs, int defStyle) {
        setWidgetLayoutResource(layoutResId);
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
    }


    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        colorView = view.findViewById(R.id.color_view);

        CheckmarkTinter.tintView(colorView, color , false, shape);
    }

    @Override
    protected void onClick() {
        super.onClick();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {

        int colorDefault = android.graphics.Color.TRANSPARENT;
        // The default attribute is read as an int; when it cannot be read that way, the swatch
        // falls back to fully transparent.
        int defaultValue = a.getInt(index, colorDefault);
        return defaultValue;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // With no persisted value yet, getPersistedInt yields 0; otherwise the default from
        // onGetDefaultValue is unboxed.
        setColor(restorePersistedValue ? getPersistedInt(0) : (Integer) defaultValue);
    }

    public void setColor(int newColor) {
        if (callChangeListener(newColor)) {
            color = newColor;
            persistInt(newColor);
            notifyChanged();
        }
    }
}
