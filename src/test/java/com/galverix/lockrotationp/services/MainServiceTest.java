/*
 * Robolectric tests for MainService, which shows a rotate icon when the device is tilted away from
 * the displayed orientation and forces an orientation through the screenOrientation of an overlay
 * view, and for LockRotateAccessibilityService, which applies per-app rules when the foreground
 * window changes. startService adds a fake accelerometer before the service is built, and tilt
 * sends readings to every listener registered with the shadow SensorManager. Settings are written
 * through the SyncedPreferences that LockRotationApp.getOrCreateSettings returns. Time on the main
 * looper is advanced with idleFor, so delayed fades and timeouts run.
 */
package com.galverix.lockrotationp.services;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.galverix.lockrotationp.R;
import com.galverix.lockrotationp.provider.LockRotationApp;
import com.galverix.lockrotationp.provider.SyncedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private SyncedPreferences prefs;
    private MainService service;

    @Before
    public void startService() {
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // addSensor makes this sensor the accelerometer the shadow SensorManager offers, so it
        // exists before the service is created.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        prefs = LockRotationApp.getOrCreateSettings(app);
        // create runs onCreate, then startCommand calls onStartCommand with flags 0 and startId 1.
        service = Robolectric.buildService(MainService.class).create().startCommand(0, 1).get();
    }

    /**
     * About 9.8 on y with x at 0 reads as gravity along the long axis (upright); 9.8 on x reads as
     * lying on its side.
     */
    private void tilt(float x, float y) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, 0f}).build());
    }

    private boolean iconShown() {
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(600)); // the fade
        // A visible icon still fading in has alpha below 1, so it counts as not shown.
        return service.rotateIcon.getVisibility() == View.VISIBLE && service.rotateIcon.getAlpha() == 1f;
    }

    private WindowManager.LayoutParams params(View view) {
        // The cast holds because views are added to the WindowManager with
        // WindowManager.LayoutParams.
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    @Test
    public void tiltShowsStyledIconAndTapForcesOrientation() {
        prefs.saveInt("color_icon", Color.RED);
        prefs.saveInt("opacity", 50);
        // icon_duration is stored as text; with "2", the icon must be gone by the time the 4
        // seconds at 179 have passed.
        prefs.saveString("icon_duration", "2");

        tilt(0f, 9.8f); // upright, as the display is: nothing to offer
        assertFalse(iconShown());
        tilt(9.8f, 0f); // on its side
        assertTrue(iconShown());
        // getColor returns color_icon unchanged; opacity 50 does not alter it.
        assertEquals(Color.RED, service.rotateIcon.getColor());

        service.rotateIcon.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, params(service.overlayView).screenOrientation);
        assertEquals(View.VISIBLE, service.overlayView.getVisibility());

        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, service.rotateIcon.getVisibility());

        service.onDestroy();
        // After onDestroy no view stays attached to the window manager.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().isEmpty());
    }

    @Test
    public void iconIsPlacedByPositionAndRotation() {
        // 320 x 470 px screen, 24 px status bar, 48 px icon: {position, rotation, x, y}
        int[][] cases = {
                {3, Surface.ROTATION_0, 0, 422}, {3, Surface.ROTATION_90, 320, 422}, {3, Surface.ROTATION_270, 0, 24},
                {1, Surface.ROTATION_0, 0, 24}, {1, Surface.ROTATION_90, 0, 422}, {1, Surface.ROTATION_270, 272, 24},
                {2, Surface.ROTATION_0, 272, 24}, {2, Surface.ROTATION_90, 0, 24}, {2, Surface.ROTATION_270, 272, 422},
                {4, Surface.ROTATION_0, 272, 422}, {4, Surface.ROTATION_90, 272, 24}, {4, Surface.ROTATION_270, 0, 422},
                {5, Surface.ROTATION_0, 136, 211}, {5, Surface.ROTATION_90, 136, 211},
        };
        for (int[] c : cases) {
            prefs.saveString("icon_position", String.valueOf(c[0]));
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(c[1]);
            // Rotations 90 and 270 make the display landscape, so an upright tilt is the one away
            // from it.
            boolean landscape = c[1] == Surface.ROTATION_90 || c[1] == Surface.ROTATION_270;
            // a tilt away from what the display shows, after one towards it
            tilt(landscape ? 9.8f : 0f, landscape ? 0f : 9.8f);
            tilt(landscape ? 0f : 9.8f, landscape ? 9.8f : 0f);
            String at = "position " + c[0] + " rotation " + c[1];
            assertEquals(at, c[2], params(service.rotateIcon).x);
            assertEquals(at, c[3], params(service.rotateIcon).y);
        }
    }

    @Test
    public void iconScaleIsClampedForTheInset() {
        LayerDrawable icon = (LayerDrawable) app.getDrawable(R.drawable.rotation_icon);
        // The scale is clamped into 80..120 before the inset is computed and fractions are
        // dropped: 50 becomes 80, and 80% of 12 is 9.6, giving 9; 150 becomes 120, and 14.4 gives
        // 14.
        service.applyIconScale(app, icon, R.drawable.screen_rotation_button, 50);
        assertEquals(9, icon.getLayerInsetLeft(1)); // 80% of 12 dp, not 50%
        assertEquals(12, icon.getLayerWidth(1));
        service.applyIconScale(app, icon, R.drawable.screen_rotation_button, 150);
        assertEquals(14, icon.getLayerInsetTop(1)); // 120% of 12 dp, not 150%
        assertEquals(36, icon.getLayerHeight(1));
    }

    /**
     * Replaces the ActivityManager's list of running services; called with no classes, it reports
     * none running.
     */
    private void runningServices(Class<?>... classes) {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> c : classes) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, c);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /**
     * The activity is registered so the package manager can resolve the event's class; idle then
     * runs the work the event posts to the main looper.
     */
    private void switchTo(LockRotateAccessibilityService accessibility, String pkg) {
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, pkg + ".Main"));
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(pkg + ".Main");
        accessibility.onAccessibilityEvent(event);
        shadowOf(app.getMainLooper()).idle();
    }

    @Test
    public void appSwitchAppliesThatAppsRule() {
        // MainService is reported as running, so the rules reach the service built in
        // startService.
        runningServices(MainService.class);
        LockRotateAccessibilityService accessibility = Robolectric.setupService(LockRotateAccessibilityService.class);
        accessibility.onServiceConnected();
        // Rule "2" maps to SENSOR_LANDSCAPE and "3" to SENSOR_PORTRAIT; an app with no rule, with
        // reset_after_switch_app set, hides the overlay.
        prefs.saveString("com.example.video", "2");
        prefs.saveString("com.example.reader", "3");
        prefs.saveBoolean("reset_after_switch_app", true);

        switchTo(accessibility, "com.example.video");
        assertEquals("com.example.video", prefs.getString("KEY_CURRENT_PACKAGE", ""));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, params(service.overlayView).screenOrientation);
        assertEquals(View.VISIBLE, service.overlayView.getVisibility());

        switchTo(accessibility, "com.example.reader");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, params(service.overlayView).screenOrientation);

        switchTo(accessibility, "com.example.mail"); // rule 1: the forced orientation is dropped
        assertEquals(View.GONE, service.overlayView.getVisibility());
    }

    @Test
    public void excludedAppGetsNoIconAndAManualStartIsRestored() {
        runningServices(MainService.class);
        LockRotateAccessibilityService accessibility = Robolectric.setupService(LockRotateAccessibilityService.class);
        accessibility.onServiceConnected();
        // The exclusion key is "EXCLUDE_" followed by the package name; in an excluded app a
        // sideways tilt shows no icon.
        prefs.saveBoolean("EXCLUDE_com.example.game", true);
        switchTo(accessibility, "com.example.game");
        tilt(9.8f, 0f);
        assertFalse(iconShown());

        // With no service reported running and START_SERVICE_MANUALLY true, an app switch starts
        // MainService; clearing beforehand means getNextStartedService only sees starts from this
        // switch.
        runningServices();
        prefs.saveBoolean("START_SERVICE_MANUALLY", true);
        shadowOf(app).clearStartedServices();
        switchTo(accessibility, "com.example.other");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        prefs.saveBoolean("START_SERVICE_MANUALLY", false);
        shadowOf(app).clearStartedServices();
        switchTo(accessibility, "com.example.third");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
