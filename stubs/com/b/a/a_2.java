// Stand-in for the embedded HTTP server library (obfuscated com.b.a.*), handing on to NanoHTTPD
// (org.nanohttpd:nanohttpd:2.3.1). a_2: the server factory; a_3 its builder.
package com.b.a;

import java.util.HashMap;
import java.util.Map;

public class a_2 {
    private final a_3 builder;

    private a_2(a_3 builder) {
        this.builder = builder;
    }

    /** Creates the server, not started. */
    public g a() {
        return new g(builder.port, builder.timeout, builder.handlers, builder.website, builder.listener);
    }

    public static class a_3 {
        private int port;
        private int timeout;
        private final Map<String, f> handlers = new HashMap<>();
        private h website;
        private g.a_2 listener;

        public a_3 a(int port) {
            this.port = port;
            return this;
        }

        public a_3 b(int timeoutMs) {
            this.timeout = timeoutMs;
            return this;
        }

        public a_3 a(String name, f handler) {
            handlers.put(name.replaceAll("^/+|/+$", ""), handler);
            return this;
        }

        public a_3 a(h website) {
            this.website = website;
            return this;
        }

        public a_3 a(g.a_2 listener) {
            this.listener = listener;
            return this;
        }

        public a_2 a() {
            return new a_2(this);
        }
    }
}
