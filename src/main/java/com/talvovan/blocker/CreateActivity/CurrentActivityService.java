/*
 * Watches the device's foreground window through accessibility events and reacts in two ways. For
 * each window-state change, it checks every rule with wifi_blocked set against the event's package
 * and, on Android O or later, posts a notification for each match. It also posts the package and
 * class names on the default EventBus, where the overlay picks them up. onStartCommand creates the
 * overlay manager on first use, opens or closes the overlay as the command extra asks, and
 * rebuilds the PendingIntent that createNotification attaches.
 */
package com.talvovan.blocker.CreateActivity;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.talvovan.blocker.HomeActivity;
import com.talvovan.blocker.R;
import com.talvovan.blocker.Rule;

import org.greenrobot.eventbus.EventBus;

public class CurrentActivityService extends AccessibilityService
{

    /**
     * Set only by initTrackerWindowManager, so the first start command creates it and later
     * commands reuse the same instance and its overlay.
     */
    private CurrentActivityWindowManager m_TrackerWindowManager;
    Intent notificationIntent;
    PendingIntent resultPendingIntent;
    TaskStackBuilder taskStackBuilder;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void initTrackerWindowManager(){
        if(m_TrackerWindowManager == null){
            m_TrackerWindowManager = new CurrentActivityWindowManager(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        initTrackerWindowManager();
        // Only the values "COMMAND_OPEN" and "COMMAND_CLOSE" act. Any other value, no extra, or the
        // null intent of a sticky restart leaves the overlay as it is.
        String command = intent == null ? null : intent.getStringExtra("COMMAND");
        if(command != null) {
            if(command.equals("COMMAND_OPEN")) {
                m_TrackerWindowManager.addView();
            }
            else if(command.equals("COMMAND_CLOSE")) {
                m_TrackerWindowManager.removeView();
            }
        }

        // Rebuilt on every start command. createNotification reads resultPendingIntent from here,
        // so a notification opens whatever back stack the latest start command built.
        notificationIntent = new Intent(this,HomeActivity.class);
        taskStackBuilder = TaskStackBuilder.create(this);
        // Adds the parent activities declared for HomeActivity, so pressing Back after opening the
        // notification walks through them instead of leaving the app.
        taskStackBuilder.addParentStack(HomeActivity.class);
        taskStackBuilder.addNextIntent(notificationIntent);
        // A fixed request code of 100 with FLAG_UPDATE_CURRENT means repeated calls update one
        // PendingIntent rather than creating new ones.
        resultPendingIntent = taskStackBuilder.getPendingIntent(
                100,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Other event types are ignored entirely, so the rule check and the EventBus post happen
        // only when a window's state changes.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {

            CharSequence packageName = event.getPackageName();
            CharSequence className = event.getClassName();

            Log.d("packageName", " " + event.getPackageName());
            Log.d("className", " " + event.getClassName());
            // Notify when an app whose wifi access is blocked comes to the foreground
            for (Rule aRule : Rule.getRules(CurrentActivityService.this)) {
                if (aRule.wifi_blocked) {
                    Log.d("Blocked apps", aRule.info.packageName);

                    if (aRule.info.packageName.equals(event.getPackageName())) {
                        // NotificationChannel and setChannelId need API 26, so below Android O a
                        // blocked app produces no notification.
                        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
                          createNotification();
                        }
                    }
                }
            }

            // Both names must be non-null and non-empty, because the overlay subscriber prints
            // both of them.
            if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(className)) {
                EventBus.getDefault().post(new ActivityChangedEventClass(event.getPackageName().toString(),event.getClassName().toString()));
            }
        }
    }

    /**
     * Registers the channel on every call. Creating a channel whose id already exists does not add
     * a duplicate, so repeated calls are harmless.
     */
    void createNotification(){
        String channelId = "some_channel_id";
        String channelDescription = "Some Channel";

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setVibrationPattern(new long[]{0});
        notificationChannel.enableVibration(true);

        notificationManager.createNotificationChannel(notificationChannel);



        Notification notification =
                new Notification.Builder(CurrentActivityService.this)
                        .setContentTitle("Internet Blocker For Apps")
                        .setContentText("This App internet block by this app.")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setChannelId(channelId)
                        .setAutoCancel(true)
                        .setContentIntent(resultPendingIntent)
                        .build();
        // The constant id 1 makes each new notification replace the previous one. setAutoCancel
        // clears it when the user taps it.
        notificationManager.notify(1, notification);
    }



    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Immutable event that carries the foreground package and class names from
     * onAccessibilityEvent to EventBus subscribers such as
     * CurrentActivityWindowManager.onActivityChanged.
     */
    public static class ActivityChangedEventClass
    {
        private final String m_PackageName;
        private final String m_ClassName;

        public ActivityChangedEventClass(String packageName,String className) {
            m_PackageName = packageName;
            m_ClassName = className;
        }

        public String getPackageName() {
            return m_PackageName;
        }

        public String getClassName() {
            return m_ClassName;
        }
    }
}
