/*
 * Dispatches an intent by action onto the MediaPlayerService given to the constructor. The action
 * names and extras match those MediaPlayerPlugin sets. It is a plain class, not a
 * BroadcastReceiver, so it only runs when onReceive is called directly.
 */
package de.sr.plugins.mediaplayer;

import android.content.Context;
import android.content.Intent;

public class MediaPlayerReceiver {
    private MediaPlayerService mediaPlayerService;

    public MediaPlayerReceiver(MediaPlayerService mediaPlayerService) {
        this.mediaPlayerService = mediaPlayerService;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // A null action throws NullPointerException in the switch. Unknown actions, including the
        // action-less intent from ensureServiceRunning, fall through without effect.
        switch (action) {
            case "PLAY":
                // For streams, play starts before the stream type is set to 0. PLAY_AUDIO sets
                // type 1 before playing.
                mediaPlayerService.play(intent.getStringExtra("stream"));
                mediaPlayerService.setStreamType(0);
                if (intent.getStringExtra("cover") != null) {
                    mediaPlayerService.setWidgetImage(intent.getStringExtra("cover"));
                }
                break;
            case "PLAY_AUDIO":
                mediaPlayerService.setStreamType(1);
                // -1 means no resume position. The plugin adds "position" only when the same file
                // is played again.
                mediaPlayerService.play(intent.getStringExtra("file"), intent.getLongExtra("position", -1L));
                // Title and interpret are always passed, possibly null, and the cover only when
                // one was given.
                mediaPlayerService.setMetaData(intent.getStringExtra("title"), intent.getStringExtra("interpret"));
                if (intent.getStringExtra("cover") != null) {
                    mediaPlayerService.setWidgetImage(intent.getStringExtra("cover"));
                }
                break;
            case "PAUSE":
                mediaPlayerService.pause();
                break;
            case "DISABLE_PREVIOUS_BUTTON":
                // The extra defaults to false, so an intent without it hides the button. The same
                // holds for Next below.
                mediaPlayerService.setPreviousEnabled(intent.getBooleanExtra("enabled", false));
                break;
            case "DISABLE_NEXT_BUTTON":
                mediaPlayerService.setNextEnabled(intent.getBooleanExtra("enabled", false));
                break;
            case "SEEK":
                mediaPlayerService.seek(intent.getIntExtra("seconds", 0));
                break;
            case "COVER":
                mediaPlayerService.setWidgetImage(intent.getStringExtra("url"));
                break;
            case "PLAYSPEED":
                // Speed falls back to 1.0 when the extra is missing.
                mediaPlayerService.setPlayspeed(intent.getFloatExtra("speed", 1F));
                break;
            case "BLUETOOTH_DEVICES":
                mediaPlayerService.openEDDialog();
                break;
        }
    }
}
