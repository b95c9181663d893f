/*
 * Static helpers for activities: reading and filling text fields, opening the app's private
 * preferences file, turning relative server paths into absolute http URLs, and posting a
 * new-comment notification. The comment notification builds a PendingIntent to the comments tab.
 * It then passes that to a private method, which applies the user's notification settings from the
 * default preferences before showing it.
 */
package com.lorroza.android.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.lorroza.android.AppSettingsActivity;
import com.lorroza.android.CommentsViewController;
import com.lorroza.android.PostCommentTabContainer;
import com.lorroza.android.R;
import com.lorroza.android.data.Comment;
import com.lorroza.android.data.WebAccount;

public class ActivityUtils {

    /**
     * The view with this id must be an EditText, or the cast fails.
     */
    public static String pullFieldText(Activity activity, int fieldKey) {
        return ((EditText) activity.findViewById(fieldKey)).getText().toString();
    }

    public static void fillFieldText(Activity activity, int fieldKey, String text) {
        ((TextView) activity.findViewById(fieldKey)).setText(text);
    }

    public static void fillFieldText(TextView textView, CharSequence text) {
        // Newlines become spaces so that multi-line text shows on one line.
        textView.setText(text.toString().replaceAll("\n", " "));
    }

    public static SharedPreferences getPrefs(Context context) {
        // Mode 0 is the private mode. This file is separate from the default preferences that the
        // notification code reads.
        return context.getSharedPreferences("APP_PROPS", 0);
    }

    public static String fixRemoteUri(String uriStr, WebAccount webAccount) {
        // Null strings and absolute http or https strings come back unchanged. Any other string is
        // treated as a path and gets an http scheme plus a host built from the account's site id.
        if (uriStr != null && !uriStr.startsWith("http://") && !uriStr.startsWith("https://")) {
            // Note this also assumes the requested file lives on the primary
            // SS server.
            return "http://" + webAccount.getSiteId() + ".lorroza.com" + uriStr;
        }
        return uriStr;
    }

    public static void displayNotification(Context context, Comment comment) {
        Intent intent = new Intent(context, PostCommentTabContainer.class);
        intent.putExtra("SHOW_COMMENTS", true);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        String tickerText = "New Comment: " + comment.getContentTrimmed(30);
        int icon = R.drawable.comment_icon_fit;

        // A fixed notification id means each new comment replaces the previous notification
        // instead of adding another.
        displayNotification(context, tickerText, comment.getAuthor(), comment.getContent(), contentIntent,
                CommentsViewController.COMMENT_NOTIFY_ID, icon);
    }

    private static void displayNotification(Context context, String tickerText, String title, String content,
            PendingIntent contentIntent, int notifId, int icon) {

        SharedPreferences prefsRead = PreferenceManager.getDefaultSharedPreferences(context);

        // Notifications stay on unless the user turned them off, and vibration also defaults to
        // on.
        boolean notificationsEnabled = prefsRead.getBoolean("setting_notifications_enabled", true);

        if (notificationsEnabled) {
            String ringtone = prefsRead.getString("setting_notifications_ringtone",
                    AppSettingsActivity.DEFAULT_NOTIFICATIONS_RINGTONE);
            boolean vibrate = prefsRead.getBoolean("setting_notifications_vibrate", true);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notif = new Notification(icon, tickerText, System.currentTimeMillis());

            notif.setLatestEventInfo(context, title, content, contentIntent);

            // The plain assignment clears any existing flags before auto-cancel is added.
            notif.flags = Notification.FLAG_ONLY_ALERT_ONCE;
            notif.flags |= Notification.FLAG_AUTO_CANCEL;

            // The system default sound URI sets the default-sound flag. Any other non-empty value
            // is parsed as a custom sound URI, and an empty value sets no sound.
            if (Settings.System.DEFAULT_NOTIFICATION_URI.toString().equals(ringtone)) {
                notif.defaults |= Notification.DEFAULT_SOUND;
            } else if (!"".equals(ringtone)) {
                notif.sound = Uri.parse(ringtone);
            }
            if (vibrate) {
                notif.defaults |= Notification.DEFAULT_VIBRATE;
            }
            notif.defaults |= Notification.DEFAULT_LIGHTS;

            // Remove the old notification

            nm.cancel(notifId);

            nm.notify(notifId, notif);

        }

    }

}
