// Stand-in for Android's media session service, the host's part that Robolectric lacks: a
// MediaController made from a session's token reads the state and metadata last set on that session,
// its callbacks hear of each change on their handler, and its transport controls reach the session's
// callback.
package androidhost;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public class MediaSessionHost {
    private static final Map<MediaSession.Token, Session> sessions = new IdentityHashMap<>();

    @Implements(MediaSession.class)
    public static class Session {
        @RealObject
        private MediaSession realSession;
        private PlaybackState playbackState;
        private MediaMetadata metadata;
        private MediaSession.Callback callback;
        private Handler callbackHandler;
        private final Map<MediaController.Callback, Handler> controllerCallbacks = new LinkedHashMap<>();

        @Implementation
        protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
            Shadow.invokeConstructor(MediaSession.class, realSession, ClassParameter.from(Context.class, context),
                    ClassParameter.from(String.class, tag), ClassParameter.from(Bundle.class, sessionInfo));
            sessions.put(realSession.getSessionToken(), this);
        }

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            this.callback = callback;
            this.callbackHandler = handler != null ? handler : new Handler();
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            playbackState = state;
            controllerCallbacks.forEach((cb, handler) -> handler.post(() -> cb.onPlaybackStateChanged(state)));
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Controllers read back this very MediaMetadata object, so identity checks on
            // getMetadata hold in this stub; on a device, MediaController.getMetadata returns a
            // copy passed through the system's session service.
            this.metadata = metadata;
            controllerCallbacks.forEach((cb, handler) -> handler.post(() -> cb.onMetadataChanged(metadata)));
        }

        @Implementation
        protected void release() {
            sessions.remove(realSession.getSessionToken());
            controllerCallbacks.forEach((cb, handler) -> handler.post(cb::onSessionDestroyed));
            controllerCallbacks.clear();
        }

        private void dispatch(Consumer<MediaSession.Callback> action) {
            if (callback != null) {
                MediaSession.Callback target = callback;
                callbackHandler.post(() -> action.accept(target));
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controller {
        @RealObject
        private MediaController realController;

        private Session session() {
            return sessions.get(realController.getSessionToken());
        }

        @Implementation
        protected PlaybackState getPlaybackState() {
            return session().playbackState;
        }

        @Implementation
        protected MediaMetadata getMetadata() {
            return session().metadata;
        }

        @Implementation
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            session().controllerCallbacks.put(callback, handler != null ? handler : new Handler());
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject
        private MediaController.TransportControls realControls;

        private void dispatch(Consumer<MediaSession.Callback> action) {
            MediaController controller = ReflectionHelpers.getField(realControls, "this$0");
            sessions.get(controller.getSessionToken()).dispatch(action);
        }

        @Implementation
        protected void play() {
            dispatch(MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void pause() {
            dispatch(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop() {
            dispatch(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void fastForward() {
            dispatch(MediaSession.Callback::onFastForward);
        }

        @Implementation
        protected void rewind() {
            dispatch(MediaSession.Callback::onRewind);
        }

        @Implementation
        protected void skipToNext() {
            dispatch(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            dispatch(MediaSession.Callback::onSkipToPrevious);
        }
    }
}
