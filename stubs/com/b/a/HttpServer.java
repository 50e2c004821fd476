// Stand-in for the embedded HTTP server library (package com.b.a), handing on to NanoHTTPD
// (org.nanohttpd:nanohttpd:2.3.1). HttpServer: the server factory; Builder its builder.
package com.b.a;

import java.util.HashMap;
import java.util.Map;

public class HttpServer {
    private final Builder builder;

    private HttpServer(Builder builder) {
        this.builder = builder;
    }

    /** Creates the server, not started. */
    public Server createServer() {
        return new Server(builder.port, builder.timeout, builder.handlers, builder.website, builder.listener);
    }

    public static class Builder {
        private int port;
        private int timeout;
        private final Map<String, RequestHandler> handlers = new HashMap<>();
        private Website website;
        private Server.Listener listener;

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder timeout(int timeoutMs) {
            this.timeout = timeoutMs;
            return this;
        }

        public Builder registerHandler(String name, RequestHandler handler) {
            handlers.put(name.replaceAll("^/+|/+$", ""), handler);
            return this;
        }

        public Builder website(Website website) {
            this.website = website;
            return this;
        }

        public Builder listener(Server.Listener listener) {
            this.listener = listener;
            return this;
        }

        public HttpServer build() {
            return new HttpServer(this);
        }
    }
}
