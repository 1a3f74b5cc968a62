package android.support.v7.app;

import android.app.ActionBar;
import android.view.View;

/**
 * Stand-in for the shrunk support library's action bar, over the framework ActionBar.
 */
public class a_2 {

    private final ActionBar actionBar;

    a_2(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Up arrow. */
    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Title. */
    public void b(boolean showTitle) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
    }

    /** Custom view shown. */
    public void c(boolean showCustom) {
        actionBar.setDisplayShowCustomEnabled(showCustom);
    }

    /** Custom view from a layout. */
    public void a(int layoutId) {
        actionBar.setCustomView(layoutId);
    }

    /** The custom view. */
    public View a() {
        return actionBar.getCustomView();
    }
}
