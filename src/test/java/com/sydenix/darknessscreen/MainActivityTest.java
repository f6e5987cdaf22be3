/*
 * Robolectric tests that launch MainActivity as the launcher would and act out the system's part
 * around OverlayService, checking the toggle, the seek bar level, the overlay permission request,
 * the ongoing notification and the overlay's colour. The test plays the host: createService
 * registers the service's binder for bindService, turnOn clicks the toggle and binds with the
 * intent the activity started, and setServiceRunning sets what ActivityManager reports as running.
 * The overlay helpers then read the service's view, its layout parameters and the shadow window
 * manager.
 */
package com.sydenix.darknessscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each test gets a fresh application from Robolectric, so started services, bindings and
     * preferences do not carry over between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        // setup() runs the activity through create, start and resume, so anything done in onCreate
        // or onResume has happened by the time a test reads the views.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** The host's part: what ActivityManager.getRunningServices reports. */
    private void setServiceRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, OverlayService.class);
        // Only the list passed to setServices changes what getRunningServices returns; false
        // reports an empty list rather than removing one entry.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    /** The host's part: creates OverlayService and hands its binder to whoever binds to it. */
    private ServiceController<OverlayService> createService() {
        ServiceController<OverlayService> service = Robolectric.buildService(OverlayService.class).create();
        // The binder is read from the service's private mBinder field and registered for its
        // component name, so a later bindService call for OverlayService connects to this same
        // service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OverlayService.class),
                ReflectionHelpers.getField(service.get(), "mBinder"));
        return service;
    }

    /**
     * Taps the toggle to turn dimming on, and does the system's part: it creates OverlayService,
     * calls onBind with the intent that MainActivity sent and hands the binder that onBind returns
     * back to MainActivity.
     */
    private ServiceController<OverlayService> turnOn(MainActivity activity) {
        ServiceController<OverlayService> service = createService();
        // The binder is registered before the click so that the activity's bindService call can
        // receive it.
        activity.findViewById(R.id.toggleButton).performClick();
        // The intent passed to onBind is the one the activity started the service with, so the
        // service sees the same extras, such as SeekBarProgress.
        service.withIntent(shadowOf(app).getNextStartedService()).bind();
        // Reported as running last, after binding, so later checks in the activity find the
        // service running.
        setServiceRunning(true);
        return service;
    }

    private static int overlayColor(OverlayService service) {
        // Throws ClassCastException if the overlay's background is not a ColorDrawable.
        return ((ColorDrawable) service.view.findViewById(R.id.OverlayLayout).getBackground()).getColor();
    }

    private static WindowManager.LayoutParams overlayParams(OverlayService service) {
        return (WindowManager.LayoutParams) service.view.getLayoutParams();
    }

    private boolean overlayShown(OverlayService service) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The shadow window manager lists views that were added and not yet removed, so this is
        // false once the service takes its view off the window.
        return windowManager.getViews().contains(service.view);
    }

    @Test
    public void mainScreenShowsToggleSavedLevelAndBanner() {
        // Saved before launch so the activity reads level 7 while it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("PROGRESS_CHANGED", 7).commit();
        MainActivity activity = launch().get();

        assertFalse(((ToggleButton) activity.findViewById(R.id.toggleButton)).isChecked());
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // A maximum of 9 gives ten levels, 0 through 9.
        assertEquals(9, seekBar.getMax());
        assertEquals(7, seekBar.getProgress());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void missingOverlayPermissionIsRequestedAndClosesWhenStillDenied() {
        // With the permission denied, startup asks for it through the settings screen.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = launch().get();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:com.sydenix.darknessscreen", request.intent.getDataString());
        assertEquals(1000, request.requestCode);

        // Canceled while the permission is still denied, so the activity closes itself.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapStartsAndBindsServiceWhichAddsOverlayAtSeekBarLevel() {
        MainActivity activity = launch().get();
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(2);

        OverlayService service = turnOn(activity).get();

        // The first started service is the one the toggle click started.
        Intent started = shadowOf(app).getAllStartedServices().get(0);
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("SeekBarProgress", -1));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(overlayShown(service));
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, overlayParams(service).width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, overlayParams(service).height);
        // Level 2 gives 0xE0000000 - 2 * 0x10000000 = 0xC0000000.
        assertEquals(0xC0000000, overlayColor(service));
    }

    @Test
    public void tapWhileRunningUnbindsAndStopsAndOverlayIsRemoved() {
        MainActivity activity = launch().get();
        ServiceController<OverlayService> service = turnOn(activity);

        activity.findViewById(R.id.toggleButton).performClick();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(OverlayService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // The click only asks the host to unbind and stop, so the test does the unbind and destroy
        // itself before checking that the overlay is gone.
        service.unbind().destroy();
        assertFalse(overlayShown(service.get()));
    }

    @Test
    public void tapInRecreatedActivityStillStopsRunningService() {
        ActivityController<MainActivity> first = launch();
        turnOn(first.get());
        // The new activity has no connection of its own and relies on ActivityManager still
        // reporting the service as running.
        first.pause().stop().destroy();

        launch().get().findViewById(R.id.toggleButton).performClick();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(OverlayService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void draggingSeekBarSavesLevelAndDarkensBoundOverlay() {
        MainActivity activity = launch().get();
        OverlayService service = turnOn(activity).get();

        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(9);

        assertEquals(9, PreferenceManager.getDefaultSharedPreferences(app).getInt("PROGRESS_CHANGED", -1));
        // Level 9 gives 0xE0000000 - 9 * 0x10000000 = 0x50000000.
        assertEquals(0x50000000, overlayColor(service));
    }

    @Test
    public void ongoingNotificationIsPostedWhileDimmingIsOn() {
        MainActivity activity = launch().get();
        turnOn(activity);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        Notification notification = notifications.getNotification(1);
        assertEquals(app.getString(R.string.darkness_screen), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.start_msg), notification.extras.getString(Notification.EXTRA_TEXT));
        // An exact match, so no flag other than FLAG_NO_CLEAR may be set.
        assertEquals(Notification.FLAG_NO_CLEAR, notification.flags);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        activity.findViewById(R.id.toggleButton).performClick();
        // Turning dimming off cancels the notification with id 1.
        assertNull(notifications.getNotification(1));
    }

    @Test
    public void seekBarLevelsMapToTenColourStepsAndOtherValuesKeepTheColour() {
        OverlayService service = turnOn(launch().get()).get();

        for (int level = 0; level <= 9; level++) {
            service.changeOverlayColor(level);
            // Each level lightens the colour by one step of 0x10000000, from 0xE0000000 at level 0
            // down to 0x50000000 at level 9.
            assertEquals(0xE0000000 - level * 0x10000000, overlayColor(service));
        }
        // Levels outside 0 to 9 leave the colour unchanged, so it stays at the level 9 value.
        service.changeOverlayColor(10);
        assertEquals(0x50000000, overlayColor(service));
        service.changeOverlayColor(-1);
        assertEquals(0x50000000, overlayColor(service));
    }

    @Test
    public void toggleFollowsRunningServiceOnCreateAndOnResume() {
        createService();
        // Set before launch so the toggle is already checked when onCreate runs.
        setServiceRunning(true);
        ActivityController<MainActivity> controller = launch();
        ToggleButton toggle = controller.get().findViewById(R.id.toggleButton);
        assertTrue(toggle.isChecked());

        controller.pause();
        setServiceRunning(false);
        // Checks that onResume reads the running state again rather than keeping the value from
        // onCreate.
        controller.resume();
        assertFalse(toggle.isChecked());
    }

    @Test
    public void grantedOverlayPermissionKeepsActivityOpen() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = launch().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();

        ShadowSettings.setCanDrawOverlays(true);
        // The permission check depends on the permission's state, not on the result code: granting
        // it before the result keeps the activity open even though the result is canceled.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());

        // Once the permission is granted, a new launch asks for nothing.
        assertNull(shadowOf(launch().get()).getNextStartedActivityForResult());
    }
}
