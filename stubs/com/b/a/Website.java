// Stand-in for the embedded HTTP server library (package com.b.a), handing on to NanoHTTPD
// (org.nanohttpd:nanohttpd:2.3.1). Website: the website that answers every path no handler takes.
package com.b.a;

import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

public interface Website {
    /** Whether this website answers the request. */
    boolean canHandle(NanoHTTPD.IHTTPSession session);

    NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) throws IOException;
}
