/*
 * Checks the rules the plugin tests rest on by calling the service and MediaPlayerWidget directly
 * rather than through plugin calls. Covered are how ICY and other metadata map to the Info entry,
 * which widget states and durations reach JavaScript and how often, which notification actions and
 * compact action appear for each previous/next setting, and that playAudio of the same file
 * resumes after the service was destroyed.
 */
package de.sr.plugins.mediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

/** The rules the jobs rest on: ICY titles, published states, notification buttons, resuming. */
public class MediaPlayerRulesTest extends MediaPlayerHarness {

    /**
     * ICY metadata carrying only a title, with empty raw bytes and no URL.
     */
    private static Metadata icy(String title) {
        return new Metadata(new IcyInfo(new byte[0], title, null));
    }

    @Test
    public void icyTitlesWithoutArtistAndTitleShowInfoForALiveStreamOnly() {
        init();
        MediaPlayerService service = service();
        service.onMetadata(icy("News at noon"));
        service.onMetadata(icy("Now \"B\" with \"Song\" live"));
        service.onMetadata(new Metadata(new TextInformationFrame("TIT2", null, "Song")));
        idle();
        String info = "{\"title\":\"Info\",\"interpret\":\"\",\"onDemand\":0,\"likeable\":false}";
        // A title without the quoted artist and title pattern, and even one with it, while no
        // stream type is set, and an ID3 TIT2 frame each publish the Info entry with onDemand 0.
        assertEquals(List.of(info, info, info), events("metaDataChanged"));

        // After setStreamType(1), the same ICY title adds no fourth event.
        service.setStreamType(1);
        service.onMetadata(icy("News at noon"));
        idle();
        assertEquals(3, events("metaDataChanged").size());
    }

    @Test
    public void publishedStatesReachJavaScriptOnceEachAndTimesOnlyWithADuration() {
        MediaPlayerWidget widget = new MediaPlayerWidget(app);
        MediaSession.Token token = widget.getMediaSession().getSessionToken();
        plugin.connectToMediaSession(token);

        // A duration of 0 publishes no time; 4000/1500 is published once as 4 and 1.5 s, and a
        // repeat of it is dropped, as is the repeated state 1.
        widget.onDurationChanged(0, 500);
        widget.onPlaybackStateChanged(3);
        widget.onPlaybackStateChanged(1);
        widget.onDurationChanged(4000, 1500);
        widget.onDurationChanged(4000, 1500);
        widget.onPlaybackStateChanged(1);
        widget.onPlaybackStateChanged(2);
        widget.onPlaybackStateChanged(1);
        // State 4 is published as state 2 plus a time event with currentTime 0, and the session's
        // state extras carry ended = 1.
        widget.onPlaybackStateChanged(4);
        idle();

        assertEquals(List.of("event stateChanged {\"state\":3}", "event stateChanged {\"state\":1}",
                "event currentTimeChanged {\"duration\":4,\"currentTime\":1.5}", "event stateChanged {\"state\":2}",
                "event stateChanged {\"state\":1}", "event stateChanged {\"state\":2}",
                "event currentTimeChanged {\"duration\":4,\"currentTime\":0}"), lines);
        assertEquals(1, new MediaController(app, token).getPlaybackState().getExtras().getShort("ended"));
    }

    @Test
    public void notificationShowsPreviousAndNextAsSetAndPlayOrPause() {
        init();
        MediaPlayerService service = service();
        // Each row: previous enabled, next enabled, playing, expected action titles, and the index
        // of the play/pause action in the compact view.
        Object[][] cases = {
                {true, true, true, List.of("Previous", "pause", "Next"), 1},
                {false, true, false, List.of("play", "Next"), 0},
                {true, false, false, List.of("Previous", "play"), 1},
                {false, false, true, List.of("pause"), 0},
        };
        for (Object[] c : cases) {
            service.setPreviousEnabled((Boolean) c[0]);
            service.setNextEnabled((Boolean) c[1]);
            service.getMediaPlayerNotification().buildNotification((Boolean) c[2]);

            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals(c[3], notificationActions());
            assertArrayEquals(new int[] {(Integer) c[4]}, notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        }

        // Raises SDK_INT to 29 so that setMetaData builds the notification on the path for that
        // level, where title and text must show.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        service.setMetaData("Song", "Band");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(List.of("Song", "Band"), List.of(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString(),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
    }

    @Test
    public void playAudioOfTheSameFileResumesAtTheLastPositionAfterTheServiceEnded() throws Exception {
        init();
        JSObject song = song();
        plugin.playAudio(call(song));
        await(() -> currentTimes().size() >= 2);
        double last = currentTimes().get(currentTimes().size() - 1);

        plugin.handleOnStop();
        service().onDestroy();
        lines.clear();
        plugin.playAudio(call(song));
        await(() -> currentTimes().size() >= 2);
        // Resuming is shown by a tick beyond the last one heard before the service was destroyed.
        assertTrue(Collections.max(currentTimes()) > last);
    }
}
