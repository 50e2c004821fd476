// Stand-in for the embedded HTTP server library (obfuscated com.b.a.*), handing on to NanoHTTPD
// (org.nanohttpd:nanohttpd:2.3.1). h: the website that answers every path no handler takes.
package com.b.a;

import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

public interface h {
    /** Whether this website answers the request. */
    boolean a(NanoHTTPD.IHTTPSession session);

    NanoHTTPD.Response b(NanoHTTPD.IHTTPSession session) throws IOException;
}
