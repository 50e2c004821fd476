/*
 * A process-wide broadcaster. Screens register an ExportEventListener, and refresh, invalidate and
 * clear each call one method on every listener, on the caller's thread.
 */
package com.elravan.gallerylock.tool.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the album screen which album tiles changed so that they are drawn again.
 */
public class AlbumCache {
    private static final AlbumCache instance = new AlbumCache();
    /**
     * Each loop walks a snapshot, so a listener may add or remove itself during a broadcast.
     */
    private final List<ExportEventListener> listeners = new CopyOnWriteArrayList<>();

    public interface ExportEventListener {
        void onAlbumSelected(String key);

        void onPagerKeyChanged(String key);

        void onRecycleBinOpened();
    }

    public static AlbumCache getInstance() {
        return instance;
    }

    public void addListener(ExportEventListener listener) {
        // Null and duplicate registrations are ignored, so each listener hears an event only once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ExportEventListener listener) {
        listeners.remove(listener);
    }

    /** Items were added to the album. */
    public void refresh(String key) {
        // Items were added, so every listener redraws the album with this key.
        for (ExportEventListener listener : listeners) {
            listener.onAlbumSelected(key);
        }
    }

    /** Items left the album. */
    public void invalidate(String key) {
        for (ExportEventListener listener : listeners) {
            listener.onPagerKeyChanged(key);
        }
    }

    /** Files entered or left the recycle bin. */
    public void clear() {
        for (ExportEventListener listener : listeners) {
            listener.onRecycleBinOpened();
        }
    }
}
