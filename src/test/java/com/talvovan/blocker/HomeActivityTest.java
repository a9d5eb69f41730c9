/*
 * Robolectric tests that drive HomeActivity and CurrentActivityService together. Setup installs
 * two fake packages, builds the activity, then builds the service from the intent the activity
 * started. The helpers click list rows, read stored state back through Rule.getRules, and feed
 * accessibility events straight into the service. The tests cover toggling a block, the
 * notification when a blocked app comes to the front, opening and closing the overlay by command,
 * and asking for overlay permission.
 */
package com.talvovan.blocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.content.Context.WINDOW_SERVICE;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talvovan.blocker.CreateActivity.CurrentActivityService;

import org.greenrobot.eventbus.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
    Application app = RuntimeEnvironment.getApplication();
    HomeActivity activity;
    ListView list;
    ServiceController<CurrentActivityService> service;

    @Before
    public void start() {
        // The packages must be installed before the activity is built, because onCreate reads the
        // installed packages once, when it fills the list.
        for (String name : new String[]{"com.example.mail", "com.example.game"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        list = activity.findViewById(R.id.list_rules);
        // getNextStartedService takes the intent HomeActivity.onCreate started, so the service is
        // built as the activity launched it; this is start id 1, and send later uses start id 2.
        service = Robolectric.buildService(CurrentActivityService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /**
     * performItemClick toggles the row in multiple-choice mode and fires the activity's listener,
     * which stores the new state; a name that isn't listed is silently skipped.
     */
    void click(String packageName) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(packageName)) {
                list.performItemClick(null, i, i);
            }
        }
    }

    /**
     * Reads the stored preference through Rule.getRules, not the list's checked state, so it shows
     * what the service would see; a package that isn't installed fails the test.
     */
    boolean blocked(String packageName) {
        for (Rule aRule : Rule.getRules(app)) {
            if (aRule.info.packageName.equals(packageName)) {
                return aRule.wifi_blocked;
            }
        }
        throw new AssertionError(packageName + " not listed");
    }

    /**
     * Calls onAccessibilityEvent directly, so the service needs no system accessibility binding.
     */
    void event(int type, String packageName, String className) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(packageName);
        event.setClassName(className);
        service.get().onAccessibilityEvent(event);
    }

    @Test
    public void clickTogglesWifiBlocked() {
        click("com.example.mail");
        assertTrue(blocked("com.example.mail"));
        assertFalse(blocked("com.example.game"));
        // A second click on mail clears it again; game is then clicked once, so a freshly built
        // activity must show only game checked.
        click("com.example.mail");
        assertFalse(blocked("com.example.mail"));
        // A new start shows the stored state.
        click("com.example.game");
        ListView again = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.list_rules);
        for (int i = 0; i < again.getCount(); i++) {
            assertEquals(again.getItemAtPosition(i).equals("com.example.game"), again.isItemChecked(i));
        }
    }

    @Test
    public void blockedAppInFrontNotifies() {
        click("com.example.mail");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Neither a window change to an unblocked app nor a click event in the blocked app should
        // post anything; only the window change into mail does, under notification id 1.
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.game", "com.example.game.Main");
        event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.example.mail", "com.example.mail.Inbox");
        assertEquals(0, shadowOf(notifications).size());
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.mail", "com.example.mail.Inbox");
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Internet Blocker For Apps", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
    }

    /**
     * withIntent replaces the controller's intent, and idling the main looper runs whatever the
     * command queued before the assertions.
     */
    void send(Intent command) {
        service.withIntent(command).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void overlayShowsCurrentActivity() {
        ShadowSettings.setCanDrawOverlays(true);
        CheckBox box = activity.findViewById(R.id.checkbox_overlay);
        ShadowWindowManagerImpl windows = Shadow.extract(service.get().getSystemService(WINDOW_SERVICE));
        // The activity's own windows are already registered, so the overlay is expected as exactly
        // one extra view after this count.
        int activityWindows = windows.getViews().size();
        box.performClick();
        Intent open = shadowOf(app).getNextStartedService();
        assertEquals("COMMAND_OPEN", open.getStringExtra("COMMAND"));
        send(open);
        // A restart of the sticky service gets a null intent and keeps the overlay as it is.
        service.get().onStartCommand(null, 0, 3);
        // After the null restart and an unknown command, the count below still shows one overlay,
        // so neither touched it.
        send(new Intent().putExtra("COMMAND", "COMMAND_OTHER"));
        List<View> views = windows.getViews();
        assertEquals(activityWindows + 1, views.size());
        TextView view = (TextView) views.get(activityWindows);
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.mail", "com.example.mail.Inbox");
        assertEquals("com.example.mail\ncom.example.mail.Inbox", view.getText().toString());
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.game", "com.example.game.Main");
        // An event with an empty class name leaves the text showing game rather than replacing it.
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.mail", "");
        assertEquals("com.example.game\ncom.example.game.Main", view.getText().toString());
        box.performClick();
        Intent close = shadowOf(app).getNextStartedService();
        assertEquals("COMMAND_CLOSE", close.getStringExtra("COMMAND"));
        send(close);
        // Closing removes the overlay window and the EventBus subscriber, so no later activity
        // change reaches it.
        assertEquals(activityWindows, windows.getViews().size());
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(CurrentActivityService.ActivityChangedEventClass.class));
    }

    @Test
    public void overlayWithoutPermissionAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        CheckBox box = activity.findViewById(R.id.checkbox_overlay);
        box.performClick();
        assertFalse(box.isChecked());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        // No service command was sent, because the listener took the permission branch instead.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
