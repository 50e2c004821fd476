// Stand-in for the embedded HTTP server library (obfuscated com.b.a.*), handing on to NanoHTTPD
// (org.nanohttpd:nanohttpd:2.3.1). g: the server; a() starts, b() stops (synchronously), c() is running.
package com.b.a;

import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class g {
    /** Listener: a() started, b() stopped, a(Exception) failed to start. */
    public interface a_2 {
        void a();

        void b();

        void a(Exception e);
    }

    private final int timeout;
    private final Map<String, f> handlers;
    private final a_2 listener;
    private volatile h website;
    private final NanoHTTPD httpd;

    g(int port, int timeout, Map<String, f> handlers, h website, a_2 listener) {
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
            f handler = handlers.get(name);
            if (handler != null) {
                return handler.a(session);
            }
            h site = website;
            if (site != null && site.a(session)) {
                return site.b(session);
            }
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
        } catch (Exception e) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
    }

    public void a() {
        try {
            httpd.start(timeout, true);
        } catch (Exception e) {
            if (listener != null) listener.a(e);
            return;
        }
        if (listener != null) listener.a();
    }

    public void b() {
        if (!httpd.isAlive()) return;
        httpd.stop();
        if (listener != null) listener.b();
    }

    public boolean c() {
        return httpd.isAlive();
    }

    public void a(h website) {
        this.website = website;
    }
}
