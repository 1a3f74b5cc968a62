package com.galverix.lockrotationp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.android.vending.billing.StoreBilling;
import com.galverix.lockrotationp.R;
import com.galverix.lockrotationp.support.DonationSkus;
import com.galverix.lockrotationp.views.DonateLayout;
import com.galverix.lockrotationp.views.FeedbackLayout;

import java.util.Map;

/**
 * Base of the app's screens: runs their set-up hooks and holds the store connection for purchases,
 * donations and feedback.
 */
public class BaseActivity extends android.support.v7.app.e {

    private StoreBilling billing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActivity(savedInstanceState);
    }

    /**
     * The screen's set-up; by default it hands on to initContent.
     */
    public void initActivity(Bundle savedInstanceState) {
        initContent(savedInstanceState);
    }

    public void initContent(Bundle savedInstanceState) {
    }

    /**
     * Runs once the screen's layout is set; the settings screen needs nothing beyond its layout
     * and theme.
     */
    public void setupLayout() {
    }

    /**
     * Runs once the screen's layout is set; the preferences set themselves up in their fragment.
     */
    public void setupPrefs() {
    }

    private StoreBilling billing() {
        if (billing == null) {
            billing = new StoreBilling();
        }
        return billing;
    }

    /**
     * The products the store lists, sku to price text.
     */
    public Map<String, String> getStoreProducts() {
        return billing().getProducts();
    }

    public boolean isPurchased(String sku) {
        return billing().isPurchased(sku);
    }

    /**
     * A feature sold as sku is unlocked once it is bought.
     */
    public boolean isFeatureUnlocked(String sku) {
        return isPurchased(sku);
    }

    public void unlockFeature(String sku) {
        buy(sku);
    }

    private void buy(String sku) {
        if (!billing().buy(sku)) {
            Toast.makeText(this, R.string.not_paid, Toast.LENGTH_LONG).show();
        }
    }

    private RadioButton donateOption(View donateLayout, String sku) {
        return donateLayout.findViewById(
                getResources().getIdentifier(sku.replace('.', '_'), "id", getPackageName()));
    }

    /**
     * Offers the donations that the store lists, with their price, and buys the checked one.
     */
    public void openDonate() {
        final DonateLayout donateLayout = new DonateLayout(this);
        Map<String, String> products = getStoreProducts();
        for (String sku : DonationSkus.extendedSkus) {
            if (products.containsKey(sku)) {
                RadioButton option = donateOption(donateLayout, sku);
                option.setText(products.get(sku));
                option.setVisibility(View.VISIBLE);
            }
        }
        new android.support.v7.app.b.a_2(this)
                .a(R.string.donate)
                .b(donateLayout)
                .a(R.string.donate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (String sku : DonationSkus.extendedSkus) {
                            if (donateOption(donateLayout, sku).isChecked()) {
                                buy(sku);
                            }
                        }
                    }
                })
                .b(android.R.string.cancel, null)
                .c();
    }

    /**
     * Hands the typed feedback to a share chooser.
     */
    public void sendFeedback() {
        final FeedbackLayout feedbackLayout = new FeedbackLayout(this);
        new android.support.v7.app.b.a_2(this)
                .a(R.string.feedback)
                .b(feedbackLayout)
                .a(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        intent.putExtra(Intent.EXTRA_TEXT, feedbackLayout.getContent());
                        startActivity(Intent.createChooser(intent, getString(R.string.feedback)));
                    }
                })
                .b(android.R.string.cancel, null)
                .c();
    }

    /**
     * Ends the store connection; a second call finds none and does nothing.
     */
    public void release() {
        if (billing != null) {
            billing.endConnection();
            billing = null;
        }
    }
}
