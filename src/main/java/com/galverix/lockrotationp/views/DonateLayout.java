/*
 * Inflates the donation layout into itself and hides all five amount buttons, so only the rest of
 * that layout shows.
 */
package com.galverix.lockrotationp.views;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.galverix.lockrotationp.R;

public class DonateLayout extends RelativeLayout {

    public DonateLayout(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.donate, this);
        // GONE rather than INVISIBLE, so the hidden buttons take no space in the relative layout.
        findViewById(R.id.com_galverix_lockrotation_donate_two_dolar).setVisibility(View.GONE);
        findViewById(R.id.com_galverix_lockrotation_donate_five_dolar).setVisibility(View.GONE);
        findViewById(R.id.com_galverix_lockrotation_donate_ten_dolar).setVisibility(View.GONE);
        findViewById(R.id.com_galverix_lockrotation_donate_twenty_dolar).setVisibility(View.GONE);
        findViewById(R.id.com_galverix_lockrotation_donate_fifty_dolar).setVisibility(View.GONE);
    }
}
