/*
 * Bound service that, on each bind, builds a notification from the intent's extras and moves
 * itself to the foreground with it before handing back a local binder. onCreate loads the channel
 * id from resources, and the framework runs onCreate before onBind, so the builder always gets the
 * loaded id. The intent must name an activity class in "activity_class"; the title and message
 * extras may be absent.
 */
package com.sylerio.plaguemanagement.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.sylerio.plaguemanagement.xarxaficat.R;

public class SynchronizeService extends Service {

    public final IBinder binder = new SyncBinder();
    public String notificationChannelId;

    public class SyncBinder extends Binder {
        public SynchronizeService getService() {
            return SynchronizeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A missing intent or class name makes the bind yield no binder, and the service does not
        // go to the foreground.
        if (intent == null) {
            return null;
        }

        String activityClassName = intent.getStringExtra("activity_class"); // activity opened from the notification
        if (TextUtils.isEmpty(activityClassName)) {
            return null;
        }
        String notificationTitle = intent.getStringExtra("notification_title");
        String notificationMessage = intent.getStringExtra("notification_message");

        Intent notificationIntent;
        try {
            // The name must be fully qualified and loadable by this app; otherwise the stack trace
            // is printed and the bind yields no binder.
            notificationIntent = new Intent(this, Class.forName(activityClassName));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking a second
        // copy.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE means whoever fires the PendingIntent cannot fill in or change its
        // intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationChannelId);
        builder.setSmallIcon(R.drawable.ic_stat_notification);
        // title and text are passed through the builder's length limit
        builder.setContentTitle(notificationTitle);
        builder.setContentText(notificationMessage);
        builder.setContentIntent(pendingIntent);
        Notification locationServiceNotification = builder.build();
        // Id 2 names this notification; every bind that gets this far posts under the same id,
        // replacing the previous content.
        startForeground(2, locationServiceNotification);

        // Every client gets the same SyncBinder. getService hands back this instance, so it only
        // works within this process.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationChannelId = getString(R.string.notification_channel_id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
