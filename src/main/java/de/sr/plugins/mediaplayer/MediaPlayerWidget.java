/*
 * Wraps a platform MediaSession together with a MediaController bound to that session's own token.
 * Each update reads the current PlaybackState or MediaMetadata back through the controller, copies
 * it into a builder, changes some fields and writes it to the session. Session callbacks forward
 * play, pause and skip to MediaPlayerService. String actions from intents become transport-control
 * calls on the controller, and these loop back into the same callbacks. Integer codes 1–4 map to
 * playing, paused, buffering and ended.
 */
package de.sr.plugins.mediaplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.util.Log;

public class MediaPlayerWidget {
    private final MediaSession mediaSession;
    /**
     * Only checked for null in mediaSession, which does nothing without it.
     */
    private AudioManager audioManager;
    private MediaController mediaController;

    public MediaPlayerWidget(Context context){
        this.mediaSession = new MediaSession(context, "MediaPlayerSession");

        mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setActive(true);

        // Because the controller reads the same session, getPlaybackState and getMetadata return
        // what this class last set, which the read-modify-write updates below depend on.
        mediaController = new MediaController(context, mediaSession.getSessionToken());

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }


    /**
     * Matching ignores case and ignores unknown actions; the spelling "action_fast_foward" must be
     * matched exactly as written. Only play, pause, next and previous have handlers in the
     * callback installed by mediaSession.
     */
    public void mediaController(MediaPlayerService player, String action) {
        Log.d("MediaPlayerWidget", "mediaplayer intent " + action);

        if (action.equalsIgnoreCase("action_play")) {
            mediaController.getTransportControls().play();
        } else if(action.equalsIgnoreCase("action_pause")) {
            mediaController.getTransportControls().pause();
        } else if (action.equalsIgnoreCase("action_fast_foward")) {
            mediaController.getTransportControls().fastForward();
        } else if (action.equalsIgnoreCase("action_rewind")) {
            mediaController.getTransportControls().rewind();
        } else if (action.equalsIgnoreCase("action_previous")) {
            mediaController.getTransportControls().skipToPrevious();
        } else if (action.equalsIgnoreCase("action_next")) {
            mediaController.getTransportControls().skipToNext();
        } else if (action.equalsIgnoreCase("action_stop")) {
            mediaController.getTransportControls().stop();
        }
    }


    public void mediaSession(MediaPlayerService player) {
        if (audioManager == null) {
            return;
        }

        if(mediaSession == null) {
            return;
        }

        // Replaces any earlier callback; each call captures the given service.
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                // Resumes or reloads lastSource through the service's no-argument play.
                player.play();
            }

            @Override
            public void onPause() {
                player.pause();
            }

            @Override
            public void onSkipToNext() {
                player.triggerChangeSourceEvent("next");
            }

            @Override
            public void onSkipToPrevious() {
                player.triggerChangeSourceEvent("previous");
            }
        });
    }


    public void onPlaybackStateChanged(int state) {
        PlaybackState currentState = mediaController.getPlaybackState();

        PlaybackState.Builder psBuilder;
        if(currentState != null) {
            // Copying the current state keeps the fields this method does not set.
            psBuilder = new PlaybackState.Builder(currentState);
        } else {
            psBuilder = new PlaybackState.Builder();
        }

        Bundle extras = new Bundle();
        long currentPos = 0;
        if(currentState != null) {
            currentPos = currentState.getPosition();
        }

        // Code 4 reports paused at position 0 with extras "ended"=1. An unknown code keeps the
        // copied state but still overwrites actions and extras.
        switch(state) {
            case 1:
                psBuilder.setState(PlaybackState.STATE_PLAYING, currentPos, 1f);
                break;
            case 2:
                psBuilder.setState(PlaybackState.STATE_PAUSED, currentPos, 1f);
                break;
            case 3:
                psBuilder.setState(PlaybackState.STATE_BUFFERING, currentPos, 1f);
                break;
            case 4:
                psBuilder.setState(PlaybackState.STATE_PAUSED, 0, 1f);
                extras.putShort("ended", (short)1);
                break;
            default:
                break;
        }

        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS;

        psBuilder.setActions(actions);

        // A fresh bundle replaces the extras, so the "duration" extra from onDurationChanged is
        // dropped until the next position tick.
        psBuilder.setExtras(extras);

        this.mediaSession.setPlaybackState(psBuilder.build());
    }


    /**
     * Keeps the last state and only moves the position. For example, duration 180000 and position
     * 42000 keep STATE_PLAYING, set the position to 42000 and store extras duration=180000.
     * Replacing the extras drops any "ended" flag, and with no prior state the state value 0 is
     * used.
     */
    public void onDurationChanged(long duration, long position) {
        Bundle extras = new Bundle();

        PlaybackState.Builder psBuilder;
        int lastState = 0;
        if(mediaController.getPlaybackState() != null) {
            psBuilder = new PlaybackState.Builder(mediaController.getPlaybackState());
            lastState = mediaController.getPlaybackState().getState();
        } else {
            psBuilder = new PlaybackState.Builder();
        }


        psBuilder.setState(lastState, position, 1f);

        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS;

        psBuilder.setActions(actions);
        extras.putLong("duration", duration);

        psBuilder.setExtras(extras);

        this.mediaSession.setPlaybackState(psBuilder.build());
    }


    public void onMetadataChanged(String title, String subtitle, boolean isLive, boolean isSeekable) {
        MediaMetadata mediaMetadata = mediaController.getMetadata();

        MediaMetadata.Builder mMBuilder = new MediaMetadata.Builder();

        // The builder starts empty, so the cover art is carried over from the current metadata, or
        // else it would be lost on every text update.
        Bitmap coverImage = null;
        if(mediaMetadata != null) {
            coverImage = mediaMetadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        }

        mMBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, title);
        mMBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title);
        mMBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, subtitle);

        if(coverImage != null)
            mMBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, coverImage);

        // isLive is stored under "likeable" and isSeekable under "onDemand", each as 1 or 0.
        mMBuilder.putLong("likeable", (isLive ? 1 : 0));
        mMBuilder.putLong("onDemand", (isSeekable ? 1 : 0));

        this.mediaSession.setMetadata(mMBuilder.build());
    }


    public void onSourceChanged(String action) {
        PlaybackState.Builder psBuilder = new PlaybackState.Builder(mediaController.getPlaybackState());

        // Any action other than "next" is treated as previous; the position is reset to 0.
        if(action.equals("next")) {
            psBuilder.setState(PlaybackState.STATE_SKIPPING_TO_NEXT, 0, 1f);
        } else {
            psBuilder.setState(PlaybackState.STATE_SKIPPING_TO_PREVIOUS, 0, 1f);
        }

        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS;

        psBuilder.setActions(actions);

        this.mediaSession.setPlaybackState(psBuilder.build());
    }

    /**
     * Sets the state at position 0 and, unlike the other updates, offers the skip actions only
     * when the matching flag is true.
     */
    public void updatePlaybackState(int state, boolean hasPrevious, boolean hasNext) {
        PlaybackState.Builder psBuilder;

        if (mediaController.getPlaybackState() != null) {
            psBuilder = new PlaybackState.Builder(mediaController.getPlaybackState());
        } else {
            psBuilder = new PlaybackState.Builder();
        }

        switch (state) {
            case 1:
                psBuilder.setState(PlaybackState.STATE_PLAYING, 0, 1f);
                break;
            case 2:
                psBuilder.setState(PlaybackState.STATE_PAUSED, 0, 1f);
                break;
            case 3:
                psBuilder.setState(PlaybackState.STATE_BUFFERING, 0, 1f);
                break;
            default:
                break;
        }

        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE;

        if(hasPrevious) {
            actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        }

        if(hasNext) {
            actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
        }

        psBuilder.setActions(actions);

        this.mediaSession.setPlaybackState(psBuilder.build());
    }

    public MediaSession getMediaSession(){
        return this.mediaSession;
    }


    /**
     * Releases the session; no other method of this instance may be used afterwards.
     */
    public void close() {
        this.mediaSession.release();
    }
}
