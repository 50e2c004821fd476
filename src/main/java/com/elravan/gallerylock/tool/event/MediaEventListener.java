/*
 * Receives the progress and numeric state changes that ProgressNotifier sends to every registered
 * listener, on the caller's thread.
 */
package com.elravan.gallerylock.tool.event;

/**
 * Progress and state of a running import or export, sent through ProgressNotifier.
 */
public interface MediaEventListener {
    void onExportProgress(int total, double progress, String name);

    void onStateChanged(int state, String key);
}
