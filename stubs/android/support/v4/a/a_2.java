package android.support.v4.a;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Stand-in for the shrunk support library's context helper (drawable and permission look-ups);
 * hands on to support-compat's ContextCompat.
 */
public class a_2 {

    public static Drawable a(Context context, int drawableId) {
        return ContextCompat.getDrawable(context, drawableId);
    }

    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
