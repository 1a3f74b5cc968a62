package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the shrunk support library's activity base: g() gives the action bar, here the
 * framework one that the theme provides.
 */
public class e extends Activity {

    public a_2 g() {
        return new a_2(getActionBar());
    }
}
