package de.sr.plugins.mediaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * What the tests share: the plugin loaded as the start loads it, the lines of its events and
 * resolved calls, the service it runs, and media made on this machine.
 */
@RunWith(RobolectricTestRunner.class)
abstract class MediaPlayerHarness {
    /** Bytes of one second of {@link #mp3}. */
    static final int SECOND = 38 * 208;

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> lines = new ArrayList<>();
    MediaPlayerPlugin plugin;

    @Before
    public void loadPlugin() {
        plugin = MediaPlayerExample.load(lines::add);
    }

    /** Starts the service and registers the plugin's controller, as an app does first. */
    void init() {
        plugin.init(call(new JSObject()));
        idle();
    }

    /** playAudio's options for ten seconds of audio. */
    static JSObject song() throws IOException {
        return new JSObject().put("mediaFile", mp3File(10)).put("metaTitle", "Song").put("metaInterpret", "Band");
    }

    PluginCall call(JSObject options) {
        return new PluginCall(options, result -> lines.add("resolved " + result));
    }

    /** The data of each event of that name, in order. */
    List<String> events(String name) {
        return lines.stream().filter(line -> line.startsWith("event " + name + " "))
                .map(line -> line.substring(name.length() + 7)).collect(Collectors.toList());
    }

    List<Double> currentTimes() {
        return events("currentTimeChanged").stream()
                .map(data -> Double.parseDouble(data.replaceAll(".*\"currentTime\":([^,}]+).*", "$1")))
                .collect(Collectors.toList());
    }

    List<String> notificationActions() {
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    /** The running service, reached through a binding of the test's own. */
    MediaPlayerService service() {
        MediaPlayerService[] service = new MediaPlayerService[1];
        app.bindService(new Intent(app, MediaPlayerService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((MediaPlayerService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        idle();
        return service[0];
    }

    SimpleExoPlayer player() {
        return ReflectionHelpers.getField(service(), "exoPlayer");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper and real time until done, for at most ten seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            MediaPlayerExample.runFor(50);
        }
    }

    /** A silent MP3: MPEG-1 Layer III frames of 208 bytes (64 kbit/s, 44.1 kHz, mono), 38 a second. */
    static byte[] mp3(int seconds) {
        byte[] data = new byte[seconds * SECOND];
        for (int frame = 0; frame < data.length; frame += 208) {
            data[frame] = (byte) 0xFF;
            data[frame + 1] = (byte) 0xFB;
            data[frame + 2] = (byte) 0x50;
            data[frame + 3] = (byte) 0xC4;
        }
        return data;
    }

    static String mp3File(int seconds) throws IOException {
        File file = File.createTempFile("audio", ".mp3");
        file.deleteOnExit();
        Files.write(file.toPath(), mp3(seconds));
        return file.toURI().toString();
    }

    /** Serves the body over HTTP from 127.0.0.1, with the given header lines. */
    static String serve(byte[] body, String... headers) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                    }
                    String head = "HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + body.length + "\r\n";
                    for (String header : headers) {
                        head += header + "\r\n";
                    }
                    socket.getOutputStream().write((head + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    socket.getOutputStream().write(body);
                } catch (IOException closedByPlayer) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }
}
