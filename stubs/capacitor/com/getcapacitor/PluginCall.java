// Stand-in for the Capacitor runtime (the host that loads this plug-in): one call from JavaScript,
// its options and the way back to the caller.
package com.getcapacitor;

import java.util.function.Consumer;

public class PluginCall {
    private final JSObject data;
    private final Consumer<JSObject> onResolve;

    public PluginCall(JSObject data, Consumer<JSObject> onResolve) {
        this.data = data;
        this.onResolve = onResolve;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public Integer getInt(String name) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Float getFloat(String name, Float defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? ((Number) value).floatValue() : defaultValue;
    }

    public void resolve(JSObject result) {
        onResolve.accept(result);
    }
}
