package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the shrunk support library's navigation helper: up to the parent activity that the
 * manifest names, through support-compat's NavUtils.
 */
public class u {

    public static void a(Activity activity) {
        NavUtils.navigateUpFromSameTask(activity);
    }
}
