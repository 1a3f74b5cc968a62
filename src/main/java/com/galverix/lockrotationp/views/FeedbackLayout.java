/*
 * Inflates the feedback form into itself and returns the typed text through getContent; the
 * attach-log checkbox is hidden unless Logger has debug enabled.
 */
package com.galverix.lockrotationp.views;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galverix.lockrotationp.R;
import com.galverix.lockrotationp.support.Logger;

public class FeedbackLayout extends RelativeLayout {


    public FeedbackLayout(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.feedback, this);
        CheckBox attachLog = findViewById(R.id.attach_log);
        if (!Logger.debugEnabled) {
            attachLog.setVisibility(View.GONE);
        }
    }

    public String getContent() {
        TextView feedbackContent = findViewById(R.id.feedback_content);
        // Returns an empty string instead of null when the field holds no text.
        return feedbackContent.getText() == null ? "" : feedbackContent.getText().toString();
    }

}
