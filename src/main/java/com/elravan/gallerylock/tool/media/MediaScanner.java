/*
 * Adds files to the media index one at a time, using one MediaScannerConnection per call. Each
 * scanFiles call creates a ScanClient. Connecting starts the first scan, each completion goes to
 * the optional listener and then starts the next scan, and the connection closes after the last
 * path.
 */
package com.elravan.gallerylock.tool.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanner {

    private static MediaScanner instance;

    private MediaScanner(){

    }

    public static synchronized MediaScanner getInstance() {
        if (instance == null) {
            instance = new MediaScanner();
        }
        return instance;
    }

    class ScanClient implements MediaScannerConnection.MediaScannerConnectionClient {

        MediaScannerConnection connection;
        final String[] paths;
        final String[] mimeTypes;
        final MediaScannerConnection.OnScanCompletedListener listener;
        /**
         * The position of the next path to scan; it starts at 0 and rises by one with each
         * request.
         */
        int index;

        ScanClient(String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener listener) {
            this.paths = paths;
            this.mimeTypes = mimeTypes;
            this.listener = listener;
        }

        void scanNext() {
            // An empty paths array also ends here, disconnecting straight after the connection
            // opens.
            if (index >= paths.length) {
                connection.disconnect();
                return;
            }

            // When mimeTypes is given, it must be at least as long as paths, since its entries are
            // matched to paths by position.
            String mimeType = mimeTypes != null ? mimeTypes[index] : null;
            connection.scanFile(paths[index], mimeType);
            index++;
        }

        @Override
        public void onMediaScannerConnected() {
            // scan the first file.
            scanNext();
        }

        @Override
        public void onScanCompleted(String file, Uri uri) {
            if (listener != null) {
                listener.onScanCompleted(file, uri);
            }
            scanNext();
        }

    }

    public void scanFiles(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener listener) {
        ScanClient scanClient = new ScanClient(paths, mimeTypes, listener);
        try {
            // Using the application context means the connection does not hold on to an activity.
            MediaScannerConnection connection = new MediaScannerConnection(context.getApplicationContext(), scanClient);
            // Assigned before connect, so scanNext already has the connection when
            // onMediaScannerConnected runs.
            scanClient.connection = connection;
            connection.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
