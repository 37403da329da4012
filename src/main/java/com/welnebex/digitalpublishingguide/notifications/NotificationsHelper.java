/*
 * Turns an incoming push payload, given either as a Bundle or as Intent extras, into a system
 * notification. Both public entry points read the same "type" and "message" keys and pass them to
 * one private dispatcher, which acts only on type "1" and posts a notification that opens
 * MainActivity.
 */
package com.welnebex.digitalpublishingguide.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.welnebex.digitalpublishingguide.R;
import com.welnebex.digitalpublishingguide.mainfeed.MainActivity;
import com.welnebex.digitalpublishingguide.utils.NotificationChannelUtils;

public class NotificationsHelper {

    private Context context;

    public NotificationsHelper(Context context) {
        this.context = context;
    }

    public void postprocessNotification(String from, Bundle data, Context applicationContext) {
        postprocessNotification(data.getString("type"), data.getString("message"), applicationContext);
    }

    public void postprocessNotification(Intent intent, Context applicationContext) {
        postprocessNotification(intent.getStringExtra("type"), intent.getStringExtra("message"), applicationContext);
    }

    /**
     * Any type other than the string "1", including a null type, is dropped and no notification is
     * posted.
     */
    private void postprocessNotification(String type, String message, Context applicationContext){
        if("1".equals(type)){
            sendNormalNotification(message, applicationContext);
        }
    }

    private void sendNormalNotification(String message, Context context){
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 3 with FLAG_UPDATE_CURRENT means each new message reuses and refreshes the
        // same pending intent rather than creating another one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 3, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The message is used as ticker, collapsed text and expanded big text, and the app name is
        // the title in both the collapsed and expanded views.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NotificationChannelUtils.NOTIFICATION_CHANNEL_ID).
                setTicker(message).
                setWhen(0).
                setContentTitle(context.getResources().getString(R.string.app_name)).
                setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(context.getResources().getString(R.string.app_name))).
                setContentText(message).
                setAutoCancel(true).
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).
                setContentIntent(contentIntent).
                setSmallIcon(getSmallIcon(context));

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 3 is fixed, so a new message replaces the one already shown instead of
        // stacking beside it.
        mNotificationManager.notify(3, mBuilder.build());
    }

    private int getSmallIcon(Context context) {
        // Looks for a drawable named "notification" in this package; getIdentifier returns 0 when
        // none exists, and then the bundled plain icon is used.
        int identifier = context.getResources().getIdentifier("notification", "drawable", context.getPackageName());

        if (identifier == 0) {
            identifier = R.drawable.ic_icon_plain;
        }

        return identifier;
    }
}
