// Stand-in for the embedded HTTP server library (package com.b.a), handing on to NanoHTTPD
// (org.nanohttpd:nanohttpd:2.3.1). Server: startup() starts, shutdown() stops (synchronously).
package com.b.a;

import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class Server {
    public interface Listener {
        void onStarted();

        void onStopped();

        /** The server failed to start. */
        void onError(Exception e);
    }

    private final int timeout;
    private final Map<String, RequestHandler> handlers;
    private final Listener listener;
    private volatile Website website;
    private final NanoHTTPD httpd;

    Server(int port, int timeout, Map<String, RequestHandler> handlers, Website website, Listener listener) {
        this.timeout = timeout;
        this.handlers = handlers;
        this.website = website;
        this.listener = listener;
        this.httpd = new NanoHTTPD(port) {
            @Override
            public Response serve(IHTTPSession session) {
                return dispatch(session);
            }
        };
    }

    private NanoHTTPD.Response dispatch(NanoHTTPD.IHTTPSession session) {
        String name = session.getUri().replaceAll("^/+|/+$", "");
        try {
            RequestHandler handler = handlers.get(name);
            if (handler != null) {
                return handler.handle(session);
            }
            Website site = website;
            if (site != null && site.canHandle(session)) {
                return site.handle(session);
            }
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
        } catch (Exception e) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
    }

    public void startup() {
        try {
            httpd.start(timeout, true);
        } catch (Exception e) {
            if (listener != null) listener.onError(e);
            return;
        }
        if (listener != null) listener.onStarted();
    }

    public void shutdown() {
        if (!httpd.isAlive()) return;
        httpd.stop();
        if (listener != null) listener.onStopped();
    }

    public boolean isRunning() {
        return httpd.isAlive();
    }

    public void setWebsite(Website website) {
        this.website = website;
    }
}
