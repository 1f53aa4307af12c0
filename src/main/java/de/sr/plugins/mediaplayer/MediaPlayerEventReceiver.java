/*
 * Turns broadcasts with the four action names that MediaPlayerPlugin registers in load() into
 * calls on the plugin given to the constructor. Each case unpacks the extras its action carries.
 */
package de.sr.plugins.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaPlayerEventReceiver extends BroadcastReceiver {
    private MediaPlayerPlugin mediaPlayerPlugin;

    public MediaPlayerEventReceiver(MediaPlayerPlugin mediaPlayerPlugin) {
        super();
        this.mediaPlayerPlugin = mediaPlayerPlugin;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // A switch on a String throws NullPointerException when the intent has no action. An
        // action with no matching case is ignored.
        switch (action) {
            case "STATE_CHANGED":
                // A missing extra falls back to 0 or false. A state broadcast without "state"
                // therefore reports 0.
                mediaPlayerPlugin.stateChanged(intent.getIntExtra("state", 0));
                break;
            case "META_CHANGED":
                mediaPlayerPlugin.metaDataChanged(intent.getStringExtra("title"), intent.getStringExtra("interpret"),
                                                  intent.getBooleanExtra("likeable", false), intent.getIntExtra("onDemand", 0));
                break;
            case "DURATION_CHANGED":
                mediaPlayerPlugin.currentTimeChanged(intent.getDoubleExtra("duration", 0), intent.getDoubleExtra("currentTime", 0));
                break;
            case "SOURCE_CHANGED":
                mediaPlayerPlugin.sourceChanged(intent.getStringExtra("command"));
                break;
        }
    }
}
