// Stand-in for the embedded HTTP server library (package com.b.a, no registry serves it),
// handing on to NanoHTTPD (org.nanohttpd:nanohttpd:2.3.1). RequestHandler: a request handler served at "/<name>".
package com.b.a;

import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

public interface RequestHandler {
    NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) throws IOException;
}
