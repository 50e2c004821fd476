/*
 * Broadcasts import-finished, import-cancelled and export-finished events to a duplicate-free list
 * of ImportEventListener objects held by one eager singleton. The three broadcast methods are
 * package-private, and ProgressNotifier's finish, cancel and dismiss call them. Each broadcast
 * calls the listeners in registration order on the caller's thread.
 */
package com.elravan.gallerylock.tool.event;

import com.elravan.gallerylock.model.MediaItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the listeners that an import finished or was cancelled, or that an export finished.
 * ProgressNotifier posts here.
 */
public class ImportEventHub {
    private static final ImportEventHub instance = new ImportEventHub();
    /**
     * Each loop walks a snapshot of this copy-on-write list, so a listener may remove itself
     * inside its callback without a ConcurrentModificationException.
     */
    private final List<ImportEventListener> listeners = new CopyOnWriteArrayList<>();

    public interface ImportEventListener {
        void onImportFinished(ArrayList<MediaItem> items);

        void onImportCancelled();

        void onExportFinished();
    }

    public static ImportEventHub getInstance() {
        return instance;
    }

    public void addListener(ImportEventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Takes any Object; removing something that was never added leaves the list unchanged.
     */
    public void removeListener(Object listener) {
        listeners.remove(listener);
    }

    /**
     * Every listener receives the same list reference, so a listener that changes it changes what
     * later listeners see.
     */
    void importFinished(ArrayList<MediaItem> items) {
        for (ImportEventListener listener : listeners) {
            listener.onImportFinished(items);
        }
    }

    void importCancelled() {
        for (ImportEventListener listener : listeners) {
            listener.onImportCancelled();
        }
    }

    void exportFinished() {
        for (ImportEventListener listener : listeners) {
            listener.onExportFinished();
        }
    }
}
