/*
 * Creates a platform Notification.Builder for the given context and notification channel id, with
 * nothing else set on it.
 */
package app.ralberen;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationFactory {
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
