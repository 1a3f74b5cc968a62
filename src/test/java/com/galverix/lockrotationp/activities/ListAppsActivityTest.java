/*
 * Checks the per-app orientation list. Settings should open it only once the accessibility service
 * is enabled. The app list is checked for sorting, search and widening to system apps. Changing an
 * app's rule needs both a purchase and a running service before the choice is written through
 * SettingsClient on pause. Every test runs after installApps has added three launchable packages,
 * and the shared store purchases are emptied afterwards.
 */
package com.galverix.lockrotationp.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.android.vending.billing.StoreBilling;
import com.galverix.lockrotationp.R;
import com.galverix.lockrotationp.provider.SettingsClient;
import com.galverix.lockrotationp.services.LockRotateAccessibilityService;
import com.galverix.lockrotationp.views.AboutView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListAppsActivityTest {

    /**
     * Adding this sku to StoreBilling.purchases is what moves a rule change past the payment check
     * in the rule test below.
     */
    private static final String CUSTOM_APP = "com.galverix.lockrotation.custom_app";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installApps() {
        // AsyncTask work runs inline on the calling thread, so the app list is complete once the
        // main looper is idled. The search test later swaps in a real thread to observe the
        // hand-off.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The labels differ in case, and the expected order alpha, Lock Rotation, Zeta only holds
        // if sorting ignores case. Clock is flagged as a system app, so it stays hidden until
        // system apps are shown.
        install("com.example.zeta", "Zeta", 0);
        install("com.example.alpha", "alpha", 0);
        install("com.android.clock", "Clock", ApplicationInfo.FLAG_SYSTEM);
    }

    @After
    public void clearStore() {
        // purchases is static, so a purchase added by one test would otherwise carry into the
        // next.
        StoreBilling.purchases.clear();
    }

    private void install(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        // An installed package is not enough to be listed; it also needs an activity answering
        // MAIN with LAUNCHER, which is registered next.
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /**
     * Only the screen's direct children are read; titles inside nested groups are not collected.
     */
    private static List<String> titles(PreferenceScreen screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            titles.add(screen.getPreference(i).getTitle().toString());
        }
        return titles;
    }

    private void enableAccessibility() {
        // Stores the full flattened component name, the form that AppUtils.isServiceEnabled
        // unflattens after splitting the setting on colons.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, LockRotateAccessibilityService.class).flattenToString());
    }

    @Test
    public void opensFromSettingsOnlyWithAccessibility() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.prefs);
        android.preference.Preference entry = prefs.findPreference("apps_setting");
        // The listener is called directly rather than through a click on the view. Without
        // accessibility, the entry is expected to send the user to the accessibility settings for
        // a result instead of opening the list.
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(settings).getNextStartedActivityForResult().intent.getAction());

        enableAccessibility();
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        // Once accessibility is enabled, the list opens as a plain activity start with no result
        // expected.
        assertEquals(ListAppsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsSearchesAndShowsSystemApps() throws InterruptedException {
        ListAppsActivity activity = Robolectric.buildActivity(ListAppsActivity.class).setup().get();
        shadowOf(app.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.lst_apps);
        assertEquals(List.of("alpha", "Lock Rotation", "Zeta"), titles(fragment.getPreferenceScreen()));

        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.action_search));
        EditText search = (EditText) activity.getActionBar().getCustomView().findViewById(R.id.editSearch);
        // A query with padding and upper case still matches only Zeta, so the search is expected
        // to trim the text and ignore case.
        search.setText(" ZE ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(app.getMainLooper()).idle();
        assertEquals(List.of("Zeta"), titles(fragment.getPreferenceScreen()));

        ExecutorService background = Executors.newSingleThreadExecutor();
        // From here on, AsyncTask work runs on a real thread, so the load can finish before the
        // main thread has taken its result.
        ShadowPausedAsyncTask.overrideExecutor(background);
        activity.onOptionsItemSelected(menu.findItem(R.id.show_system_app));
        background.shutdown();
        // Waiting for the executor to end makes sure the background load is done before the screen
        // is checked.
        assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
        // loaded in the background, the shown screen is left to the main thread
        assertEquals(List.of("Zeta"), titles(fragment.getPreferenceScreen()));
        shadowOf(app.getMainLooper()).idle();
        // After the main thread runs the posted result, the system app Clock joins the list in its
        // sorted place.
        assertEquals(List.of("alpha", "Clock", "Lock Rotation", "Zeta"), titles(fragment.getPreferenceScreen()));

        // The home arrow is expected to close the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ruleIsKeptOnlyWhenBoughtAndServiceRunsThenReachesProvider() {
        enableAccessibility();
        ActivityController<ListAppsActivity> controller = Robolectric.buildActivity(ListAppsActivity.class).setup();
        shadowOf(app.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(R.id.lst_apps);
        // Each app's rule is keyed by its package name.
        ListPreference rule = (ListPreference) fragment.findPreference("com.example.zeta");
        assertEquals("Orientation of Zeta", rule.getTitle().toString());

        // Returning false rejects the new value, so the preference keeps its old one. Without the
        // purchase, the refusal comes with the not_paid toast, the same text BaseActivity.buy
        // shows when the store declines.
        assertFalse(rule.getOnPreferenceChangeListener().onPreferenceChange(rule, "2"));
        assertEquals(controller.get().getString(R.string.not_paid), ShadowToast.getTextOfLatestToast());

        StoreBilling.purchases.add(CUSTOM_APP);
        // The rule is bought and the service is enabled but not running, so the change is still
        // refused and the AboutView dialog appears instead.
        assertFalse(rule.getOnPreferenceChangeListener().onPreferenceChange(rule, "2"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof AboutView);

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LockRotateAccessibilityService.class);
        // AppUtils.isServiceRunning matches running services by class name, so this single entry
        // is enough.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // onItemClick needs the rule's position in the root adapter, so the adapter is searched
        // for it. The click opens the list of orientations.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == rule) {
                screen.onItemClick(fragment.getListView(), null, i, 0);
            }
        }
        shadowOf(app.getMainLooper()).idle();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing index 1 is expected to store the value "2".
        shadowOf(choices).clickOnItem(1); // Landscape
        shadowOf(app.getMainLooper()).idle();
        assertEquals("2", rule.getValue());

        // The provider is read only after the activity pauses, and by then the choice is expected
        // to have been written.
        controller.pause();
        assertEquals("2", SettingsClient.getSetting(app, "com.example.zeta", null));
    }
}
