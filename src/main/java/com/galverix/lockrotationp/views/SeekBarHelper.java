/*
 * Holds a seek bar preference's value apart from its view, so the value can be set before any view
 * exists and is shown once a view is bound. The bar itself counts from 0, so the real value is
 * kept and shown on the bar offset by minValue. onBindView must run before the bar reflects
 * anything, and only the user's drags reach the listener.
 */
package com.galverix.lockrotationp.views;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galverix.lockrotationp.R;

/**
 * Keeps a seek bar preference's range (android:min and android:max, 0 to 100 when absent) and value,
 * binds them to the seek bar of layout preference_seekbar and reports the user's moves.
 */
public class SeekBarHelper implements SeekBar.OnSeekBarChangeListener {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	/**
	 * Set by SeekBarPreference.setKey.
	 */
	String key;
	Context context;

	private final ProgressListener listener;
	private int minValue = 0;
	private int maxValue = 100;
	private int currentValue;
	private boolean enabled = true;
	private SeekBar seekBar;
	private TextView valueText;

	public SeekBarHelper(Context context, AttributeSet attrs, ProgressListener listener) {
		this.listener = listener;
		if (attrs != null) {
			minValue = attrs.getAttributeIntValue(ANDROID_NS, "min", minValue);
			maxValue = attrs.getAttributeIntValue(ANDROID_NS, "max", maxValue);
		}
		// With no saved or default value, the preference starts at its lowest allowed value.
		currentValue = minValue;
	}

	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public void setCurrentValue(int value) {
		currentValue = value;
		showValue();
	}

	public void setProgress(int value) {
		setCurrentValue(value);
	}

	/**
	 * Takes the XML default as the value; none leaves the value as it is.
	 */
	public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// restoreValue is not consulted, and a non-null default must be an Integer or the cast
		// throws.
		if (defaultValue != null) {
			setCurrentValue((Integer) defaultValue);
		}
	}

	public void onBindView(View view) {
		seekBar = view.findViewById(R.id.seekbar);
		valueText = view.findViewById(R.id.seekbar_value);
		// The bar spans only the width of the range: min 50 and max 150 give a bar max of 100.
		seekBar.setMax(maxValue - minValue);
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setEnabled(enabled);
		showValue();
	}

	private void showValue() {
		if (seekBar != null) {
			// Until onBindView has run there is no bar, so the value is only kept. For example,
			// value 100 on a 50..150 range sets progress 50.
			seekBar.setProgress(currentValue - minValue);
			valueText.setText(String.valueOf(currentValue));
		}
	}

	public void onDependencyChanged(Preference dependency, boolean disableDependent) {
		setEnabled(!disableDependent);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (seekBar != null) {
			seekBar.setEnabled(enabled);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// showValue moves the bar itself with fromUser false, so only real drags update the value
		// and notify the listener. Progress 25 with min 50 gives 75.
		if (fromUser) {
			currentValue = progress + minValue;
			valueText.setText(String.valueOf(currentValue));
			listener.onProgressChanged(currentValue);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
