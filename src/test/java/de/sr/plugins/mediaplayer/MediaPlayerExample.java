package de.sr.plugins.mediaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.Consumer;

/**
 * Does what Capacitor does for a JavaScript app: loads the plugin, listens to its events and calls
 * its methods, one per entry of -Dcalls ("method {json}; ..."), each followed by -Dwait seconds of
 * main looper and real time. Run: mvn -B -q test -Dtest=MediaPlayerExample -Dcalls='...' -Dwait=3
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerExample {

    @Test
    public void run() throws Exception {
        MediaPlayerPlugin plugin = load(System.out::println);
        long wait = Long.parseLong(System.getProperty("wait", "3"));
        for (String entry : System.getProperty("calls", "init {}").split(";\\s*(?=\\w+\\s*\\{)")) {
            String name = entry.trim().split("[\\s{]", 2)[0];
            String options = entry.trim().substring(name.length()).trim();
            Method method = MediaPlayerPlugin.class.getMethod(name, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new IllegalArgumentException(name + " is no plugin method");
            }
            System.out.println("call " + name + " " + options);
            method.invoke(plugin, new PluginCall(new JSObject(options.isEmpty() ? "{}" : options),
                    result -> System.out.println("resolved " + name + " " + result)));
            runFor(wait * 1000);
        }
    }

    /** Loads the plugin with a listener for each of its events, which hands on one line per event. */
    static MediaPlayerPlugin load(Consumer<String> out) {
        MediaPlayerPlugin plugin = new MediaPlayerPlugin();
        plugin.setContext(RuntimeEnvironment.getApplication());
        plugin.load();
        for (String event : new String[] {"stateChanged", "currentTimeChanged", "metaDataChanged", "changeRadioSource"}) {
            plugin.addListener(event, data -> out.accept("event " + event + " " + data));
        }
        return plugin;
    }

    /** Runs the main looper with Robolectric's clock following real time. */
    static void runFor(long millis) throws InterruptedException {
        long start = System.currentTimeMillis();
        long last = start;
        while (last - start < millis) {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }
}
