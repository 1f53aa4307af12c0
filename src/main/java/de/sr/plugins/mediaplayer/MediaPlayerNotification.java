/*
 * Builds the media-style notification that keeps MediaPlayerService in the foreground and offers
 * transport buttons that send intents back to that service. setMetaData and updateMetaDataCover
 * store the title, interpret or cover and then rebuild. The enable flags only take effect on the
 * next rebuild. buildNotification does nothing until both a service and a MediaSession are set, so
 * setMediaSession has to come before the first build. From API 30 the text and artwork travel in
 * the session metadata instead of on the builder.
 */
package de.sr.plugins.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Build;

public class MediaPlayerNotification {
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_REWIND = "action_rewind";
    public static final String ACTION_FAST_FORWARD = "action_fast_foward";
    public static final String ACTION_PREVIOUS = "action_previous";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_STOP = "action_stop";
    /**
     * Every build posts under this one id, so each rebuild replaces the notification already
     * shown.
     */
    private int notificationID = 18021994;
    private Context context;
    private NotificationManager notificationManager;
    /**
     * defaultIcon stays null if drawing the app icon fails in the constructor. currentCover, once
     * set, takes precedence over it.
     */
    private Bitmap defaultIcon, currentCover;
    private MediaPlayerCover mediaPlayerCover;
    private String metaDataTitle, metaDataInterpret;
    private MediaPlayerService linkedService;
    private MediaSession mediaSession;
    /**
     * Both flags default to true and are read only when buildNotification runs. Changing them does
     * not rebuild by itself.
     */
    private boolean previousEnabled = true, nextEnabled = true;

    public MediaPlayerNotification(Context context, MediaPlayerService linkedService) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.linkedService = linkedService;

        // The app icon is drawn into a bitmap once. On failure the exception is only printed, and
        // the large icon falls back to null.
        try {
            defaultIcon = getBitmapFromDrawable(context.getPackageManager().getApplicationIcon(context.getApplicationInfo()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void linkService(MediaPlayerService linkedService) {
        this.linkedService = linkedService;
    }

    /**
     * Every action uses request code 0. They still get separate PendingIntents because intents
     * with different actions are not equal for PendingIntent matching.
     */
    private Notification.Action generateAction(int icon, String title, String intentAction) {
        Intent intent = new Intent(context, MediaPlayerService.class);
        intent.setAction(intentAction);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(icon, title, pendingIntent).build();
    }

    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        // getIntrinsicWidth/Height return -1 for drawables without an intrinsic size, and
        // createBitmap then throws. The constructor's catch absorbs this.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private int loadResourceId(String name) {
        // Looks up a drawable by name in the app's own package. It yields 0 when no such resource
        // exists.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * isPlaying only chooses between a pause button and a play button. It does not affect anything
     * else in the notification.
     */
    public void buildNotification(boolean isPlaying) {
        if (linkedService != null && mediaSession != null) {
            Bitmap sendBitmap;
            PendingIntent pendingIntent;
            Intent intent;

            // use default (i.e. app) icon as big notification icon if we don't have a current "cover"
            sendBitmap = defaultIcon;

            // when we do have a current "cover", use it as big notification icon
            if (currentCover != null) {
                sendBitmap = currentCover;
            }

            Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
            mediaStyle.setMediaSession(mediaSession.getSessionToken());

            // Swiping the notification away sends ACTION_PAUSE to the service. Request code 1
            // keeps this PendingIntent apart from the pause button's, which uses code 0 with the
            // same action.
            intent = new Intent(context, MediaPlayerService.class);
            intent.setAction(ACTION_PAUSE);
            pendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder;

            // Above API 29 the builder carries no title, text or large icon. These go into the
            // session metadata set below.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                builder = new Notification.Builder(context, "MediaPlayer")
                        .setSmallIcon(this.loadResourceId("icon_notification"))
                        .setStyle(mediaStyle);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(context, "MediaPlayer")
                        .setSmallIcon(this.loadResourceId("icon_notification"))
                        .setLargeIcon(sendBitmap)
                        .setContentTitle(metaDataTitle)
                        .setContentText(metaDataInterpret)
                        .setStyle(mediaStyle);
            } else {
                builder = new Notification.Builder(context)
                        .setSmallIcon(this.loadResourceId("icon_notification"))
                        .setLargeIcon(sendBitmap)
                        .setContentTitle(metaDataTitle)
                        .setContentText(metaDataInterpret)
                        .setStyle(mediaStyle);
            }

            builder.setDeleteIntent(pendingIntent);

            // Actions are added in the order Previous, play/pause, Next, so the index of
            // play/pause depends on previousEnabled.
            if (previousEnabled) {
                builder.addAction(generateAction(android.R.drawable.ic_media_previous, "Previous", ACTION_PREVIOUS));
            }

            if (isPlaying) {
                builder.addAction(generateAction(android.R.drawable.ic_media_pause, "pause", ACTION_PAUSE));
            } else {
                builder.addAction(generateAction(android.R.drawable.ic_media_play, "play", ACTION_PLAY));
            }

            if (nextEnabled) {
                builder.addAction(generateAction(android.R.drawable.ic_media_next, "Next", ACTION_NEXT));
            }

            // Points the compact view at the play/pause button. With previousEnabled the actions
            // are [Previous, pause, Next] and index 1 is pause. Without it, play/pause is first,
            // so the index is 0.
            mediaStyle.setShowActionsInCompactView(previousEnabled ? 1 : 0);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                mediaSession.setMetadata(
                    new MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_TITLE, metaDataTitle)
                        .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, metaDataTitle)
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, metaDataInterpret)
                        .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, sendBitmap)
                        .putLong("_coverUpdate", 1L) // mark metadata update caused by cover update to ignore that change later in MediaControllerCallback.onMetadataChanged()
                    .build()
                );
            }

            // The channel id must be the same "MediaPlayer" id given to the builders above. Low
            // importance plus no sound or vibration keeps each rebuild silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("MediaPlayer", "Example Audio Player", NotificationManager.IMPORTANCE_LOW);
                channel.setSound(null, null);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }

            // From API 33 the foreground type is passed explicitly as media playback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                linkedService.startForeground(notificationID, builder.build());
            else
                linkedService.startForeground(notificationID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);

        }
    }

    /**
     * The rebuild always shows the pause button, whatever the real playback state is.
     */
    public void setMetaData(String title, String interpret) {
        metaDataTitle = title;
        metaDataInterpret = interpret;
        buildNotification(true);
    }

    /**
     * A new MediaPlayerCover bound to this instance is created for each call.
     */
    public void setMetaDataCover(String coverURI) {
        mediaPlayerCover = new MediaPlayerCover(this);
        mediaPlayerCover.execute(coverURI);
    }

    /**
     * Stores the cover for later builds as well and rebuilds with the pause button shown.
     */
    public void updateMetaDataCover(Bitmap cover) {
        currentCover = cover;
        buildNotification(true);
    }

    /**
     * Requires linkedService to be set; otherwise this throws NullPointerException.
     */
    public void stopService() {
        linkedService.stopSelf();
    }

    public void setMediaSession(MediaSession m) {
        mediaSession = m;
    }

    /**
     * true shows the Previous button. The default is true.
     */
    public void setPreviousEnabled(boolean enabled) {
        previousEnabled = enabled;
    }

    /**
     * Counterpart of setPreviousEnabled for the Next button, also true by default.
     */
    public void setNextEnabled(boolean enabled) {
        nextEnabled = enabled;
    }

    public boolean getPreviousEnabled() {
        return previousEnabled;
    }

    public boolean getNextEnabled() {
        return nextEnabled;
    }

}
