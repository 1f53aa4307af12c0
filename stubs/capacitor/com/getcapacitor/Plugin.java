// Stand-in for the Capacitor runtime (the host that loads this plug-in): the base class of a plugin,
// with the context that the host hands it and the JavaScript listeners added per event name.
package com.getcapacitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {
    private Context context;
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

    public Plugin() {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void load() {
    }

    public void addListener(String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(listener);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (Consumer<JSObject> listener : listeners.getOrDefault(eventName, new ArrayList<>())) {
            listener.accept(data);
        }
    }

    protected void handleOnStop() {
    }
}
