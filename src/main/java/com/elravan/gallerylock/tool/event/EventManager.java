/*
 * Keeps one shared, duplicate-free list of Listener objects in a single instance that is created
 * eagerly. register ignores null and any listener already in the list, and unregister removes a
 * listener if it is present.
 */
package com.elravan.gallerylock.tool.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the screens that want app events while they are open. The Wi-Fi transfer screen registers
 * in onCreate and unregisters in onDestroy.
 */
public class EventManager {
    private static final EventManager instance = new EventManager();
    /**
     * A copy-on-write list lets screens register and unregister from any thread without outside
     * locking.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The interface declares no methods, so the list only records which listeners are present.
     */
    public interface Listener {
    }

    public static EventManager getInstance() {
        return instance;
    }

    public void register(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(Listener listener) {
        listeners.remove(listener);
    }
}
