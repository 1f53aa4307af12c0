/*
 * Drives each plugin method as a Capacitor app would, through the harness's loaded plugin, and
 * checks what comes back: event and resolve lines, the service's foreground notification, the
 * player and the media session. Most tests call init first so the service is started and bound,
 * then start local media made by the harness and wait with await until the expected events arrive.
 * Where a test has several phases, lines is cleared between them so later checks see only new
 * output. Notification buttons are exercised by sending their PendingIntents through press.
 */
package de.sr.plugins.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.os.Looper;

import com.getcapacitor.JSObject;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** One test a job, each through the plugin as the start calls it. */
public class MediaPlayerPluginTest extends MediaPlayerHarness {

    /**
     * Data of the stateChanged event once playback runs; in these tests it follows {"state":3} and
     * is followed by {"state":2} after a pause.
     */
    private static final String PLAYING = "{\"state\":1}";

    /**
     * Sends the PendingIntent of each action in the last foreground notification whose title
     * matches, then idles the main looper so the service handles it; a title with no action sends
     * nothing.
     */
    private void press(String title) throws Exception {
        for (Notification.Action action : shadowOf(service()).getLastForegroundNotification().actions) {
            if (action.title.equals(title)) {
                action.actionIntent.send();
            }
        }
        idle();
    }

    @Test
    public void initStartsAndBindsTheServiceOnceAndRegistersTheController() throws Exception {
        // Calling init twice must still leave a single bound connection, while both calls resolve.
        plugin.init(call(new JSObject()));
        plugin.init(call(new JSObject()));
        idle();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(List.of("resolved {}", "resolved {}"), lines);

        // The service is driven directly here, so the one metaDataChanged event can only reach
        // JavaScript through the controller that init registered.
        service().setMetaData("Song", "Band");
        idle();
        assertEquals(List.of("{\"title\":\"Song\",\"interpret\":\"Band\",\"onDemand\":1,\"likeable\":false}"),
                events("metaDataChanged"));
    }

    @Test
    public void playPlaysALiveStreamWithTicksAndNotification() throws Exception {
        init();
        // playAudio without a mediaFile still resolves; play then starts the served URL, so three
        // resolves are expected: init, playAudio and play.
        plugin.playAudio(call(new JSObject()));
        plugin.play(call(new JSObject().put("mediaFile", serve(mp3(10)))));
        await(() -> !currentTimes().isEmpty());

        assertEquals(List.of("{\"state\":3}", PLAYING), events("stateChanged"));
        assertEquals(3, Collections.frequency(lines, "resolved {}"));
        // While playing, the middle action reads pause; the small icon must be a real resource.
        assertEquals(List.of("Previous", "pause", "Next"), notificationActions());
        assertNotEquals(0, shadowOf(service()).getLastForegroundNotification().getSmallIcon().getResId());
    }

    @Test
    public void playAudioWithoutCoverSendsItsMetadataAndResumesTheSameFile() throws Exception {
        init();
        // play before any playAudio must still resolve and not block the later file.
        plugin.play(call(new JSObject()));
        JSObject song = song();
        plugin.playAudio(call(song));
        await(() -> currentTimes().size() >= 2);
        assertEquals(3, Collections.frequency(lines, "resolved {}"));
        // A local file is published with onDemand 1.
        assertEquals(List.of("{\"title\":\"Song\",\"interpret\":\"Band\",\"onDemand\":1,\"likeable\":false}"),
                events("metaDataChanged"));

        plugin.pause(call(new JSObject()));
        // The last tick before pausing; after clearing lines and asking for the same file again,
        // the first new tick must lie beyond it, showing playback resumed rather than restarting
        // at 0.
        double pausedAt = currentTimes().get(currentTimes().size() - 1);
        lines.clear();
        plugin.playAudio(call(song));
        await(() -> !currentTimes().isEmpty());
        assertTrue(currentTimes().get(0) > pausedAt);
    }

    @Test
    public void pauseStopsPlaybackAndResolves() throws Exception {
        init();
        plugin.playAudio(call(song()));
        await(() -> events("stateChanged").contains(PLAYING));

        plugin.pause(call(new JSObject()));
        idle();
        assertTrue(lines.contains("resolved {}"));
        // Pausing adds {"state":2} after the two start states, and the notification swaps pause
        // for play.
        assertEquals(List.of("{\"state\":3}", PLAYING, "{\"state\":2}"), events("stateChanged"));
        assertEquals(List.of("Previous", "play", "Next"), notificationActions());
        assertFalse(player().isPlaying());
    }

    @Test
    public void seekMovesThePositionAndPlaysOn() throws Exception {
        init();
        plugin.playAudio(call(song()));
        await(() -> events("stateChanged").contains(PLAYING));

        // Seeks to 6 s of the 10 s song.
        plugin.seek(call(new JSObject().put("seconds", 6)));
        assertEquals(3, Collections.frequency(lines, "resolved {}"));
        lines.clear();
        await(() -> currentTimes().size() >= 2);
        List<Double> times = currentTimes();
        // The first tick after the seek must fall in [6, 8): await polls in 50 ms steps, so a tick
        // may come a little after 6, but one before 6 would mean the seek was ignored.
        assertTrue(times.toString(), times.get(0) >= 6 && times.get(0) < 8 && times.get(1) > times.get(0));
    }

    @Test
    public void setPlayspeedSetsThePlayersSpeedWithOneAsDefault() throws Exception {
        // Runs without init; a missing speed option must reset the player to 1.
        plugin.setPlayspeed(call(new JSObject().put("speed", 1.5)));
        assertEquals(1.5f, player().getPlaybackParameters().speed, 0f);

        plugin.setPlayspeed(call(new JSObject()));
        assertEquals(1f, player().getPlaybackParameters().speed, 0f);
        assertEquals(List.of("resolved {}", "resolved {}"), lines);
    }

    @Test
    public void previousAndNextButtonsFollowTheirSettings() throws Exception {
        init();
        plugin.setPreviousButton(call(new JSObject().put("enabled", false)));
        plugin.setNextButton(call(new JSObject().put("enabled", false)));
        // Resolves: init and both button settings.
        assertEquals(3, Collections.frequency(lines, "resolved {}"));
        plugin.playAudio(call(song()));
        await(() -> events("stateChanged").contains(PLAYING));
        // With both buttons disabled, only the play/pause action remains.
        assertEquals(List.of("pause"), notificationActions());

        // Only previous is re-enabled, so after pausing the actions are Previous and play, and
        // Next stays hidden.
        plugin.setPreviousButton(call(new JSObject().put("enabled", true)));
        plugin.pause(call(new JSObject()));
        idle();
        assertEquals(List.of("Previous", "play"), notificationActions());
    }

    @Test
    public void changeWidgetImageShowsTheCoverAndFallsBackToTheAppIcon() throws Exception {
        // A 7 by 3 image, a size unlikely to match the app icon, so the cover's dimensions
        // identify it.
        BufferedImage image = new BufferedImage(7, 3, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        init();
        MediaController controller = new MediaController(app, service().getMediaSessionToken());

        plugin.changeWidgetImage(call(new JSObject().put("image", serve(png.toByteArray()))));
        await(() -> controller.getMetadata() != null);
        // Resolves: init and changeWidgetImage.
        assertEquals(2, Collections.frequency(lines, "resolved {}"));
        Bitmap cover = controller.getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        assertEquals(List.of(7, 3), List.of(cover.getWidth(), cover.getHeight()));

        // Nothing is expected to listen on port 1 of the loopback address, so this load fails and
        // the fallback is published.
        plugin.changeWidgetImage(call(new JSObject().put("image", "http://127.0.0.1:1/cover.png")));
        // Waits for a new bitmap object, since the metadata itself stays non-null after the first
        // cover.
        await(() -> controller.getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART) != cover);
        Bitmap fallback = controller.getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        Drawable icon = app.getPackageManager().getApplicationIcon(app.getApplicationInfo());
        // The fallback is recognised by having the app icon's intrinsic size instead of 7 by 3.
        assertEquals(List.of(icon.getIntrinsicWidth(), icon.getIntrinsicHeight()),
                List.of(fallback.getWidth(), fallback.getHeight()));
    }

    @Test
    public void openEDDialogStartsTheBluetoothDevicePickerInANewTask() throws Exception {
        plugin.openEDDialog(call(new JSObject()));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.bluetooth.devicepicker.action.LAUNCH", started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(lines.contains("resolved {}"));
    }

    @Test
    public void icyTitlesOfALiveStreamBecomeMetadata() throws Exception {
        byte[] title = "StreamTitle='Now \"Band\" with \"Song\" live';".getBytes("UTF-8");
        // ICY metadata is a length byte counting 16-byte units, then the zero-padded text: the
        // 42-byte title gives 42 / 16 + 1 = 3 units, so the block is 1 + 48 = 49 bytes with
        // block[0] = 3.
        byte[] block = new byte[1 + 16 * (title.length / 16 + 1)];
        block[0] = (byte) (title.length / 16 + 1);
        System.arraycopy(title, 0, block, 1, title.length);
        byte[] audio = mp3(5);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Interleaves each second of audio, SECOND = 7904 bytes, with a metadata block: the title
        // block first, then a single zero byte meaning no metadata.
        for (int i = 0; i < audio.length; i += SECOND) {
            stream.write(audio, i, SECOND);
            stream.write(i == 0 ? block : new byte[1]);
        }

        init();
        // icy-metaint tells the player that a metadata block follows every 7904 audio bytes,
        // matching the layout built above.
        plugin.play(call(new JSObject().put("mediaFile", serve(stream.toByteArray(), "icy-metaint: " + SECOND))));
        await(() -> !events("metaDataChanged").isEmpty());
        // The quoted words become interpret "Band" and title "Song"; a live stream gives onDemand
        // 0 and likeable true.
        assertEquals(List.of("{\"title\":\"Song\",\"interpret\":\"Band\",\"onDemand\":0,\"likeable\":true}"),
                events("metaDataChanged"));
    }

    @Test
    public void notificationButtonsPlayPauseAndChangeTheSource() throws Exception {
        init();
        plugin.playAudio(call(song()));
        await(() -> events("stateChanged").contains(PLAYING));

        press("pause");
        press("Next");
        press("play");
        // play must restart playback before Previous is pressed, so the test waits for the fourth
        // state event.
        await(() -> events("stateChanged").size() == 4);
        press("Previous");
        // Next and Previous add no state change; they only publish changeRadioSource commands, in
        // the order pressed.
        assertEquals(List.of("{\"state\":3}", PLAYING, "{\"state\":2}", PLAYING), events("stateChanged"));
        assertEquals(List.of("{\"command\":\"next\"}", "{\"command\":\"previous\"}"), events("changeRadioSource"));
    }

    @Test
    public void broadcastsBecomeJavaScriptEvents() {
        // No init is needed: the plugin turns these broadcasts into events as soon as it is
        // loaded.
        app.sendBroadcast(new Intent("STATE_CHANGED").putExtra("state", 2));
        app.sendBroadcast(new Intent("META_CHANGED").putExtra("title", "Song").putExtra("interpret", "Band")
                .putExtra("likeable", true).putExtra("onDemand", 1));
        app.sendBroadcast(new Intent("DURATION_CHANGED").putExtra("duration", 215500.0).putExtra("currentTime", 1500.0));
        app.sendBroadcast(new Intent("SOURCE_CHANGED").putExtra("command", "next"));
        idle();

        // Times arrive in milliseconds and are published in seconds: 215500.0 becomes 215.5 and
        // 1500.0 becomes 1.5.
        assertEquals(List.of("event stateChanged {\"state\":2}",
                "event metaDataChanged {\"title\":\"Song\",\"interpret\":\"Band\",\"onDemand\":1,\"likeable\":true}",
                "event currentTimeChanged {\"duration\":215.5,\"currentTime\":1.5}",
                "event changeRadioSource {\"command\":\"next\"}"), lines);
    }

    @Test
    public void stopUnbindsAndDestroyReleasesEverything() throws Exception {
        init();
        plugin.playAudio(call(song()));
        await(() -> events("stateChanged").contains(PLAYING));
        MediaPlayerService service = service();
        Looper playback = player().getPlaybackLooper();

        // handleOnStop unbinds the plugin's connection but does not itself destroy the service.
        plugin.handleOnStop();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        service.onDestroy();
        lines.clear();
        // Lets 1.5 s of real and looper time pass; no tick may arrive, the player's playback
        // thread must have ended, and the service must have stopped itself.
        MediaPlayerExample.runFor(1500);
        assertEquals(List.of(), events("currentTimeChanged"));
        assertFalse(playback.getThread().isAlive());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
