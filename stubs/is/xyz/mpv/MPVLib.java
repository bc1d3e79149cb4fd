// Stand-in for libmpv's Java binding (a native video engine that cannot load on these machines and
// that no registry serves for the JVM). It keeps the engine's state so the player's code runs: it
// stores options and properties, follows loadfile, stop, seek and the shader list, and tells its
// observers of start-file and file-loaded. It decodes nothing and renders nothing.
package is.xyz.mpv;

import android.content.Context;
import android.view.Surface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MPVLib {
    public static final MPVLib INSTANCE = new MPVLib();
    private static final int EVENT_START_FILE = 6;
    private static final int EVENT_FILE_LOADED = 8;

    public interface EventObserver {
        void eventProperty(String property);

        void eventProperty(String property, long value);

        void eventProperty(String property, double value);

        void eventProperty(String property, boolean value);

        void eventProperty(String property, String value);

        void eventProperty(String property, MPVNode value);

        void event(int eventId, MPVNode data);
    }

    private static final List<EventObserver> observers = new ArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();
    private final List<String> shaders = new ArrayList<>();
    private boolean created;
    private boolean initialized;

    private MPVLib() {}

    public static void addObserver(EventObserver observer) {
        synchronized (observers) {
            observers.add(observer);
        }
    }

    public static void removeObserver(EventObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    public synchronized void create(Context context) {
        created = true;
        properties.clear();
        shaders.clear();
    }

    public synchronized void init() {
        if (!created) throw new IllegalStateException("mpv is not created");
        initialized = true;
        properties.put("idle-active", true);
    }

    public synchronized void destroy() {
        created = false;
        initialized = false;
        properties.clear();
        shaders.clear();
    }

    /**
     * This does nothing here, unlike libmpv, where the surface becomes the video output.
     */
    public void attachSurface(Surface surface) {}

    public void detachSurface() {}

    public synchronized void setOptionString(String name, String value) {
        properties.put(name, value);
    }

    public void command(String... arguments) {
        boolean loaded = false;
        synchronized (this) {
            if (!initialized) return;
            switch (arguments[0]) {
                case "loadfile":
                    properties.put("path", arguments[1]);
                    properties.put("idle-active", false);
                    properties.put("time-pos", 0.0);
                    loaded = true;
                    break;
                case "stop":
                    properties.remove("path");
                    properties.remove("time-pos");
                    properties.put("idle-active", true);
                    break;
                case "seek":
                    double seconds = Double.parseDouble(arguments[1]);
                    Object position = properties.get("time-pos");
                    boolean relative = arguments.length > 2 && arguments[2].startsWith("relative");
                    if (relative && position instanceof Double) seconds += (Double) position;
                    if (relative || position != null) properties.put("time-pos", Math.max(0, seconds));
                    break;
                case "change-list":
                    if ("glsl-shaders".equals(arguments[1])) {
                        if ("clr".equals(arguments[2])) shaders.clear();
                        else if ("append".equals(arguments[2])) shaders.add(arguments[3]);
                    }
                    break;
                default:
                    break;
            }
        }
        // Events are sent synchronously on the caller's thread after the lock is released. libmpv
        // instead queues them for its own event thread. Here file-loaded also follows start-file
        // for any path, where libmpv opens the file first.
        if (loaded) {
            notifyEvent(EVENT_START_FILE);
            notifyEvent(EVENT_FILE_LOADED);
        }
    }

    private static void notifyEvent(int eventId) {
        List<EventObserver> current;
        synchronized (observers) {
            current = new ArrayList<>(observers);
        }
        for (EventObserver observer : current) observer.event(eventId, null);
    }

    public synchronized void setPropertyString(String name, String value) {
        properties.put(name, value);
    }

    public synchronized void setPropertyBoolean(String name, boolean value) {
        properties.put(name, value);
    }

    public synchronized void setPropertyDouble(String name, double value) {
        properties.put(name, value);
    }

    public synchronized String getPropertyString(String name) {
        Object value = properties.get(name);
        return value == null ? null : String.valueOf(value);
    }

    public synchronized Boolean getPropertyBoolean(String name) {
        Object value = properties.get(name);
        if (value instanceof Boolean) return (Boolean) value;
        return value instanceof String ? "yes".equals(value) || "true".equals(value) : null;
    }

    public synchronized Double getPropertyDouble(String name) {
        Object value = properties.get(name);
        if (value instanceof Double) return (Double) value;
        try {
            return value instanceof String ? Double.valueOf((String) value) : null;
        } catch (NumberFormatException notNumber) {
            return null;
        }
    }

    public synchronized MPVNode getPropertyNode(String name) {
        if (!"glsl-shaders".equals(name)) return null;
        MPVNode[] items = new MPVNode[shaders.size()];
        for (int index = 0; index < items.length; index++) items[index] = new MPVNode(shaders.get(index));
        return new MPVNode(items);
    }
}
