/*
 * Shows every launchable app as a preference group with an orientation choice and an exclude
 * checkbox, and the fragment saves both in the shared-preferences file it names. LoadAppsTask
 * calls AppLister off the main thread with the system-app flag and the search query, builds a new
 * PreferenceScreen, and posts it to AppsPrefsFragment on the UI thread. Opening or closing search,
 * a search submit and the system-app menu item each start a new task. initContent must find the
 * fragment before the first task runs, and onPrepareOptionsMenu must capture the search item
 * before toggleSearch changes its icon. A change to any per-app preference is accepted only when
 * the custom_app feature is unlocked and the accessibility service is running.
 */
package com.galverix.lockrotationp.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.app.NavUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galverix.lockrotationp.R;
import com.galverix.lockrotationp.apps.AppLister;
import com.galverix.lockrotationp.support.AppUtils;
import com.galverix.lockrotationp.support.Logger;
import com.galverix.lockrotationp.provider.LockRotationApp;
import com.galverix.lockrotationp.services.LockRotateAccessibilityService;
import com.galverix.lockrotationp.views.AboutView;

import java.util.List;

public class ListAppsActivity extends BaseActivity {

    /**
     * Set to this in initContent and used by the inner classes as their context and for the
     * feature checks.
     */
    BaseActivity activity;
    /**
     * Picks the branch toggleSearch takes; each branch flips it at its end, so taps alternate
     * between opening and closing.
     */
    private boolean searchBarShown = false;
    private EditText searchEditText;
    private AppsPrefsFragment prefsFragment;
    /**
     * Captured in onPrepareOptionsMenu; toggleSearch switches its icon between search and clear.
     */
    private MenuItem searchMenuItem;
    /**
     * Mirrors the checked state of the show_system_app item, so loads started from search keep the
     * same system-app filter.
     */
    private boolean showSystemApps = false;

    /**
     * Closing hides the keyboard, restores the search icon and reloads with no query. Opening
     * installs the search_bar layout, wires its text field, shows the keyboard and sets the clear
     * icon.
     */
    private void toggleSearch() {
        android.support.v7.app.a_2 actionBar = g();

        if (searchBarShown) {
            actionBar.c(false);
            actionBar.b(true);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            searchMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_search_black_24dp));
            searchBarShown = false;
            // An empty query makes AppLister skip label filtering, so the full list comes back.
            new LoadAppsTask(activity, "").execute(showSystemApps);
        } else {

            actionBar.c(true);

            // Inflate your custom layout
            actionBar.a(R.layout.search_bar);

            actionBar.b(false);
            // Get reference of your custom layout
            View searchBar = actionBar.a();

            // The field comes from the layout installed on this opening, so the listener is
            // attached again each time.
            searchEditText = searchBar.findViewById(R.id.editSearch);
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action runs a query; other actions return false
                    // and keep their default handling. For example, typing " Cam " and pressing
                    // search reloads with that text, which AppLister trims and lowercases to
                    // "cam".
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        new LoadAppsTask(activity, v.getText().toString()).execute(showSystemApps);
                        return true;
                    }
                    return false;
                }
            });

            // The field takes focus first so the keyboard request has a focused view to attach to.
            searchEditText.requestFocus();

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);

            searchMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_clear_black_24dp));

            searchBarShown = true;

        }

    }

    @Override
    public void initContent(Bundle savedInstanceState) {

        // The layout must be set before findFragmentById, because the lst_apps fragment only
        // exists once it is inflated.
        setContentView(R.layout.orientation_apps);

        activity = this;

        prefsFragment = (AppsPrefsFragment) getFragmentManager().findFragmentById(R.id.lst_apps);

        // The first load has no query and leaves out system apps, which matches the initial false
        // of showSystemApps.
        new LoadAppsTask(activity, "").execute(false);

        android.support.v7.app.a_2 actionBar = g();
        actionBar.a(true);

    }

    /**
     * Holds the screen that LoadAppsTask builds; its own lifecycle only names the settings file,
     * sets a result on resume and syncs on pause.
     */
    public static class AppsPrefsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {

            try {
                super.onCreate(savedInstanceState);
                // Named before any screen is made from this preference manager, so the keys
                // buildScreen creates later read and write this file. A failure here is only
                // logged.
                getPreferenceManager().setSharedPreferencesName("com.galverix.lockrotation.settings");
            } catch (Exception ex) {
                Logger.logError(ex.getMessage());
            }
        }

        @Override
        public void onResume() {
            try {
                super.onResume();
                // RESULT_CANCELED is set on every resume; nothing in this file sets another
                // result.
                getActivity().setResult(Activity.RESULT_CANCELED);
            } catch (Exception ex) {
                Logger.logError(ex.getMessage());
            }
        }

        /**
         * The per-app rules are kept in the settings file only, while MainService reads the provider:
         * they reach it as the user leaves this screen.
         */
        @Override
        public void onPause() {
            super.onPause();
            ((LockRotationApp) getActivity().getApplication()).syncToProvider();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
        }
    }

    /**
     * Each instance runs one load: it shows a progress dialog, builds the screen in the background
     * and dismisses the dialog afterwards. params[0] says whether system apps are included; the
     * query is fixed when the task is constructed.
     */
    private class LoadAppsTask extends AsyncTask<Boolean, Void, Boolean> {
        private ProgressDialog progressDialog;
        private Context context;
        private String query;

        public LoadAppsTask(Context context, String query) {
            // The dialog is created here so onPreExecute only has to set its message and show it.
            progressDialog = new ProgressDialog(context);
            this.context = context;
            this.query = query;
        }

        /**
         * Passes the launcher icon, the app name and an AboutView to the dialog builder. OK opens
         * the system accessibility settings so the service can be turned on, while cancel and back
         * only dismiss. Every failure is logged and swallowed.
         */
        private void showAccessibilityDialog() {
            try {
                LockRotationApp.getOrCreateSettings(activity);
                View aboutView = new AboutView(activity);
                android.support.v7.app.b.a_2 alertDialogBuilder = new android.support.v7.app.b.a_2(
                        activity);
                alertDialogBuilder.b(R.mipmap.ic_launcher);
                alertDialogBuilder.a(R.string.app_name);
                alertDialogBuilder.b(aboutView);
                alertDialogBuilder.b(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                alertDialogBuilder.a(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });

                alertDialogBuilder.a(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // open the system accessibility settings
                        try {
                            Intent accSetting = new Intent();
                            accSetting.setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            // NEW_TASK with CLEAR_TASK starts the settings screen as the root of a
                            // fresh task, and EXCLUDE_FROM_RECENTS keeps that task out of the
                            // recents list.
                            accSetting.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                            activity.startActivityForResult(accSetting, 1009);
                        } catch (Exception ex) {
                            Logger.logError(ex.getMessage());
                        }
                        // The dialog is dismissed even when starting settings fails, because the
                        // catch above only logs.
                        dialog.dismiss();
                    }
                });
                alertDialogBuilder.b();
                alertDialogBuilder.c();
            } catch (Exception ex) {
                Logger.logError(ex.getMessage());
            }
        }

        /**
         * For each package it adds a category titled with the app label and icon, holding a
         * ListPreference and a CheckBoxPreference. For example, com.example.cam gives the keys
         * "CATcom.example.cam", "com.example.cam" and "EXCLUDE_com.example.cam". The finished root
         * is then posted to the UI thread to replace the shown screen.
         */
        private boolean buildScreen(boolean showSystem) {
            AppLister appLister = new AppLister(getApplicationContext());
            List<String> appPkgList = appLister.listLaunchableApps(showSystem, query);
            LockRotationApp.getOrCreateSettings(context);
            // We should attach the preferences to this activity
            PreferenceScreen root = prefsFragment.getPreferenceManager()
                    .createPreferenceScreen(context);

            // An exception for one package is logged and the loop moves on to the next, so the
            // other apps still appear.
            for (final String app : appPkgList) {
                try {
                    PreferenceCategory category = new PreferenceCategory(context);
                    String appname = appLister.getAppLabel(app);
                    category.setTitle(appname);
                    category.setKey("CAT" + app);
                    Drawable appIcon = appLister.getAppIcon(app);

                    category.setIcon(appIcon);
                    root.addPreference(category);

                    CheckBoxPreference chkPreference = new CheckBoxPreference(context);
                    chkPreference.setTitle(R.string.exclude_app);
                    chkPreference.setKey("EXCLUDE_" + app);

                    ListPreference listPreference = new ListPreference(context);
                    listPreference.setTitle(getString(R.string.set_orientation) + appLister.getAppLabel(app));
                    listPreference.setDialogTitle(appLister.getAppLabel(app));
                    listPreference.setEntries(R.array.orientation_entries);
                    listPreference.setEntryValues(R.array.orientation_values);
                    // "1" applies when the package has no stored value; the "%s" summary shows the
                    // text of the chosen entry.
                    listPreference.setDefaultValue("1");
                    listPreference.setSummary("%s");
                    listPreference.setKey(app);
                    listPreference.setIcon(appLister.getAppIcon(app));
                    listPreference.setDialogIcon(appLister.getAppIcon(app));

                    // Returning false rejects the change, so the checkbox keeps its stored value.
                    // If the feature is locked, unlockFeature is called instead; if it is unlocked
                    // but the service is not running, the accessibility dialog is shown.
                    chkPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference,
                                                          Object newValue) {
                            // Check if our service is activated. If not, show dialog to activate it
                            if (activity.isFeatureUnlocked("com.galverix.lockrotation.custom_app")) {
                                if (!AppUtils.isServiceRunning(
                                        getApplicationContext(),
                                        LockRotateAccessibilityService.class)) {
                                    showAccessibilityDialog();
                                    return false;
                                }
                            } else {
                                activity.unlockFeature("com.galverix.lockrotation.custom_app");
                                return false;
                            }

                            return true;
                        }
                    });

                    // The same gate applies to the orientation choice: a locked feature or a
                    // stopped service leaves the stored value unchanged.
                    listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference,
                                                          Object newValue) {
                            // Check if our service is activated. If not, show dialog to activate it
                            if (activity.isFeatureUnlocked("com.galverix.lockrotation.custom_app")) {
                                if (!AppUtils.isServiceRunning(
                                        getApplicationContext(),
                                        LockRotateAccessibilityService.class)) {
                                    showAccessibilityDialog();
                                    return false;
                                }
                            } else {
                                activity.unlockFeature("com.galverix.lockrotation.custom_app");
                                return false;
                            }

                            return true;
                        }
                    });

                    // The orientation list is added before the exclude checkbox, so it shows first
                    // in each group.
                    category.addPreference(listPreference);
                    category.addPreference(chkPreference);
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
            }

            // The old screen's preferences are removed before the new root replaces it, on the
            // main thread, since the shown screen belongs to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (prefsFragment.getPreferenceScreen() != null)
                        prefsFragment.getPreferenceScreen().removeAll();
                    prefsFragment.setPreferenceScreen(root);
                }
            });
            return true;
        }

        /**
         * doInBackground and onPostExecute forward to these two methods; params[0] is the
         * show-system flag passed to execute.
         */
        protected Boolean runInBackground(Boolean... params) {
            return buildScreen(params[0]);
        }

        protected void onLoadFinished(Boolean result) {
            // The check is needed because showing the dialog in onPreExecute may have failed, and
            // that exception is only logged.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();

                if (!result)
                    Toast.makeText(context, R.string.can_not_load_app_icon, 5).show();
            }
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onLoadFinished(result);
        }

        @Override
        protected void onPreExecute() {
            try {
                // onPreExecute runs on the main thread before doInBackground, so the dialog is
                // showing while the list is built.
                progressDialog.setMessage("Loading...");
                progressDialog.show();
            } catch (Exception ex) {

                Logger.logError(ex.getMessage());
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        // searchMenuItem is not taken here; onPrepareOptionsMenu captures it.
        menuInflater.inflate(R.menu.lst_apps_menu, menu);

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The current screen is emptied before navigating up, and the activity then
                // finishes.
                if (prefsFragment.getPreferenceScreen() != null)
                    prefsFragment.getPreferenceScreen().removeAll();

                NavUtils.navigateUpFromSameTask(this);
                finish();

                return true;
            case R.id.action_search:
                toggleSearch();
                break;
            case R.id.show_system_app:
                // The task gets the new state before the item is toggled. For example, with the
                // item unchecked the task gets true, the item becomes checked and showSystemApps
                // becomes true. The reload uses no query, so any search text is dropped.
                if (prefsFragment != null) {
                    new LoadAppsTask(activity, "").execute(!item.isChecked());
                    item.setChecked(!item.isChecked());
                    showSystemApps = item.isChecked();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before the menu is shown, so the search item is set before any tap can reach
        // toggleSearch.
        searchMenuItem = menu.findItem(R.id.action_search);

        return super.onPrepareOptionsMenu(menu);
    }

}
