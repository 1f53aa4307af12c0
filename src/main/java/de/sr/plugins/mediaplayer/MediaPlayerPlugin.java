/*
 * Capacitor plugin that bridges JavaScript to MediaPlayerService. Each PluginMethod packs its
 * arguments into an intent with an action string, starts the service with it, binds if not yet
 * bound and resolves at once, without waiting for the service. Once bound, the service's
 * MediaSession token feeds a MediaController whose callback turns playback state, position and
 * metadata into the JS events "stateChanged", "currentTimeChanged", "metaDataChanged" and
 * "changeRadioSource". The same events can also arrive as app broadcasts through
 * MediaPlayerEventReceiver. The last* fields are shared between the callback, which updates them,
 * and playAudio, which reads them to resume a file.
 */
package de.sr.plugins.mediaplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MediaPlayer")
public class MediaPlayerPlugin extends Plugin {

    private MediaPlayerEventReceiver mediaPlayerEventReceiver;
    /**
     * Set only by ensureServiceRunning. It is the plain intent without an action used by init.
     */
    private Intent SRPlayerIntent;
    /**
     * Non-null means a binding has been requested. handleOnStop clears it so the next
     * bindToService binds again.
     */
    private ServiceConnection serviceConn;
    /**
     * Created once per media session. It stays set until onSessionDestroyed, so later connections
     * reuse it.
     */
    private MediaController mediaController;
    /**
     * Holds the last emitted state code: 0 none, 1 playing, 2 paused, 3 buffering. It is used to
     * suppress repeated identical events.
     */
    private int lastState;
    /**
     * Position in milliseconds from the last PlaybackState that produced a time event. playAudio
     * sends it to resume the same file.
     */
    private long lastPosition;
    private long lastDuration;
    /**
     * Holds the last stream or file passed to play or playAudio and is compared against the next
     * playAudio file.
     */
    private String lastSource;

    public MediaPlayerPlugin() {
        super();

        this.mediaController = null;
        this.serviceConn = null;

        this.lastState = 0;
        this.lastPosition = 0L;
        this.lastDuration = 0L;
        this.lastSource = "";
    }

    @Override
    public void load() {
        // Routes app broadcasts for the four actions below to stateChanged, metaDataChanged,
        // currentTimeChanged and sourceChanged.
        this.mediaPlayerEventReceiver = new MediaPlayerEventReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("STATE_CHANGED");
        filter.addAction("META_CHANGED");
        filter.addAction("DURATION_CHANGED");
        filter.addAction("SOURCE_CHANGED");
        // From API 33 a receiver is registered with an export flag. Only the app's own broadcasts
        // are meant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.getContext().registerReceiver(this.mediaPlayerEventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.getContext().registerReceiver(this.mediaPlayerEventReceiver, filter);
        }
    }

    @PluginMethod
    public void init(PluginCall call) {
        // Starting the service before binding matters because bindToService binds without
        // auto-create.
        this.ensureServiceRunning();
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void play(PluginCall call) {
        Context context = this.getContext();
        // "mediaFile" may be absent, in which case null is sent as the stream.
        String stream = call.getString("mediaFile");
        String cover = call.getString("metaCover");

        Intent intent = new Intent(context, MediaPlayerService.class);
        intent.setAction("PLAY");

        if (cover != null) {
            intent.putExtra("cover", cover);
        }

        // Recording the stream here means a later playAudio with the same string also resumes from
        // lastPosition.
        this.lastSource = stream;

        intent.putExtra("stream", stream);
        context.startService(intent);
        bindToService();
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void playAudio(PluginCall call) {
        Context context = this.getContext();
        String file = call.getString("mediaFile");
        String title = call.getString("metaTitle");
        String interpret = call.getString("metaInterpret");
        String cover = call.getString("metaCover");

        Intent intent = new Intent(context, MediaPlayerService.class);
        intent.setAction("PLAY_AUDIO");

        // Title and interpret are always sent, the cover only when one is given.
        intent.putExtra("title", title);
        intent.putExtra("interpret", interpret);
        if (cover != null) {
            intent.putExtra("cover", cover);
        }

        // Resume applies only when the same file is played again. For example, play "a.mp3", pause
        // when lastPosition is 42000, then playAudio "a.mp3" again: position 42000 is sent. A
        // different file sends no position, and the service side reads -1.
        if(file != null && file.equals(this.lastSource)) {
            intent.putExtra("position", this.lastPosition);
        }

        this.lastSource = file;

        intent.putExtra("file", file);
        context.startService(intent);
        bindToService();
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void pause(PluginCall call) {
        Context context = this.getContext();

        Intent intent = new Intent(context, MediaPlayerService.class);
        intent.setAction("PAUSE");
        context.startService(intent);
        bindToService();
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void setPreviousButton(PluginCall call) {
        Context context = this.getContext();
        // A call without "enabled" hides the Previous button, because the default here is false.
        boolean enabled = call.getBoolean("enabled", false);

        Intent intent = new Intent(context, MediaPlayerService.class);
        intent.setAction("DISABLE_PREVIOUS_BUTTON");
        intent.putExtra("enabled", enabled);
        context.startService(intent);
        bindToService();
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void setNextButton(PluginCall call) {
        Context context = this.getContext();
        // As with Previous, a missing "enabled" disables the Next button.
        boolean enabled = call.getBoolean("enabled", false);

        Intent intent = new Intent(context, MediaPlayerService.class);
        intent.setAction("DISABLE_NEXT_BUTTON");
        intent.putExtra("enabled", enabled);
        context.startService(intent);
        bindToService();
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void seek(PluginCall call) {
        Context context = this.getContext();

        Intent intent = new Intent(context, MediaPlayerService.class);
        intent.setAction("SEEK");
        // The value is passed through in seconds. Any unit conversion happens on the service side.
        intent.putExtra("seconds", call.getInt("seconds"));
        context.startService(intent);
        bindToService();
        call.resolve(new JSObject());
    }

    /**
     * Callable from both the broadcast receiver and the controller callback. It forwards the code
     * unchanged, so it does not touch lastState.
     */
    public void stateChanged(int state) {
        JSObject stateObj = new JSObject();
        stateObj.put("state", state);
        notifyListeners("stateChanged", stateObj);
    }

    public void metaDataChanged(String title, String interpret, boolean likeable, int onDemand) {
        JSObject metaDataObj = new JSObject();
        metaDataObj.put("title", title);
        metaDataObj.put("interpret", interpret);
        metaDataObj.put("onDemand", onDemand);
        metaDataObj.put("likeable", likeable);
        notifyListeners("metaDataChanged", metaDataObj);
    }

    /**
     * Both inputs are milliseconds. For example, duration 90000 and currentTime 1500 reach JS as
     * 90.0 and 1.5.
     */
    public void currentTimeChanged(double duration, double currentTime) {
        //Convert milliseconds to seconds
        JSObject currentTimeChanged = new JSObject();
        currentTimeChanged.put("duration", duration / 1000);
        currentTimeChanged.put("currentTime", currentTime / 1000);
        notifyListeners("currentTimeChanged", currentTimeChanged);
    }

    @PluginMethod
    public void changeWidgetImage(PluginCall call) {
        Context context = this.getContext();
        String url = call.getString("image");

        Intent intent = new Intent(context, MediaPlayerService.class);
        intent.setAction("COVER");
        intent.putExtra("url", url);
        context.startService(intent);
        bindToService();
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void setPlayspeed(PluginCall call) {
        Context context = this.getContext();
        // Without "speed" the service receives 1.0.
        Float speed = call.getFloat("speed", 1F);

        Intent intent = new Intent(context, MediaPlayerService.class);
        intent.setAction("PLAYSPEED");
        intent.putExtra("speed", speed);
        context.startService(intent);
        bindToService();
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void openEDDialog(PluginCall call) {
        Context context = this.getContext();

        Intent intent = new Intent(context, MediaPlayerService.class);
        intent.setAction("BLUETOOTH_DEVICES");
        context.startService(intent);
        bindToService();

        call.resolve(new JSObject());
    }

    /**
     * The event is named "changeRadioSource", not "sourceChanged". It carries "next" or "previous"
     * when triggered by the controller callback.
     */
    public void sourceChanged(String command) {
        JSObject sourceObj = new JSObject();
        sourceObj.put("command", command);
        notifyListeners("changeRadioSource", sourceObj);
    }

    private void ensureServiceRunning() {
        Log.d("MediaPlayerPlugin", "ensureServiceRunning()");
        Context context = this.getContext();
        this.SRPlayerIntent = new Intent(context, MediaPlayerService.class);
        // Started without an action, this only makes sure the service exists so the binding below
        // can connect.
        context.startService(this.SRPlayerIntent);

        bindToService();
    }

    @Override
    protected void handleOnStop() {
        Log.d("MediaPlayerPlugin", "handleOnStop()");
        // Also reached from onNullBinding and onBindingDied. The null check makes repeated calls
        // harmless.
        if (this.serviceConn != null) {
            Log.d("MediaPlayerPlugin", "unbindService()");
            this.getContext().unbindService(this.serviceConn);
            this.serviceConn = null;
        }
    }

    private void bindToService() {
        Log.d("MediaPlayerPlugin", "bindToService()");
        // Only one ServiceConnection exists at a time, so repeated plugin calls do not stack
        // bindings.
        if (this.serviceConn == null) {
            this.serviceConn = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName cn, IBinder bn) {
                    Log.d("MediaPlayerPlugin", "onServiceConnected()");

                    // The cast requires the binder to be MediaPlayerService's LocalBinder, which
                    // holds while the service runs in the same process.
                    MediaPlayerService mediaService = ((MediaPlayerService.LocalBinder) bn).getService();
                    MediaSession.Token token = mediaService.getMediaSessionToken();
                    connectToMediaSession(token);
                }
                @Override
                public void onServiceDisconnected(ComponentName cn) {
                    Log.d("MediaPlayerPlugin", "onServiceDisconnected()");
                }
                @Override
                public void onNullBinding(ComponentName cn) {
                    Log.d("MediaPlayerPlugin", "onNullBinding()");
                    MediaPlayerPlugin.this.handleOnStop();
                }
                @Override
                public void onBindingDied(ComponentName cn) {
                    Log.d("MediaPlayerPlugin", "onBindingDied()");
                    MediaPlayerPlugin.this.handleOnStop();
                }
            };

            Context context = this.getContext();
            Intent BindIntent = new Intent(context, MediaPlayerService.class);
            // Flags 0 means no BIND_AUTO_CREATE. The binding connects only while the service is
            // started, which every caller does just before.
            context.bindService(BindIntent, this.serviceConn, 0);
        }
    }

    protected void connectToMediaSession(MediaSession.Token token) {
        // register only once per media session
        if (this.mediaController == null) {
            Log.d("MediaPlayerPlugin", "register MediaController callback");
            Context context = this.getContext();
            this.mediaController = new MediaController(context, token);
            this.mediaController.registerCallback(new MediaControllerCallback());
        }
    }

    public class MediaControllerCallback extends MediaController.Callback {

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            Log.d("MediaPlayerPlugin", "onPlaybackStateChanged()");
            // Error, rewinding, fast-forwarding and stopped all leave the code at 0, and 0 is
            // never emitted. The skip states emit a source event instead of a state.
            int stateCode = 0;

            switch (state.getState()) {
                case PlaybackState.STATE_ERROR:
                case PlaybackState.STATE_REWINDING:
                case PlaybackState.STATE_FAST_FORWARDING:
                case PlaybackState.STATE_STOPPED:
                    break;
                case PlaybackState.STATE_BUFFERING:
                    stateCode = 3;
                    break;
                case PlaybackState.STATE_PLAYING:
                    stateCode = 1;
                    break;
                case PlaybackState.STATE_PAUSED:
                    stateCode = 2;
                    break;
                case PlaybackState.STATE_SKIPPING_TO_NEXT:
                    MediaPlayerPlugin.this.sourceChanged("next");
                    break;
                case PlaybackState.STATE_SKIPPING_TO_PREVIOUS:
                    MediaPlayerPlugin.this.sourceChanged("previous");
                    break;
                default:
                    break;
            }

            // A state is reported only when it differs from the last one sent. Two PLAYING updates
            // in a row produce a single event.
            if (stateCode != 0 && MediaPlayerPlugin.this.lastState != stateCode) {
                Log.d("MediaPlayerPlugin", "Changing playback state");
                MediaPlayerPlugin.this.lastState = stateCode;
                MediaPlayerPlugin.this.stateChanged(stateCode);
            }

            // A callback with an unchanged position emits no time event, even if the duration
            // changed.
            if (state.getPosition() != MediaPlayerPlugin.this.lastPosition) {
                Log.d("MediaPlayerPlugin", "Changing playback position");
                // duration comes from the state's extras, falling back to the last known one
                Bundle extras = state.getExtras();
                long duration;

                if (extras != null) {
                    // Reads the duration from the "duration" extra, keeping lastDuration when the
                    // extra is absent.
                    duration = extras.getLong("duration", MediaPlayerPlugin.this.lastDuration);
                } else {
                    duration = MediaPlayerPlugin.this.lastDuration;
                }

                // While the duration is 0, no event fires and lastPosition is not advanced. The
                // next callback with the same position is therefore compared against the old value
                // and tried again.
                if (duration != 0L) {
                    MediaPlayerPlugin.this.lastDuration = duration;
                    MediaPlayerPlugin.this.lastPosition = state.getPosition();
                    MediaPlayerPlugin.this.currentTimeChanged(duration, state.getPosition());
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            Log.d("MediaPlayerPlugin", "onMetadataChanged()");

            // getLong returns 0 for a missing key, so metadata without the marker is treated as
            // real track data.
            if (metadata.getLong("_coverUpdate") == 1L) {
                // cover update only. Ignore.
                Log.d("MediaPlayerPlugin", "cover update only. Ignoring");
                return;
            } else {
                String title = metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE);
                String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
                long likeableNum = metadata.getLong("likeable");
                boolean likeable = (likeableNum == 1L);
                long onDemandNum = metadata.getLong("onDemand");
                // Only an exact 1 counts. Any other stored number maps to 0, and likeable maps to
                // false in the same way.
                int onDemand = (onDemandNum == 1L) ? 1 : 0;

                MediaPlayerPlugin.this.metaDataChanged(title, artist, likeable, onDemand);
            }
        }

        @Override
        public void onSessionDestroyed() {
            Log.d("MediaPlayerPlugin", "onSessionDestroyed()");
            // Clearing the controller lets the next onServiceConnected build a controller for the
            // new session.
            MediaPlayerPlugin.this.mediaController = null;
        }
    }
}
