/*
 * Static helpers around platform calls: a notification builder and a low-importance channel that
 * share the id tunnels, opting an input field out of autofill, and starting a foreground service
 * from the activity.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.brirafen.client.MainActivity;
import com.brirafen.client.TunnelService;

public abstract class NotificationHelper {

    public static Notification.Builder createNotificationBuilder(TunnelService service) {
        // The channel id has to match the one in createNotificationChannel. Otherwise
        // notifications point at a channel that was never created.
        return new Notification.Builder(service, "tunnels");
    }

    public static NotificationChannel createNotificationChannel() {
        return new NotificationChannel("tunnels", "隧道连接", NotificationManager.IMPORTANCE_LOW);
    }

    public static void disableAutofill(EditText input) {
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    }

    public static void startForeground(MainActivity activity, Intent intent) {
        activity.startForegroundService(intent);
    }
}
