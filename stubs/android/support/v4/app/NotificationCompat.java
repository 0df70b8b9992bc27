/* Stand-in for the support library's NotificationCompat (not served by Maven Central): its Builder,
 * Action and MessagingStyle hand on to the framework's android.app.Notification.Builder. Only the
 * members the project calls. */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;

public class NotificationCompat {
    public static final int PRIORITY_LOW = Notification.PRIORITY_LOW;
    public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;
    public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;

    public static class Builder {
        private final Notification.Builder builder;
        /** The actions the notification is built with; callers may clear them. */
        public ArrayList<Action> mActions = new ArrayList<>();

        public Builder(Context context, String channelId) {
            // Calls the framework's two-argument Notification.Builder, which exists only from API
            // 26, whereas the support library's builder also works on older releases.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            builder.setTicker(tickerText);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setSubText(CharSequence text) {
            builder.setSubText(text);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setDeleteIntent(PendingIntent intent) {
            builder.setDeleteIntent(intent);
            return this;
        }

        public Builder setColor(int argb) {
            builder.setColor(argb);
            return this;
        }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Builder setVibrate(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setVisibility(int visibility) {
            builder.setVisibility(visibility);
            return this;
        }

        public Builder setSound(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        public Builder setStyle(Style style) {
            // A null style throws a NullPointerException here, unlike the support library's
            // setStyle, which accepts null.
            builder.setStyle(style.style);
            return this;
        }

        public Builder addAction(Action action) {
            mActions.add(action);
            return this;
        }

        public Notification build() {
            Notification.Action[] actions = new Notification.Action[mActions.size()];
            for (int i = 0; i < actions.length; i++)
                actions[i] = mActions.get(i).action;
            // Framework setActions exists only from API 24, whereas the support library attaches
            // actions on older releases too.
            builder.setActions(actions);
            return builder.build();
        }
    }

    public abstract static class Style {
        Notification.Style style;
    }

    public static class MessagingStyle extends Style {
        private final Notification.MessagingStyle messagingStyle;

        public MessagingStyle(CharSequence userDisplayName) {
            // Framework Notification.MessagingStyle exists only from API 24, unlike the support
            // library's MessagingStyle, which falls back on older releases.
            messagingStyle = new Notification.MessagingStyle(userDisplayName);
            style = messagingStyle;
        }

        public MessagingStyle setConversationTitle(CharSequence conversationTitle) {
            messagingStyle.setConversationTitle(conversationTitle);
            return this;
        }

        public MessagingStyle addMessage(CharSequence text, long timestamp, CharSequence sender) {
            messagingStyle.addMessage(text, timestamp, sender);
            return this;
        }
    }

    public static class Action {
        final Notification.Action action;

        Action(Notification.Action action) {
            this.action = action;
        }

        public static final class Builder {
            private final Notification.Action.Builder builder;

            public Builder(int icon, CharSequence title, PendingIntent intent) {
                builder = new Notification.Action.Builder(icon, title, intent);
            }

            public Builder addRemoteInput(RemoteInput remoteInput) {
                builder.addRemoteInput(remoteInput.remoteInput);
                return this;
            }

            public Builder setAllowGeneratedReplies(boolean allowGeneratedReplies) {
                builder.setAllowGeneratedReplies(allowGeneratedReplies);
                return this;
            }

            public Action build() {
                return new Action(builder.build());
            }
        }
    }
}
