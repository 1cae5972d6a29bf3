/*
 * Keeps one shared bus whose map from tag to listeners is guarded by the bus's lock; post copies a
 * tag's list under the lock and calls the listeners outside it.
 */
package cn.m4399.operate.util.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers each posted event, on the posting thread, to the listeners registered for its tag.
 */
public class EventBus {
    private static final EventBus instance = new EventBus();
    private final Map<EventTag, List<EventListener>> listeners = new LinkedHashMap<>();

    public static EventBus getDefault() {
        return instance;
    }

    public static EventBus getInstance() {
        return instance;
    }

    public synchronized void register(EventTag tag, EventListener listener) {
        List<EventListener> list = listeners.get(tag);
        if (list == null) {
            listeners.put(tag, list = new ArrayList<>());
        }
        // A listener is kept at most once per tag, though it may sit under several tags.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void unregister(EventListener listener) {
        // Removes the listener from every tag; emptied lists stay in the map.
        for (List<EventListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    public void post(Event event) {
        List<EventListener> targets;
        synchronized (this) {
            List<EventListener> list = listeners.get(event.tag);
            // The copy lets listeners register or unregister during delivery; a listener removed
            // mid-delivery still gets this event. A listener that throws stops delivery to the
            // rest.
            targets = list == null ? new ArrayList<EventListener>() : new ArrayList<>(list);
        }
        for (EventListener listener : targets) {
            listener.onEvent(event);
        }
    }
}
