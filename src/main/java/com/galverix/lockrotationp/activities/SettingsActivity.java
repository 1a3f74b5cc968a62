/*
 * Hosts the app's settings screen: an action-bar switch starts and stops MainService, and a nested
 * preference fragment edits the stored options. On Android M and later, turning the switch on
 * first checks the draw-over-other-apps permission. If that permission is missing, the permission
 * screen opens with request 102, and onActivityResult resumes the toggle once it is granted. The
 * activity tracks the service in serviceEnabled, seeded from AppUtils.isServiceRunning when the
 * menu is built and flipped only by toggleService. The fragment saves changes to
 * SyncedPreferences, keeps the reset_after_switch_app switch matched to whether
 * LockRotateAccessibilityService is enabled, and builds a device-specific guide category that it
 * removes unless some entry sets guideVisible.
 */
package com.galverix.lockrotationp.activities;

import a.a.a.e;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.c_2;
import com.galverix.lockrotationp.R;
import com.galverix.lockrotationp.device.DeviceInfo;
import com.galverix.lockrotationp.device.OverlayPermission;
import com.galverix.lockrotationp.provider.LockRotationApp;
import com.galverix.lockrotationp.provider.SyncedPreferences;
import com.galverix.lockrotationp.services.LockRotateAccessibilityService;
import com.galverix.lockrotationp.services.MainService;
import com.galverix.lockrotationp.support.AppUtils;
import com.galverix.lockrotationp.support.Logger;
import com.galverix.lockrotationp.views.AboutView;
import com.galverix.lockrotationp.views.ColorPreference;
import com.galverix.lockrotationp.views.SeekBarPreference;

import java.util.HashMap;

public class SettingsActivity extends BaseActivity {

    /**
     * The activity's record of whether MainService runs, read from AppUtils.isServiceRunning in
     * onCreateOptionsMenu and afterwards changed only by toggleService, so the action-bar listener
     * branches on this value rather than on the switch position.
     */
    private boolean serviceEnabled;
    private Switch serviceSwitch;
    private WindowManager windowManager;
    /**
     * Check if overlay permission granted
     */
    private boolean overlayGranted = false;

    /**
     * Update title and switch to the state of the main service
     *
     * @param state state of main service
     */
    private void updateState(boolean state) {
        // The catch logs and keeps the activity alive if the title or switch cannot be set, for
        // example when serviceSwitch has not been assigned yet because the menu is not built.
        try {
            if (state) {
                setTitle(R.string.start_msg);
                // setChecked fires the switch listener only when the checked state actually
                // changes, so calls that set the state the user just chose do not toggle again.
                serviceSwitch.setChecked(true);
            } else {
                setTitle(R.string.stop_msg);
                serviceSwitch.setChecked(false);
            }
        } catch (Exception error) {
            Logger.logError(error.getMessage());
        }
    }

    /**
     * Starts or stops the main service and flips the stored state
     */
    private void toggleService() {
        // Holds the new state, the opposite of serviceEnabled before the flip, and is passed to
        // updateState so title and switch show where the service is going.
        boolean startService = true;
        if (serviceEnabled) {
            startService = false;
            LockRotationApp.stopService();
        } else {
            LockRotationApp.startService(new HashMap<>());
            // FIRST_USE_START defaults to true and is saved false right after, so rotationIcon is
            // shown and the builder chain runs only on the first start ever; every later start
            // hides the icon.
            if (settings.getBoolean("FIRST_USE_START", true)) {
                rotationIcon.setVisibility(View.VISIBLE);
                new e.a_2(SettingsActivity.this)
                        .a(rotationIcon)
                        .a(getString(R.string.guide_use))
                        .a()
                        .a();

                settings.saveBoolean("FIRST_USE_START", false);
            } else {
                rotationIcon.setVisibility(View.GONE);
            }
        }

        // The flip comes after the start or stop call, so if either throws, serviceEnabled keeps
        // its old value and the exception leaves this method.
        serviceEnabled = !serviceEnabled;
        updateState(startService);
    }

    /**
     * Assigned in initActivity and read by toggleService and onCreateOptionsMenu for the one-time
     * flags FIRST_USE_START and FIRST_INSTALL_START.
     */
    SyncedPreferences settings;
    /**
     * Hidden during initActivity and made visible only by the first service start in
     * toggleService.
     */
    ImageView rotationIcon;

    /**
     * Sets up the layout, list styling and donate button
     */
    @SuppressLint("NewApi")
    @Override
    public void initActivity(Bundle savedInstanceState) {
        // Everything runs inside one try, so an exception at any step logs a message and skips the
        // steps after it, including the donate text.
        try {
            setContentView(R.layout.settings_activity);
            settings = LockRotationApp.getOrCreateSettings(SettingsActivity.this);
            rotationIcon = findViewById(R.id.icon_rotation);
            rotationIcon.setVisibility(View.GONE);

            // setNavigationBarColor exists only from API 21 on, and the list divider styling is
            // tied to that same check.
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));

                ListView lv = this.findViewById(android.R.id.list);
                // Draws a 1-pixel opaque gray line between rows of the layout's android.R.id.list
                // ListView.
                lv.setDivider(new ColorDrawable(0xFF888888));
                lv.setDividerHeight(1);
            }

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            setupLayout();
            setupPrefs();

            View mainLayout = findViewById(R.id.donate);
            TextView txtDonate = findViewById(R.id.txtDonate);
            // Looks up the store text for the donate product id; a null result, meaning the id is
            // absent from the map, falls through to the plain donate label.
            String price = getStoreProducts().get("com.galverix.lockrotation.donate.five_dolar");
            Logger.logDebug("discount: " + price);

            // Only a price string that contains "Discount" replaces the default label; any other
            // text, or null, shows R.string.donate.
            if (price != null && price.contains("Discount")) {
                txtDonate.setText(price);
            } else {
                txtDonate.setText(R.string.donate);
            }

            mainLayout.setVisibility(View.GONE);
            mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDonate();
                }
            });
        } catch (Exception error) {
            Logger.logError("initActivity: " + error.getMessage());
        }
    }

    /**
     * Only request 102, the overlay permission screen opened from the action-bar switch on Android
     * M and later, is handled here. Settings.canDrawOverlays is an API 23 call, which is why lint
     * is suppressed.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 102) {
            try {
                // When the permission came back granted, the toggle the user asked for is carried
                // out. Otherwise updateState(false) unchecks the switch, and the listener it fires
                // does nothing because serviceEnabled and overlayGranted are both false.
                if (Settings.canDrawOverlays(SettingsActivity.this)) {
                    overlayGranted = true;
                    toggleService();
                } else {
                    overlayGranted = false;
                    updateState(false);
                }
            } catch (Exception error) {
                Logger.logError(error.getMessage());
            }
        }
    }

    /**
     * Init menu in action bar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.settings_menu, menu);

            MenuItem checkableMenu = menu.findItem(R.id.myswitch);
            // The switch lives in the action view of the myswitch menu item, so serviceSwitch is
            // available only after this method has run.
            serviceSwitch = MenuItemCompat.getActionView(checkableMenu).findViewById(R.id.switchForActionBar);

            // The switch is set to the real service state before the listener is attached, so this
            // initial setChecked cannot start or stop the service.
            serviceEnabled = AppUtils.isServiceRunning(SettingsActivity.this, MainService.class);
            updateState(serviceEnabled);
            serviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @SuppressLint("NewApi")
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // The permission check applies only when the service is off and the user turns
                    // the switch on. For example, on Android M without the permission,
                    // overlayGranted stays false, nothing toggles, and the outcome is settled in
                    // onActivityResult for request 102.
                    if (!serviceEnabled) {
                        if (isChecked) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (!OverlayPermission.canDrawOverlays(getApplicationContext())) {
                                    Toast.makeText(getApplicationContext(), R.string.draw_over_others_alert, 5).show();

                                    Intent intent = OverlayPermission.getIntent(getApplicationContext(), getPackageName());
                                    startActivityForResult(intent, 102);
                                } else {
                                    overlayGranted = true;
                                }
                            } else {
                                overlayGranted = true;
                            }
                        }
                    }
                    // When the service is running, any change stops it. When it is off, it starts
                    // only once overlayGranted is true, which holds on every device below M and on
                    // M and later once the permission is present.
                    if (overlayGranted || serviceEnabled) {
                        toggleService();
                    }
                }
            });

            // FIRST_INSTALL_START defaults to true and is then saved false, so the builder chain
            // aimed at serviceSwitch runs only the first time the menu is created.
            if (settings.getBoolean("FIRST_INSTALL_START", true)) {
                new e.a_2(SettingsActivity.this)
                        .a(serviceSwitch)
                        .a(getString(R.string.start_service))
                        .a()
                        .a();
                settings.saveBoolean("FIRST_INSTALL_START", false);
            }

            MenuItem removeAds = menu.findItem(R.id.disableads);
            if (!isPurchased("com.galverix.lockrotation.noads")) {
                removeAds.setVisible(false);
            } else {
                removeAds.setVisible(false);
            }
        } catch (Exception error) {
            Logger.logError(error.getMessage());
        }
        // Returns true even after an exception, so whatever was inflated is still displayed.
        return true;
    }

    @Override
    public void onDestroy() {
        // release runs before the superclass call on both onDestroy and onStop; an exception in
        // either step is logged instead of propagating.
        try {
            release();
            super.onDestroy();
        } catch (Exception error) {
            Logger.logError(error.getMessage());
        }
    }

    @Override
    public void onStop() {
        try {
            release();
            super.onStop();
        } catch (Exception error) {
            Logger.logError(error.getMessage());
        }
    }

    /**
     * Preference screen backed by the XML main_settings. It acts as change and click listener for
     * its entries, saves values through SyncedPreferences, and routes accessibility and app-page
     * actions to system screens or to the hosting SettingsActivity.
     */
    public static class PrefsFragment extends PreferenceFragment implements
            Preference.OnPreferenceChangeListener,
            Preference.OnPreferenceClickListener {

        /**
         * Shown when reset_after_switch_app is turned on while LockRotateAccessibilityService is
         * disabled. Cancel, back-out and OK all uncheck the switch and save false. OK also opens
         * the system accessibility settings with request 101, which this fragment's
         * onActivityResult uses to set the switch from the service's real state.
         */
        private void showAccessibilityDialog() {
            try {
                final SyncedPreferences pref = LockRotationApp.getOrCreateSettings(getActivity());
                final SwitchPreference requestAccessibility = (SwitchPreference) findPreference("reset_after_switch_app");

                AboutView about = new AboutView(getActivity());
                android.support.v7.app.b.a_2 builder = new android.support.v7.app.b.a_2(getActivity());
                builder.b(R.mipmap.ic_launcher);
                builder.a(R.string.app_name);
                builder.b(about);
                builder.b(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestAccessibility.setChecked(false);
                        pref.saveBoolean("reset_after_switch_app", false);
                        dialog.dismiss();
                    }
                });
                builder.a(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestAccessibility.setChecked(false);
                        pref.saveBoolean("reset_after_switch_app", false);
                        dialog.dismiss();
                    }
                });
                builder.a(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            requestAccessibility.setChecked(false);
                            pref.saveBoolean("reset_after_switch_app", false);

                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            // Started from the fragment, so the result with code 101 comes back to
                            // PrefsFragment.onActivityResult.
                            startActivityForResult(intent, 101);
                        } catch (Exception e) {
                            Logger.logError(e.getMessage());
                        }
                        dialog.dismiss();
                    }
                });
                builder.b();
                builder.c();
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        }

        /**
         * Reacts only to request 101 from the accessibility settings screen: it starts
         * MainService, then sets both the switch and the stored reset_after_switch_app to whether
         * the accessibility service is now enabled. Other codes, such as 1002 from the battery
         * screen, do nothing here.
         */
        @SuppressLint("NewApi")
        @Override
        public void onActivityResult(int requestCode, int resultCode,
                                     Intent data) {
            try {
                SyncedPreferences pref = LockRotationApp.getOrCreateSettings(getActivity());

                if (requestCode == 101) {
                    LockRotationApp.startService(new HashMap<>());
                    SwitchPreference requestAccessibility = (SwitchPreference) findPreference("reset_after_switch_app");
                    if (AppUtils.isServiceEnabled(getActivity(), LockRotateAccessibilityService.class)) {
                        requestAccessibility.setChecked(true);
                        pref.saveBoolean("reset_after_switch_app", true);
                    } else {
                        requestAccessibility.setChecked(false);
                        pref.saveBoolean("reset_after_switch_app", false);
                    }
                }
            } catch (Exception error) {
                Logger.logError(error.getMessage());
            }
        }

        /**
         * Of the extra parameters only color and alpha feed the picker. Each of the three
         * callbacks writes a color to "color_icon" and, if the preference is a ColorPreference,
         * updates its swatch. The cancel callback writes back color, the value read when the
         * dialog opened, replacing any color the other two wrote meanwhile.
         */
        private void showColorDialog(final Preference preference, String key, final int color, boolean alpha, boolean presets) {
            try {
                com.b.a.a.b colorPicker = com.b.a.a.b.a(getActivity())
                        .a(R.string.choose_color)
                        .b(color)
                        .a(c_2.a_2.FLOWER)
                        .a(alpha)
                        .c(12)
                        .a(new com.b.a.e() {
                            @Override
                            public void a(int pickedColor) {
                                // Saves the picked color at once, so the icon color stored in
                                // settings follows the picker before OK is pressed.
                                LockRotationApp.getOrCreateSettings(getActivity()).saveInt("color_icon", pickedColor);

                                if (preference instanceof ColorPreference) {
                                    ((ColorPreference) preference).setColor(pickedColor);
                                }
                            }
                        })
                        .a(android.R.string.ok, new com.b.a.a.a_2() {
                            @Override
                            public void a(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                                LockRotationApp.getOrCreateSettings(getActivity()).saveInt("color_icon", selectedColor);

                                if (preference instanceof ColorPreference) {
                                    ((ColorPreference) preference).setColor(selectedColor);
                                }
                            }
                        })
                        .a(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LockRotationApp.getOrCreateSettings(getActivity()).saveInt("color_icon", color);

                                if (preference instanceof ColorPreference) {
                                    ((ColorPreference) preference).setColor(color);
                                }
                            }
                        });


                // Any exception from building or showing the picker is logged with its stack, and
                // the stored color stays as it was.
                colorPicker.a().show();
            } catch (Exception e) {
                Logger.logException(e.getMessage(), e);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                // syncFromProvider runs before the preferences are inflated, so the entries read
                // values already synced into the settings file.
                super.onCreate(savedInstanceState);
                ((LockRotationApp) getActivity().getApplication()).syncFromProvider();

                // Must come before addPreferencesFromResource so the XML preferences read and
                // write the "com.galverix.lockrotation.settings" file and not the default one.
                getPreferenceManager().setSharedPreferencesName("com.galverix.lockrotation.settings");
                addPreferencesFromResource(R.xml.main_settings);

                SyncedPreferences prefs = LockRotationApp.getOrCreateSettings(getActivity());
                // Each of these keys is sent to onPreferenceClick, which picks its action by
                // comparing the clicked key.
                Preference preference = findPreference("feedback");
                preference.setOnPreferenceClickListener(this);

                preference = findPreference("donate");
                preference.setOnPreferenceClickListener(this);

                preference = findPreference("glance");
                preference.setOnPreferenceClickListener(this);
                preference = findPreference("edge_launcher");
                preference.setOnPreferenceClickListener(this);
                preference = findPreference("floating_bar");
                preference.setOnPreferenceClickListener(this);

                SwitchPreference requestAccessibility = (SwitchPreference) findPreference("reset_after_switch_app");
                requestAccessibility.setOnPreferenceChangeListener(this);

                ListPreference duration = (ListPreference) findPreference("icon_duration");
                duration.setOnPreferenceChangeListener(this);

                // Parent screen, kept so the whole guide category can be removed from it at the
                // end when nothing in it is left to show.
                PreferenceScreen mainSetting = (PreferenceScreen) findPreference("main_setting_pref");

                // Whether the guide category keeps at least one entry
                boolean guideVisible = false;
                // Vendor checks run in order and the first match wins, so a device that passes two
                // checks gets the earlier vendor's texts. Each match blanks the first entry's
                // title and puts the vendor name on the category, so the summary carries the
                // instructions.
                PreferenceCategory guide = (PreferenceCategory) findPreference("guide");
                preference = findPreference("miui");
                Preference secondGuideEntry = findPreference("miui_1");
                if (DeviceInfo.isMiui()) {
                    guideVisible = true;
                    preference.setTitle("");
                    guide.setTitle(R.string.miui);
                    preference.setSummary(R.string.miui_sum);
                    secondGuideEntry.setSummary(R.string.miui_sum_1);
                } else if (DeviceInfo.isHuawei()) {
                    guideVisible = true;
                    preference.setTitle("");
                    guide.setTitle(R.string.emui);
                    preference.setSummary(R.string.emui_sum);
                    secondGuideEntry.setSummary(R.string.emui_sum_1);
                } else if (DeviceInfo.isMeizu()) {
                    // Meizu has a single instruction, so the second entry is dropped before the
                    // first gets its summary.
                    guide.removePreference(secondGuideEntry);
                    guideVisible = true;
                    preference.setTitle("");
                    guide.setTitle(R.string.flyme);
                    preference.setSummary(R.string.flyme_sum);
                } else if (DeviceInfo.isOppoFamily()) {
                    guideVisible = true;
                    preference.setTitle("");
                    guide.setTitle(R.string.coloros);
                    preference.setSummary(R.string.coloros_sum);
                    secondGuideEntry.setSummary(R.string.coloros_sum_1);
                } else if (DeviceInfo.isSamsung(getActivity())) {
                    guideVisible = true;
                    preference.setTitle("");
                    guide.setTitle(R.string.samsung);
                    // Only the second entry gets a Samsung summary; the first keeps whatever the
                    // XML gives it.
                    secondGuideEntry.setSummary(R.string.samsung_sum);
                } else {
                    // No vendor matched, so the second entry goes; the first remains until the SDK
                    // check below, and guideVisible stays false.
                    guide.removePreference(secondGuideEntry);
                }

                Preference hideNotify = findPreference("hide_notify");
                hideNotify.setOnPreferenceClickListener(this);
                // Shown only from O on and only while "com.galverix.hidenotification" is not
                // installed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || AppUtils.isAppInstalled(getActivity(), "com.galverix.hidenotification")) {
                    guide.removePreference(hideNotify);
                } else {
                    guideVisible = true;
                }
                // From Android M on, the first guide entry is removed whatever the vendor, so
                // there only the second vendor entry, if kept, carries vendor text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    guide.removePreference(preference);
                }

                Preference batteryOptimize = findPreference("battery_optimize");
                batteryOptimize.setOnPreferenceClickListener(this);
                // The battery entry stays only on Android M or later while the app is not exempt
                // from battery optimizations; below M the API does not exist and the entry is
                // always removed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                    if (powerManager.isIgnoringBatteryOptimizations(getActivity().getPackageName())) {
                        guide.removePreference(batteryOptimize);
                    } else {
                        guideVisible = true;
                    }
                } else {
                    guide.removePreference(batteryOptimize);
                }

                // Example: a device of no listed vendor on Android N that is already exempt from
                // battery optimizations removes miui_1, hide_notify (below O), miui (M and later)
                // and battery_optimize, so guideVisible stays false and the category is removed.
                if (!guideVisible) {
                    mainSetting.removePreference(guide);
                }

                ListPreference listPreference = (ListPreference) findPreference("icon_position");
                listPreference.setOnPreferenceChangeListener(this);

                ColorPreference colorPreference = (ColorPreference) findPreference("color_icon");
                // The color swatch, opacity and icon scale start from the synced settings,
                // defaulting to white, 30 and 100 when nothing is stored.
                int currentColor = prefs.getInt("color_icon", Color.WHITE);
                colorPreference.setColor(currentColor);
                colorPreference.setOnPreferenceClickListener(this);

                SeekBarPreference seekBar = (SeekBarPreference) findPreference("opacity");
                seekBar.setProgress(prefs.getInt("opacity", 30));
                seekBar.setOnPreferenceChangeListener(this);

                seekBar = (SeekBarPreference) findPreference("icon_scale");
                seekBar.setProgress(prefs.getInt("icon_scale", 100));
                seekBar.setOnPreferenceChangeListener(this);

                preference = findPreference("apps_setting");
                preference.setOnPreferenceClickListener(this);
            } catch (Exception error) {
                Logger.logError("onCreate preference" + error.getMessage());
            }
        }

        /**
         * Returns true in every case, so the framework also stores newValue under the preference's
         * own key in the "com.galverix.lockrotation.settings" file. For the accessibility switch,
         * a value stored this way is later overwritten by setChecked in the dialog handlers or in
         * onResume.
         */
        @SuppressLint("NewApi")
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            try {
                final SyncedPreferences pref = LockRotationApp.getOrCreateSettings(getActivity());
                if ("reset_after_switch_app".equals(preference.getKey())) {
                    // Turning the switch on is saved as true only if the accessibility service is
                    // already enabled; otherwise false is saved and the dialog explains and offers
                    // the settings screen.
                    if (((boolean) newValue)) {
                        if (AppUtils.isServiceEnabled(getActivity(), LockRotateAccessibilityService.class)) {
                            pref.saveBoolean("reset_after_switch_app", ((boolean) newValue));
                        } else {
                            pref.saveBoolean("reset_after_switch_app", false);
                            showAccessibilityDialog();
                        }
                    } else {
                        // Turning it off while the service is still enabled opens the
                        // accessibility settings so the user can disable the service there; false
                        // is saved either way.
                        if (AppUtils.isServiceEnabled(getActivity(), LockRotateAccessibilityService.class)) {
                            try {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivityForResult(intent, 101);
                            } catch (Exception e) {
                                Logger.logError(e.getMessage());
                            }
                        }
                        pref.saveBoolean("reset_after_switch_app", ((boolean) newValue));
                    }
                } else if ("icon_duration".equals(preference.getKey())) {
                    pref.saveString("icon_duration", newValue.toString());
                } else if ("icon_position".equals(preference.getKey())) {
                    pref.saveString("icon_position", newValue.toString());
                } else if ("opacity".equals(preference.getKey())) {
                    // The seek bar value arrives as an Object and is parsed from its text. A
                    // non-numeric value throws NumberFormatException, which the catch logs, and
                    // setResult is then skipped.
                    pref.saveInt("opacity", Integer.parseInt(newValue.toString()));
                } else if ("icon_scale".equals(preference.getKey())) {
                    pref.saveInt("icon_scale", Integer.parseInt(newValue.toString()));
                }
                // Marks the hosting activity's result as OK after any handled change; onResume
                // resets it to RESULT_CANCELED, so OK means a change happened since the last
                // resume.
                getActivity().setResult(Activity.RESULT_OK);
            } catch (Exception e) {
                Logger.logError("onPreferenceChange exception: " + e.getMessage());
            }
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            try {
                SyncedPreferences pref = LockRotationApp.getOrCreateSettings(getActivity());
                if ("feedback".equals(preference.getKey())) {
                    ((SettingsActivity) getActivity()).sendFeedback();
                } else if ("donate".equals(preference.getKey())) {
                    ((SettingsActivity) getActivity()).openDonate();
                } else if ("glance".equalsIgnoreCase(preference.getKey())) {
                    AppUtils.openAppPage(getActivity(), "com.galverix.glance");
                } else if ("floating_bar".equalsIgnoreCase(preference.getKey())) {
                    AppUtils.openAppPage(getActivity(), "com.galverix.shortcut");
                } else if ("edge_launcher".equalsIgnoreCase(preference.getKey())) {
                    AppUtils.openAppPage(getActivity(), "com.galverix.shortcut.htc");
                } else if ("hide_notify".equalsIgnoreCase(preference.getKey())) {
                    AppUtils.openAppPage(getActivity(), "com.galverix.hidenotification");
                } else if ("battery_optimize".equalsIgnoreCase(preference.getKey())) {
                    // Opens the system list of battery optimization exemptions. Request 1002 gets
                    // no handling in onActivityResult, and the guide entry is only rebuilt in
                    // onCreate.
                    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivityForResult(intent, 1002);
                } else if ("color_icon".equals(preference.getKey())) {
                    // Opens the picker on the currently stored color, white if none, with the
                    // alpha option on.
                    showColorDialog(preference, "color_icon", pref.getInt("color_icon", Color.WHITE), true, false);
                } else if ("apps_setting".equals(preference.getKey())) {
                    // The app list needs the accessibility service. Without it the accessibility
                    // settings open instead, started through the activity, so the 101 result goes
                    // to SettingsActivity.onActivityResult, which acts only on 102.
                    if (!AppUtils.isServiceEnabled(getActivity(), LockRotateAccessibilityService.class)) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            getActivity().startActivityForResult(intent, 101);
                        } catch (Exception e) {
                            Logger.logError(e.getMessage());
                        }
                    } else {
                        Intent i = new Intent(getActivity(), ListAppsActivity.class);
                        startActivity(i);
                    }
                }
            } catch (Exception e) {
                Logger.logError("onPreferenceClick: " + e.getMessage());
            }
            // Returning true marks every click as handled, including keys not matched above.
            return true;
        }

        @Override
        public void onResume() {
            // Runs on every return to the screen, including from system settings, so the switch
            // and stored flag follow the real accessibility state even when no activity result
            // arrives.
            try {
                super.onResume();
                final SyncedPreferences prefs = LockRotationApp.getOrCreateSettings(getActivity());
                SwitchPreference requestAccessibility = (SwitchPreference) findPreference("reset_after_switch_app");

                if (AppUtils.isServiceEnabled(getActivity(), LockRotateAccessibilityService.class)) {
                    requestAccessibility.setChecked(true);
                    prefs.saveBoolean("reset_after_switch_app", true);
                } else {
                    requestAccessibility.setChecked(false);
                    prefs.saveBoolean("reset_after_switch_app", false);
                }
                // Resets the activity result to canceled on each resume; a later handled change in
                // onPreferenceChange sets it back to OK.
                getActivity().setResult(Activity.RESULT_CANCELED);
            } catch (Exception error) {
            }
        }
    }

}
