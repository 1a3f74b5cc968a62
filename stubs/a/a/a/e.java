package a.a.a;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Stand-in for a small hint library: a text in a framework PopupWindow that points at a view. The
 * popup is shown once the view is attached to a window, so a view not laid out yet is no error.
 */
public class e {

    private final View anchor;
    private final PopupWindow popup;

    private e(Context context, View anchor, String text) {
        this.anchor = anchor;
        TextView content = new TextView(context);
        content.setText(text);
        content.setTextColor(0xFFFFFFFF);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(0xE0263238));
    }

    /** Shows the hint below its view; a tap outside closes it. */
    public void a() {
        anchor.post(new Runnable() {
            @Override
            public void run() {
                popup.showAsDropDown(anchor);
            }
        });
    }

    public static class a_2 {

        private final Context context;
        private View anchor;
        private String text;

        public a_2(Context context) {
            this.context = context;
        }

        /** The view the hint points at. */
        public a_2 a(View anchor) {
            this.anchor = anchor;
            return this;
        }

        /** The hint's text. */
        public a_2 a(String text) {
            this.text = text;
            return this;
        }

        /** Builds the hint. */
        public e a() {
            return new e(context, anchor, text);
        }
    }
}
