/*
 * Shows a floating rotate button when the accelerometer reports that the device has turned, and
 * forces the screen orientation by giving a zero-size overlay window a requested
 * screenOrientation. onStartCommand sets things up in order: preferences, sensor listener,
 * package-change receiver, window manager, then the hidden overlay and the icon window. The sensor
 * callback records targetOrientation and calls showRotateIcon, which positions and styles the icon
 * and schedules its fade-out. Taps on the icon and per-app settings arriving by broadcast both
 * lead to changeOrientation, which applies targetOrientation to the overlay. The handler, overlay
 * and icon are shared by all these callbacks.
 */
package com.galverix.lockrotationp.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.galverix.lockrotationp.R;
import com.galverix.lockrotationp.support.AppUtils;
import com.galverix.lockrotationp.support.Logger;
import com.galverix.lockrotationp.provider.LockRotationApp;
import com.galverix.lockrotationp.provider.SyncedPreferences;
import com.galverix.lockrotationp.views.ColorIconView;

public class MainService extends Service implements SensorEventListener {
    WindowManager windowManager;
    LinearLayout overlayView;

    SensorManager sensorManager;
    Sensor accelerometer;
    final Handler handler = new Handler();

    /**
     * These latched posture flags make the icon appear once per transition rather than on every
     * sensor sample; setting one clears the other, so at most one is true.
     */
    boolean isVertical;
    boolean isHorizontal;

    int changeCount;     // detected orientation Changes
    long lastChangeTime; // time when counting of orientation changes started
    long now, elapsed;        // variables for time calculation

    ColorIconView rotateIcon;
    /**
     * Holds an ActivityInfo orientation constant that changeOrientation applies. It is written by
     * onSensorChanged and by the receiver, and read when the icon is tapped.
     */
    int targetOrientation;
    SyncedPreferences prefs;

    /**
     * Zero width and height let the window carry a requested screenOrientation without covering
     * anything. It defaults to portrait, and changeOrientation overwrites that value before use.
     */
    private WindowManager.LayoutParams createOverlayParams() {
        WindowManager.LayoutParams layoutPrms = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                0,
                PixelFormat.RGBA_8888);
        layoutPrms.width = 0;
        layoutPrms.height = 0;
        layoutPrms.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // From API 26, apps must use TYPE_APPLICATION_OVERLAY instead of TYPE_SYSTEM_OVERLAY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutPrms.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        layoutPrms.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        return layoutPrms;
    }

    /**
     * Takes the orientation the icon would switch to. It returns early without showing anything
     * when the current app is excluded or when the display already matches that orientation.
     */
    private void showRotateIcon(int currOrientation) {
        try {
            String current_package = prefs.getString("KEY_CURRENT_PACKAGE", "");
            Logger.logDebug("current_package: " + current_package);
            // The key is "EXCLUDE_" plus the package saved by the accessibility service, e.g.
            // "EXCLUDE_com.example".
            boolean isExcluded = prefs.getBoolean("EXCLUDE_" + current_package, false);
            if (isExcluded) {
                Logger.logDebug("changeOrientation.... return " + current_package);
                return;
            }
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int realOrientation = windowManager.getDefaultDisplay().getRotation();

            Logger.logDebug("currOrientation: " + realOrientation);
            Logger.logDebug("currOrientation type: " + currOrientation);

            // Rotation 90 or 270 counts as landscape here. Landscape requested at 90 or 270, or
            // portrait requested at 0 or 180, needs no button.
            if (currOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && (realOrientation == Surface.ROTATION_90 || realOrientation == Surface.ROTATION_270)
                    || (currOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT && (realOrientation != Surface.ROTATION_90 && realOrientation != Surface.ROTATION_270))) {
                Logger.logDebug("currOrientation hide icon");
                return;
            }
            // The icon window is created here if it doesn't exist yet.
            if (rotateIcon == null) {
                this.addRotateIcon();
            }
            LayerDrawable layerCurrent = (LayerDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.rotation_icon, null);
            int iconId = R.drawable.screen_rotation_button;
            if (currOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                layerCurrent = (LayerDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.portrait_icon, null);
                iconId = R.drawable.screen_rotation_portrait;
            }
            // When portrait is requested from a landscape display, the rotated portrait glyph is
            // swapped in, and iconId follows so the pre-API 23 resize uses the same image.
            if ((realOrientation == Surface.ROTATION_90 || realOrientation == Surface.ROTATION_270) && currOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                layerCurrent.setDrawableByLayerId(R.id.icon, getResources().getDrawable(R.drawable.screen_rotation_portrait_1));
                iconId = R.drawable.screen_rotation_portrait_1;
            }
            // The drawable is scaled before it is measured, because its bitmap height becomes the
            // window size below.
            this.applyIconScale(getApplicationContext(), layerCurrent, iconId, prefs.getInt("icon_scale", 100));

            int screenHeight = AppUtils.getScreenHeight(getApplicationContext());
            int screenWidth = AppUtils.getScreenWidth(getApplicationContext());
            int iconPosition = prefs.getInt("icon_position", 3);
            // The rendered height is used for both the width and the height of the square window.
            int sizeIcon = AppUtils.drawableToBitmap(layerCurrent).getHeight();
            WindowManager.LayoutParams params = createIconParams(sizeIcon);
            // Positions 1 to 4 pin the icon against screen edges and swap edges for ROTATION_90
            // and ROTATION_270. For example, position 3 at rotation 0 with a screen height of 1920
            // and a 96 px icon gives x = 0 and y = 1824.
            if (iconPosition == 3) {
                params.x = 0;
                if (realOrientation == Surface.ROTATION_90) {
                    params.x = AppUtils.getScreenWidth(getApplicationContext());
                }
                params.y = (screenHeight - sizeIcon);
                if (realOrientation == Surface.ROTATION_270) {
                    params.y = AppUtils.getStatusBarHeight(getApplicationContext());
                }
            } else if (iconPosition == 1) {
                params.y = AppUtils.getStatusBarHeight(getApplicationContext());
                params.x = 0;
                if (realOrientation == Surface.ROTATION_90) {
                    params.y = (screenHeight - sizeIcon);
                }
                if (realOrientation == Surface.ROTATION_270) {
                    params.x = (screenWidth - sizeIcon);
                }
            } else if (iconPosition == 2) {
                int statusBarHeight = AppUtils.getStatusBarHeight(getApplicationContext());
                params.y = statusBarHeight;
                params.x = (screenWidth - sizeIcon);
                if (realOrientation == Surface.ROTATION_90) {
                    params.y = statusBarHeight;
                    params.x = 0;
                }
                if (realOrientation == Surface.ROTATION_270) {
                    params.x = (screenWidth - sizeIcon);
                    params.y = (screenHeight - sizeIcon);
                }
            } else if (iconPosition == 4) {
                int statusBarHeight = AppUtils.getStatusBarHeight(getApplicationContext());
                params.y = (screenHeight - sizeIcon);
                params.x = (screenWidth - sizeIcon);
                if (realOrientation == Surface.ROTATION_90) {
                    params.y = statusBarHeight;
                }
                if (realOrientation == Surface.ROTATION_270) {
                    params.x = 0;
                }
            } else if (iconPosition == 5) {
                // Centered: with 1920 in screenHeight, 1080 in screenWidth and a 96 px icon, y =
                // 912 and x = 492.
                params.y = (screenHeight / 2 - sizeIcon / 2);
                params.x = (screenWidth / 2 - sizeIcon / 2);
            }
            if (layerCurrent != null) {
                rotateIcon.setIconDrawable(layerCurrent);
            }
            rotateIcon.setVisibility(View.VISIBLE);
            rotateIcon.setColor(prefs.getInt("color_icon", Color.WHITE));
            rotateIcon.setOpacity(prefs.getInt("opacity", 30));
            // The icon fades in from whatever alpha the previous hide left, usually 0.
            rotateIcon.animate().alpha(1.0f).setDuration(500);
            this.windowManager.updateViewLayout(rotateIcon, params);
            // icon_duration is in seconds, so the default of 3 gives 3000 ms.
            int hideAfter = prefs.getInt("icon_duration", 3) * 1000;
            // start hide
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rotateIcon.animate().alpha(0.0f).setDuration(500).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // GONE after the fade means the invisible icon can no longer be
                            // tapped.
                            rotateIcon.setVisibility(View.GONE);
                        }
                    });
                }
            }, hideAfter);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Builds a square window of sizeIcon pixels. It uses TYPE_PRIORITY_PHONE up to API 25 and
     * TYPE_APPLICATION_OVERLAY after that.
     */
    private WindowManager.LayoutParams createIconParams(int sizeIcon) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        params.width = sizeIcon;
        params.height = sizeIcon;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        params.format = PixelFormat.TRANSLUCENT;
        // With START|TOP gravity, the x and y set by callers are offsets from the top-left corner.
        params.gravity = Gravity.START | Gravity.TOP;
        return params;
    }

    /**
     * The overlay is added once and left hidden; visibility alone decides whether its
     * screenOrientation is in effect. windowManager must already be set.
     */
    private void addOverlayView() {
        overlayView = new LinearLayout(getApplicationContext());
        WindowManager.LayoutParams layoutPrms = createOverlayParams();
        windowManager.addView(overlayView, layoutPrms);
        overlayView.setVisibility(View.GONE);
    }

    /**
     * Hiding the overlay keeps the window but stops its requested orientation from applying.
     */
    private void hideOverlay() {
        overlayView.setVisibility(View.GONE);
    }

    /**
     * Creates the icon window at the bottom-left with the default image, fading toward
     * transparent, and routes taps to changeOrientation. It needs prefs and windowManager, which
     * onStartCommand sets first.
     */
    private void addRotateIcon() {
        int screenHeight = AppUtils.getScreenHeight(getApplicationContext());

        LayerDrawable layerCurrent = (LayerDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.rotation_icon, null);
        this.applyIconScale(getApplicationContext(), layerCurrent, R.drawable.screen_rotation_button, prefs.getInt("icon_scale", 100));

        int sizeIcon = AppUtils.drawableToBitmap(layerCurrent).getHeight();

        WindowManager.LayoutParams params = createIconParams(sizeIcon);
        params.x = 0;
        params.y = (screenHeight - sizeIcon);

        rotateIcon = new ColorIconView(getApplicationContext());
        if (layerCurrent != null) {
            rotateIcon.setIconDrawable(layerCurrent);
        }
        rotateIcon.setColor(prefs.getInt("color_icon", Color.WHITE));
        rotateIcon.setOpacity(prefs.getInt("opacity", 30));
        // The icon stays invisible until showRotateIcon fades it in.
        rotateIcon.animate().alpha(0.0f).setDuration(500);
        rotateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeOrientation();
            }
        });
        windowManager.addView(rotateIcon, params);
        Logger.logDebug("addRotateIcon: " + sizeIcon);
    }

    /**
     * Readings arrive in onSensorChanged at the normal delay rate.
     */
    private void initAccelerometerSensor() {
        Logger.logDebug("initAccelerometerSensor...");

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Applies targetOrientation by making the overlay visible with that orientation. After 100 ms
     * the icon fades out. After 500 ms showRotateIcon runs for the same orientation, and it
     * returns early once the display rotation matches.
     */
    private void changeOrientation() {
        try {
            Logger.logDebug("changeOrientation...." + targetOrientation);
            WindowManager.LayoutParams layoutPrms = createOverlayParams();
            // Fresh params are built each time, so only screenOrientation differs from the
            // defaults.
            layoutPrms.screenOrientation = targetOrientation;
            windowManager.updateViewLayout(overlayView, layoutPrms);
            overlayView.setVisibility(View.VISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showRotateIcon(targetOrientation);
                }
            }, 500);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rotateIcon.animate().alpha(0.0f).setDuration(500).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            rotateIcon.setVisibility(View.GONE);
                        }
                    });
                }
            }, 100);
        } catch (Exception e) {
            Logger.logError("changeOrientation: " + e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            prefs = ((LockRotationApp) getApplication()).getSettings();
            initAccelerometerSensor();
            registerOrientationReceiver();

            windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);

            addOverlayView();
            addRotateIcon();
        } catch (Exception e) {
            Logger.logError("onStartCommand: " + e.getMessage());
        }
        return Service.START_STICKY;
    }

    /**
     * Listens for the package-change broadcast sent by the accessibility service.
     */
    private void registerOrientationReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galverix.lockrotation.CUSTOM_ACTION_CHANGE_ACTIVITY");
        registerReceiver(orientationReceiver, filter);
    }

    /**
     * scale is a percentage. The icon layer's inset is max(80, min(scale, 120)) percent of
     * dpToPx(12), and its size is scale percent of dpToPx(24). If dpToPx gives 24 and 48, scale
     * 100 yields inset 24 and size 48, while scale 50 yields inset 19 (19.2 truncated) and size
     * 24.
     */
    public void applyIconScale(Context context, LayerDrawable layerDrawable, int drawable, int scale) {
        try {
            int cappedScale = 120;
            if (scale < cappedScale) cappedScale = scale;
            int insetPercent = 80;
            if (cappedScale > insetPercent) insetPercent = cappedScale;
            int inset = (int) ((insetPercent * AppUtils.dpToPx(context, 12.0F) / 100.0F));
            int scaleSize = (int) ((scale * AppUtils.dpToPx(context, 24.0F) / 100.0F));
            layerDrawable.setLayerInset(1, inset, inset, inset, inset);
            // setLayerSize exists only from API 23. Older versions swap in a bitmap resized to
            // scaleSize for the R.id.icon layer instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                layerDrawable.setLayerSize(1, scaleSize, scaleSize);
            } else {
                layerDrawable.setDrawableByLayerId(R.id.icon, AppUtils.getResizedDrawable(context, drawable, scaleSize, scaleSize));
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Looks up the stored value under the package name. "1" (the default) leaves rotation alone
     * and hides the overlay only if reset_after_switch_app is set; "2" forces sensor landscape;
     * "3" forces sensor portrait; any other value does nothing.
     */
    private BroadcastReceiver orientationReceiver = new BroadcastReceiver() {
        @SuppressLint("WrongConstant")
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                Logger.logDebug("[onReceive]" + action);
                SyncedPreferences prefs = ((LockRotationApp) getApplication()).getSettings();
                if (action.equalsIgnoreCase("com.galverix.lockrotation.CUSTOM_ACTION_CHANGE_ACTIVITY")) {
                    Bundle extra = intent.getExtras();
                    String package_name = extra.getString("package_name");
                    String action_orientation = prefs.getString(package_name, "1");
                    if (action_orientation.equals("1")) {
                        boolean reset_after_switch_app = prefs.getBoolean("reset_after_switch_app", false);
                        if (reset_after_switch_app) {
                            hideOverlay();
                        }
                    } else if (action_orientation.equals("2")) { // landscape
                        targetOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                        changeOrientation();
                    } else if (action_orientation.equals("3")) {
                        targetOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                        changeOrientation();
                    }
                }
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        }
    };

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Uses a threshold of 5 on the x and y gravity components. |x| > 5 with |y| < 5 counts as
     * landscape, and the reverse as portrait; e.g. x = 9.5 and y = 1.0 gives landscape. A flat
     * device, with both values small, changes nothing.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            final float threshold = 5.0f;
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                final float x = event.values[0];
                final float y = event.values[1];
                final float z = event.values[2];
                // A counting window starts at the first change after a reset.
                if (changeCount == 0) {
                    lastChangeTime = System.currentTimeMillis();
                }
                if (Math.abs(x) > threshold && Math.abs(y) < threshold) {
                    if (!isHorizontal) {
                        isVertical = false;
                        isHorizontal = true;
                        changeCount += 1;
                        Logger.logDebug("horizontal");
                        targetOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                        showRotateIcon(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                }
                if (Math.abs(x) < threshold && Math.abs(y) > threshold) {
                    if (!isVertical) {
                        isVertical = true;
                        isHorizontal = false;
                        changeCount += 1;
                        Logger.logDebug("vertical");
                        showRotateIcon(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        targetOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                    }
                }
                now = System.currentTimeMillis();
                elapsed = now - lastChangeTime;
                // The count resets when more than 1000 ms pass with fewer than two changes, when
                // it exceeds two, or when two changes land within 1000 ms. For example, changes at
                // 0 ms and 600 ms give a count of 2 and an elapsed time of 600, so it resets.
                if (elapsed > 1000 && changeCount < 2) {
                    // after more than 1000ms the (first) orientation change is ignored
                    changeCount = 0;
                } else if (changeCount > 2) {
                    changeCount = 0;
                } else if (elapsed <= 1000 && changeCount == 2) {
                    changeCount = 0;
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering runs in its own try, so a failure here doesn't stop the sensor and
            // window cleanup below.
            unregisterReceiver(orientationReceiver);
        } catch (Exception e) {
        }
        try {
            sensorManager.unregisterListener(this);
            // removeViewImmediate takes both windows down at once, before the service is gone.
            windowManager.removeViewImmediate(overlayView);
            windowManager.removeViewImmediate(rotateIcon);
        } catch (Exception e) {
            Logger.logError("onDestroy: " + e.getMessage());
        }
    }
}
