package com.galverix.lockrotationp.views;

import android.content.Context;
import android.widget.RelativeLayout;

import com.galverix.lockrotationp.R;

/**
 * Says why the accessibility service is needed and that OK opens the accessibility settings.
 */
public class AboutView extends RelativeLayout {

    public AboutView(Context context) {
        super(context);
        inflate(context, R.layout.about, this);
    }
}
