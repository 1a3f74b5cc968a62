/*
 * Drives the settings screen through its controls and checks the effects in three places. These
 * are the intents and services started, the dialogs and toasts shown, and the values read back
 * through SettingsClient, which all come back as strings. launch builds a fresh activity, idles
 * the main looper and keeps the controller so a test can pause and resume it. A test that
 * relaunches gets a new activity each time, and the static store products are emptied after each
 * test.
 */
package com.galverix.lockrotationp.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;

import com.android.vending.billing.StoreBilling;
import com.galverix.lockrotationp.R;
import com.galverix.lockrotationp.provider.SettingsClient;
import com.galverix.lockrotationp.services.LockRotateAccessibilityService;
import com.galverix.lockrotationp.services.MainService;
import com.galverix.lockrotationp.views.AboutView;
import com.galverix.lockrotationp.views.ColorPreference;
import com.galverix.lockrotationp.views.SeekBarPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SettingsActivity> controller;

    @After
    public void clearStore() {
        // products is static, so a price added by one test would otherwise show up in the donate
        // dialog of the next.
        StoreBilling.products.clear();
    }

    private SettingsActivity launch() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Posted work, such as the first-start hint popup and preference loading, runs only when
        // the looper is idled here.
        shadowOf(app.getMainLooper()).idle();
        return controller.get();
    }

    private static Preference pref(SettingsActivity activity, String key) {
        return ((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.prefs)).findPreference(key);
    }

    private static void click(SettingsActivity activity, String key) {
        Preference preference = pref(activity, key);
        // Calls the click listener directly, so a preference without one throws instead of doing
        // nothing.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static Switch serviceSwitch(SettingsActivity activity) {
        return (Switch) activity.findViewById(R.id.switchForActionBar);
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Dialog buttons post their work, so the looper is idled before any results are checked.
        shadowOf(app.getMainLooper()).idle();
    }

    private String stored(String key) {
        // A missing key gives null.
        return SettingsClient.getSetting(app, key, null);
    }

    @Test
    public void launchShowsSettingsStoppedServiceAndHintOnce() {
        SettingsActivity activity = launch();
        assertEquals(activity.getString(R.string.stop_msg), activity.getTitle());
        assertFalse(serviceSwitch(activity).isChecked());
        assertNotNull(pref(activity, "icon_scale"));
        // The hint popup shows on first start, and FIRST_INSTALL_START is then saved as "false" so
        // the hint is not shown again.
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals("false", stored("FIRST_INSTALL_START"));
    }

    @Test
    public void serviceSwitchAsksForOverlayThenStartsAndStops() {
        // Overlay permission starts out refused, so switching the service on must first ask for
        // it.
        ShadowSettings.setCanDrawOverlays(false);
        SettingsActivity activity = launch();
        Switch serviceSwitch = serviceSwitch(activity);

        serviceSwitch.setChecked(true);
        assertEquals(activity.getString(R.string.draw_over_others_alert), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // The result of the permission screen comes back under request code 102.
        assertEquals(102, request.requestCode);
        // A result that arrives while the permission is still refused turns the switch back off
        // and starts nothing.
        shadowOf(activity).receiveResult(request.intent, 0, null); // still refused
        assertFalse(serviceSwitch.isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        serviceSwitch.setChecked(true);
        request = shadowOf(activity).getNextStartedActivityForResult();
        // Granting the permission before the result arrives lets the same request path go on to
        // start MainService.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request.intent, 0, null);
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("true", stored("START_SERVICE_MANUALLY"));
        assertEquals(activity.getString(R.string.start_msg), activity.getTitle());
        assertTrue(serviceSwitch.isChecked());
        // With the service running, the floating rotation icon is expected to be visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.icon_rotation).getVisibility());

        // Switching off needs no permission: the service stops and the saved flag goes back to
        // "false".
        serviceSwitch.setChecked(false);
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("false", stored("START_SERVICE_MANUALLY"));
        assertEquals(activity.getString(R.string.stop_msg), activity.getTitle());
    }

    @Test
    public void iconSettingsPreviewRestoreAndSave() {
        SettingsActivity activity = launch();
        ColorPreference color = (ColorPreference) pref(activity, "color_icon");
        click(activity, "color_icon");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's first child group holds the hues, and the first of them is red.
        ViewGroup hues = (ViewGroup) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        hues.getChildAt(0).performClick(); // red
        // A picked hue is saved at once as a preview, before the dialog closes.
        assertEquals(String.valueOf(Color.RED), stored("color_icon"));
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Cancel writes the previous white back to both the provider and the preference's
        // SharedPreferences.
        assertEquals(String.valueOf(Color.WHITE), stored("color_icon"));
        assertEquals(Color.WHITE, color.getSharedPreferences().getInt("color_icon", 0));

        Preference scale = pref(activity, "icon_scale");
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.prefs);
        SeekBar bar = (SeekBar) scale.getView(null, fragment.getListView()).findViewById(R.id.seekbar);
        // The scale preference spans 50 to 150 with 100 as its value, and the bar counts from 0,
        // so it shows 100 minus 50, which is 50.
        assertEquals(50, bar.getProgress()); // 100 on a 50..150 bar
        // A user move to 25 on that bar means 25 plus 50, so 75 is stored.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 25, true);
        assertEquals("75", stored("icon_scale"));
        SeekBarPreference made = new SeekBarPreference(activity); // one made in code keeps its key
        // setKey also passes the key to the preference's SeekBarHelper, which has no other way to
        // learn it. A move to 42 is then saved under that key.
        made.setKey("made_in_code");
        fragment.getPreferenceScreen().addPreference(made);
        made.onProgressChanged(42);
        assertEquals(42, made.getSharedPreferences().getInt("made_in_code", 0));

        Preference position = pref(activity, "icon_position");
        // The listener is called directly, and the chosen position is expected to be saved exactly
        // as given.
        position.getOnPreferenceChangeListener().onPreferenceChange(position, "5");
        assertEquals("5", stored("icon_position"));
    }

    @Test
    public void resetSwitchNeedsAccessibilityAndFollowsIt() {
        SettingsActivity activity = launch();
        SwitchPreference reset = (SwitchPreference) pref(activity, "reset_after_switch_app");
        // Turning the reset switch on while accessibility is off opens the AboutView explanation
        // instead.
        reset.getOnPreferenceChangeListener().onPreferenceChange(reset, true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getView() instanceof AboutView);
        // OK opens the accessibility settings for a result under code 101, and the switch value
        // stays "false" in the meantime.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, request.intent.getAction());
        assertEquals(101, request.requestCode);
        assertEquals("false", stored("reset_after_switch_app"));

        // The short form of the component name is used here. ComponentName.unflattenFromString
        // reads that form too, so AppUtils.isServiceEnabled matches either form.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, LockRotateAccessibilityService.class).flattenToShortString());
        // Coming back to the screen rereads the accessibility state, which turns the switch on and
        // saves "true".
        controller.pause().resume();
        assertTrue(reset.isChecked());
        assertEquals("true", stored("reset_after_switch_app"));
    }

    @Test
    public void guideEntriesFollowDeviceAndLinksOpen() {
        SettingsActivity activity = launch();
        // With the default build manufacturer, no device guide entry is present.
        assertNull(pref(activity, "miui_1"));
        // glance opens the store page of the package it names, through the same market details URI
        // that AppUtils.openAppPage builds.
        click(activity, "glance");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.galverix.glance", store.getDataString());
        click(activity, "battery_optimize");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // A manufacturer that the screen has a guide for gives the guide category its title and
        // the entry its summary.
        ShadowBuild.setManufacturer("samsung");
        activity = launch();
        assertEquals(activity.getString(R.string.samsung), pref(activity, "guide").getTitle());
        assertEquals(activity.getText(R.string.samsung_sum), pref(activity, "miui_1").getSummary());

        // nothing left to guide: the category goes
        ShadowBuild.setManufacturer("Google");
        // With no manufacturer guide, the hidenotification package installed and battery
        // optimization already ignored, the guide is left with nothing to show, so the whole
        // category is expected to be removed.
        PackageInfo hider = new PackageInfo();
        hider.packageName = "com.galverix.hidenotification";
        shadowOf(app.getPackageManager()).installPackage(hider);
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        activity = launch();
        assertNull(pref(activity, "guide"));
        // Entries outside the guide category stay.
        assertNotNull(pref(activity, "glance"));
    }

    @Test
    public void feedbackSharesTypedText() {
        SettingsActivity activity = launch();
        click(activity, "feedback");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView().findViewById(R.id.feedback_content)).setText("Icon too small");
        // Sending wraps an ACTION_SEND intent carrying the typed text in a chooser, as
        // BaseActivity.sendFeedback builds it.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Icon too small", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void donateListsStoreOptionsAndBuyIsRefused() {
        // Only this sku is listed in the store, so only its option is expected to show, labelled
        // with its price.
        StoreBilling.products.put("com.galverix.lockrotation.donate.five_dolar", "$5.00");
        SettingsActivity activity = launch();
        click(activity, "donate");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View layout = shadowOf(dialog).getView();
        // The option's view id is the sku with dots turned into underscores, the name
        // BaseActivity.donateOption looks up.
        RadioButton five = (RadioButton) layout.findViewById(R.id.com_galverix_lockrotation_donate_five_dolar);
        assertEquals(View.VISIBLE, five.getVisibility());
        assertEquals("$5.00", five.getText().toString());
        // An option whose sku the store does not list stays hidden.
        assertEquals(View.GONE, layout.findViewById(R.id.com_galverix_lockrotation_donate_ten_dolar).getVisibility());
        five.setChecked(true);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The store refuses the purchase here, so buy shows the not_paid toast.
        assertEquals(activity.getString(R.string.not_paid), ShadowToast.getTextOfLatestToast());
    }
}
