/*
 * Runs an Android service that owns one ExoPlayer, plays one progressive media URI at a time, and
 * mirrors player state into the MediaSession held by MediaPlayerWidget and into
 * MediaPlayerNotification. Clients bind through LocalBinder. onStartCommand sends intents whose
 * action starts with "action_" to the session's transport controls and passes all other intents to
 * MediaPlayerReceiver. Player callbacks become numeric state codes for the widget: 1 playing, 2
 * paused, 3 buffering. While playing, a one-second Timer posts position and duration to the main
 * thread. onCreate builds every collaborator, so it must run before any other method.
 */
package de.sr.plugins.mediaplayer;

import android.app.Service;
import android.content.Intent;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayerService extends Service implements Player.Listener, MetadataOutput {

    public static String TAG = MediaPlayerService.class.getSimpleName();
    private final IBinder binder = new LocalBinder();

    private SimpleExoPlayer exoPlayer;
    private DataSource.Factory dataSourceFactory;
    private ExtractorsFactory extractorsFactory;

    /**
     * Holds at most the latest source, because play clears it before adding one; the player itself
     * is given the media source directly.
     */
    private ConcatenatingMediaSource concatenatedSource;

    private MediaPlayerReceiver mediaPlayerReceiver;
    private MediaPlayerNotification mediaPlayerNotification;
    private MediaPlayerWidget mediaPlayerWidget;

    /**
     * 0 makes resuming the same source seek, and makes unparsable stream metadata show "Info"; any
     * other value skips both.
     */
    private int streamType = 0;

    /**
     * The src string last loaded, compared with equals in play to choose between resuming and
     * reloading; null until the first play(src) with a non-null value.
     */
    private String lastSource;

    /**
     * Non-null only between startWatchCurrentTime and stopWatchCurrentTime.
     */
    private Timer positionUpdateTimer;


    /**
     * Requires onCreate to have run, since the widget that owns the session is created there.
     */
    public MediaSession.Token getMediaSessionToken(){
        return mediaPlayerWidget.getMediaSession().getSessionToken();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        mediaPlayerReceiver = new MediaPlayerReceiver(this);
        mediaPlayerNotification = new MediaPlayerNotification(getApplicationContext(), this);

        concatenatedSource = new ConcatenatingMediaSource();

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getApplicationContext()).setEnableAudioTrackPlaybackParams(true);

        exoPlayer = new SimpleExoPlayer.Builder(getApplicationContext(), renderersFactory).build();
        // The service listens to its own player, so playback changes reach the widget and the
        // notification through the callbacks below.
        exoPlayer.addListener(this);

        dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), Util.getUserAgent(getApplicationContext(), "MediaPlayer"));
        extractorsFactory = new DefaultExtractorsFactory();

        mediaPlayerWidget = new MediaPlayerWidget(getApplicationContext());
        // Installs the session callback, so play, pause and skip requests from the system session
        // come back to this service; the notification is then given the same session.
        mediaPlayerWidget.mediaSession(this);

        mediaPlayerNotification.setMediaSession(mediaPlayerWidget.getMediaSession());
    }


    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action-less intent is ignored. START_NOT_STICKY keeps the system
        // from recreating the service after it is killed.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (action.startsWith("action_")) {
                // The callback is reinstalled before dispatching, so the controller's transport
                // call always lands on this service.
                mediaPlayerWidget.mediaSession(this);
                mediaPlayerWidget.mediaController(this, action);
            } else {
                mediaPlayerReceiver.onReceive(getApplicationContext(), intent);
            }
        }

        return START_NOT_STICKY;
    }


    /**
     * A null src does nothing. An equal source resumes the prepared item. A new source replaces the
     * item and prepares it.
     */
    public void play(String src) {
        if (src == null) {
            return;
        }

        // The same source is resumed without rebuilding the media source. For streamType 0 the
        // position is set to the value of getMaxSeekToPreviousPosition rather than kept where it
        // was.
        if (src.equals(lastSource)) {
            exoPlayer.setPlayWhenReady(true);

            if(streamType == 0) {
                exoPlayer.seekTo(exoPlayer.getMaxSeekToPreviousPosition());
            }
        } else {
            Uri srcUri = Uri.parse(src);

            // The src string is stored as the item's tag.
            MediaItem mediaItem = new MediaItem.Builder().setTag(src).setUri(srcUri).build();

            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource
                    .Factory(dataSourceFactory).createMediaSource(mediaItem);

            concatenatedSource.clear();
            concatenatedSource.addMediaSource(mediaSource);

            lastSource = src;

            exoPlayer.setMediaSource(mediaSource);
            // prepare starts loading; with playWhenReady set, sound starts once enough is
            // buffered.
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(true);
        }

        // Runs in both branches; startWatchCurrentTime cancels any earlier timer first, so
        // repeated play calls leave a single timer.
        startWatchCurrentTime();
    }


    /**
     * Same as play(src), except that seekto (milliseconds) applies only when a new source is
     * loaded. For example, play("x", 5000) on a new source starts at 5 s. A second play("x", 5000)
     * just resumes, and a seekto of 0 or less starts at the beginning.
     */
    public void play(String src, long seekto){
        if (src == null) {
            return;
        }

        if (src.equals(this.lastSource)) {
            exoPlayer.setPlayWhenReady(true);

            if(streamType == 0) {
                exoPlayer.seekTo(exoPlayer.getMaxSeekToPreviousPosition());
            }
        } else {
            Uri srcUri = Uri.parse(src);

            MediaItem mediaItem = new MediaItem.Builder().setTag(src).setUri(srcUri).build();

            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource
                    .Factory(dataSourceFactory).createMediaSource(mediaItem);

            concatenatedSource.clear();
            concatenatedSource.addMediaSource(mediaSource);

            this.lastSource = src;

            exoPlayer.setMediaSource(mediaSource);
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(true);
            if(seekto > 0){
                exoPlayer.seekTo(seekto);
            }
        }

        startWatchCurrentTime();
    }


    /**
     * Any exception is printed and swallowed, so callers never see a failure.
     * stopForeground(false) leaves foreground state but keeps the notification posted.
     */
    public void pause() {
        try {
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.pause();

            if(positionUpdateTimer != null) {
                positionUpdateTimer.purge();
            }

            stopWatchCurrentTime();

            stopForeground(false);

        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");

        // No player call may follow release(), so the position ticks stop first. onDestroy is the
        // last use of exoPlayer.
        stopWatchCurrentTime();
        exoPlayer.stop();
        exoPlayer.release();

        mediaPlayerNotification.stopService();

        mediaPlayerWidget.close();

        super.onDestroy();
    }

    /**
     * Lets same-process clients reach the service instance directly after binding; getService is
     * package-private.
     */
    public class LocalBinder extends Binder {
        MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }


    /**
     * Parses the text of the first metadata entry. Only text with title=" yields artist and
     * title.
     */
    @Override
    public void onMetadata(Metadata metadata) {
        String str = metadata.get(0).toString();

        String artist = "";
        String title = "";

        // Splits the whole metadata text on quotes; the indices used below count from the text's
        // first quote.
        String[] quotedParts = str.split("\"");

        // take the quoted parts of the stream title as artist and title
        String[] titleParts = str.split("title=\"");

        if (titleParts.length > 1) {
            // Cutting at the closing quote before ", url=" isolates the title value, so the next
            // split counts only quotes inside it.
            titleParts = titleParts[1].split("\", url=");

            titleParts = titleParts[0].split("\"");
        }

        // The title value must contain exactly four quotes. For example, x "A" y "B" z splits into
        // 5 parts, giving artist A and title B. quotedParts counts quotes from the start of the
        // whole text, so this assumes no quote appears before the title value.
        if(titleParts.length == 5) {
            title = quotedParts[4];
            artist = quotedParts[2];
        }

        // Values shorter than two characters count as missing. Parsed pairs are marked likeable.
        // Otherwise only streamType 0 replaces the display with "Info", and other stream types
        // keep the previous metadata.
        if(title.length() >= 2 && artist.length() >= 2) {
            triggerMetaDataEvent(title, artist, true, false);
        } else {
            if(streamType == 0) {
                triggerMetaDataEvent("Info", "", false, false);
            }
        }
    }


    /**
     * Codes follow the widget's mapping: 1 playing, 2 paused, 3 buffering, 4 ended.
     */
    private void triggerStateEvent(int status) {
        mediaPlayerWidget.onPlaybackStateChanged(status);
    }


    public void triggerChangeSourceEvent(String type) {
        mediaPlayerWidget.onSourceChanged(type);
    }


    private void triggerMetaDataEvent(String title, String artist, boolean likeable, boolean seekbarEnable) {
        mediaPlayerNotification.setMetaData(title, artist);

        mediaPlayerWidget.onMetadataChanged(title, artist, likeable, seekbarEnable);
    }


    private void triggerMetaDataEvent(String title, String artist) {
        mediaPlayerNotification.setMetaData(title, artist);

        mediaPlayerWidget.onMetadataChanged(title, artist, false, false);
    }


    @Override
    public void onPlaybackStateChanged(int state) {
        // Only buffering is reported here; playing and paused come from onIsPlayingChanged.
        if (state == Player.STATE_BUFFERING) {
            triggerStateEvent(3);
        }
    }


    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (isPlaying) {
            triggerStateEvent(1);
            mediaPlayerNotification.buildNotification(isPlaying);
        } else {
            // isPlaying also turns false while buffering, so paused is not sent then, and the
            // buffering state set above stays visible.
            if (exoPlayer.getPlaybackState() != Player.STATE_BUFFERING) {
                triggerStateEvent(2);
            }

            mediaPlayerNotification.buildNotification(isPlaying);
        }
    }


    /**
     * Before any play(src), lastSource is null and nothing plays.
     */
    public void play() {
        play(lastSource);
    }


    public MediaPlayerNotification getMediaPlayerNotification() {
        return mediaPlayerNotification;
    }


    public void setWidgetImage(String url) {
        mediaPlayerNotification.setMetaDataCover(url);
    }


    /**
     * Explicit metadata is sent as not likeable but with the seekbar enabled.
     */
    public void setMetaData(String title, String subtitle) {
        triggerMetaDataEvent(title, subtitle, false, true);
    }


    /**
     * time is in seconds and the player takes milliseconds, so seek(90) seeks to 90000 ms after
     * resuming lastSource.
     */
    public void seek(int time) {
        try {
            // play() seeks a live stream on resuming, so the requested position is set after it.
            play(lastSource);
            exoPlayer.seekTo(time * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void startWatchCurrentTime() {
        // The Timer ticks on its own thread, and ExoPlayer is read on the thread it was created
        // on, so each tick posts to the main looper. The first tick comes after 1 s, then one
        // every 1 s.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        stopWatchCurrentTime();
        positionUpdateTimer = new Timer();
        positionUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(() -> triggerCurrentTimeEvent());
            }
        }, 1000, 1000);
    }


    private void stopWatchCurrentTime() {
        if (positionUpdateTimer != null) {
            // A cancelled java.util.Timer cannot be scheduled again, so the field is cleared and
            // the next start creates a fresh one.
            positionUpdateTimer.cancel();
            positionUpdateTimer.purge();
            positionUpdateTimer = null;
        }
    }

    private void triggerCurrentTimeEvent() {
        // The duration is passed through as the player reports it, including its unset value when
        // the length is unknown.
        long duration = exoPlayer.getDuration();
        long pos = exoPlayer.getCurrentPosition();

        mediaPlayerWidget.onDurationChanged(duration, pos);
    }


    public void setPlayspeed(float speed) {
        try {
            // Any exception from the player is printed and swallowed.
            exoPlayer.setPlaybackSpeed(speed);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void openEDDialog(){
        try {
            // Opens the system Bluetooth device picker by its action string.
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Service context,
            // and a failure to start is printed and swallowed.
            Intent intent = new Intent("android.bluetooth.devicepicker.action.LAUNCH");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setPreviousEnabled(boolean enabled) {
        mediaPlayerNotification.setPreviousEnabled(enabled);
    }

    public void setNextEnabled(boolean enabled) {
        mediaPlayerNotification.setNextEnabled(enabled);
    }
}
