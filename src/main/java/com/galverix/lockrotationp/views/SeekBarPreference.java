/*
 * Preference row with a seek bar that hands the widget work to a SeekBarHelper, built in init with
 * the XML attributes and this preference as its ProgressListener. The helper reports each new
 * value back through onProgressChanged. Binding, enabling, dependency changes and initial-value
 * setup are forwarded to the helper, so init must run in every constructor before any of them.
 */
package com.galverix.lockrotationp.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.galverix.lockrotationp.R;

public class SeekBarPreference extends Preference implements ProgressListener {

	private SeekBarHelper helper;

	
	public SeekBarPreference(Context context) {
		super(context);
		init(null);
	}

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	@TargetApi(21)
	public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		setLayoutResource(R.layout.preference_seekbar);
		helper = new SeekBarHelper(getContext(), attrs, this);
	}

	@Override
	public void onProgressChanged(int progress) {
		// When the change listener returns false, the value is rejected: nothing is persisted and
		// the row is not refreshed.
		if (callChangeListener(progress)) {
			persistInt(progress);
			notifyChanged();
		}

	}

	public void setProgress(int value){
		helper.setProgress(value);
	}

	@Override
	public void onBindView(View view) {
        super.onBindView(view);
        helper.onBindView(view);
	}

	@Override
	public void onDependencyChanged(Preference dependency, boolean disableDependent) {
		super.onDependencyChanged(dependency, disableDependent);
        helper.onDependencyChanged(dependency, disableDependent);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
	  String def = a.getString(index);
	  Integer value = null;
	  try {
		  // A missing or non-numeric default leaves value null, because the exception from parsing
		  // is swallowed.
		  value = Integer.parseInt(def.toString());
	  }
	  catch(Exception exc) {}
	  return value;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
	  // Half the span rather than the midpoint: with min 10 and max 100 this gives 45, and it is
	  // used only when nothing has been persisted yet.
	  int defaultIntegerValue = (helper.getMaxValue() - helper.getMinValue()) / 2;
	  if (restoreValue) {
	    helper.setCurrentValue(getPersistedInt(defaultIntegerValue));
	  } else {
	    helper.onSetInitialValue(restoreValue, defaultValue);
	  }
	}

	@Override
	public void setEnabled(boolean enabled) {
	  super.setEnabled(enabled);
	  helper.setEnabled(enabled);    
	}

    @Override
    public void setKey(String key) {
        // The Preference keeps the key for persisting; the helper gets it and the current context.
        super.setKey(key);
        helper.key = key;
        helper.context = getContext();
    }
 
}
