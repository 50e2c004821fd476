/*
 * One eager singleton relays the progress of vault operations. notifyProgress and notifyState loop
 * over the registered MediaEventListeners, while cancel, dismiss and finish forward to the
 * matching ImportEventHub broadcasts. Listeners run on the caller's thread, so a call from a
 * worker thread reaches them off the main thread.
 */
package com.elravan.gallerylock.tool.event;

import com.elravan.gallerylock.model.MediaItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reports the progress of the vault's file operations. Progress and state go to the
 * MediaEventListeners; the end of an import or export goes through ImportEventHub.
 * Calls may come from worker threads.
 */
public class ProgressNotifier {
    private static final ProgressNotifier instance = new ProgressNotifier();
    /**
     * A copy-on-write list lets worker threads loop over the listeners while screens add or remove
     * them; each loop sees the list as it stood when the loop began.
     */
    private final List<MediaEventListener> listeners = new CopyOnWriteArrayList<>();

    public static ProgressNotifier getInstance() {
        return instance;
    }

    public void addListener(MediaEventListener listener) {
        // Duplicates are skipped, so a screen that registers twice is still notified only once per
        // event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Object listener) {
        listeners.remove(listener);
    }

    public void notifyProgress(int total, double progress, String name) {
        for (MediaEventListener listener : listeners) {
            listener.onExportProgress(total, progress, name);
        }
    }

    /**
     * 0 hides the progress bar, 1 shows it with the cancel text, 2 shows it with the finish
     * animation.
     */
    public void notifyState(int state, String key) {
        for (MediaEventListener listener : listeners) {
            listener.onStateChanged(state, key);
        }
    }

    /**
     * A cancellation reaches only the ImportEventHub listeners, not the MediaEventListeners.
     */
    public void cancel() {
        ImportEventHub.getInstance().importCancelled();
    }

    /**
     * Ends an export by broadcasting exportFinished to the ImportEventHub listeners.
     */
    public void dismiss() {
        ImportEventHub.getInstance().exportFinished();
    }

    public void finish(ArrayList<MediaItem> items) {
        ImportEventHub.getInstance().importFinished(items);
    }
}
