/*
 * Each chained call goes straight to a framework AlertDialog.Builder and returns this, so b() and
 * c() give a framework AlertDialog.
 */
package android.support.v7.app.b;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the shrunk support library's alert dialog builder, over the framework
 * AlertDialog.Builder.
 */
public class a_2 {

    private final AlertDialog.Builder builder;

    public a_2(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    /** Icon. */
    public a_2 b(int iconId) {
        builder.setIcon(iconId);
        return this;
    }

    /** Title. */
    public a_2 a(int titleId) {
        builder.setTitle(titleId);
        return this;
    }

    /** Content view. */
    public a_2 b(View view) {
        builder.setView(view);
        return this;
    }

    /** Negative button. */
    public a_2 b(int textId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(textId, listener);
        return this;
    }

    /** Positive button. */
    public a_2 a(int textId, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(textId, listener);
        return this;
    }

    public a_2 a(DialogInterface.OnCancelListener listener) {
        builder.setOnCancelListener(listener);
        return this;
    }

    /** Create. */
    public AlertDialog b() {
        return builder.create();
    }

    /** Create and show. */
    public AlertDialog c() {
        return builder.show();
    }
}
