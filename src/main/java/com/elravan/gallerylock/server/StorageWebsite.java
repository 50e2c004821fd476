/*
 * A NanoHTTPD website that maps a GET or HEAD path onto files under a root folder and streams the
 * file it finds, with a MIME type chosen from the file name.
 */
package com.elravan.gallerylock.server;

import com.b.a.Website;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the files under root by GET or HEAD: a folder gives its index.html and a missing file
 * is 404. Vault files carry no extension, so their type comes
 * from the suffix VaultService gives them ("video", "gif", none for pictures).
 */
public class StorageWebsite implements Website {
    private final File root;

    public StorageWebsite(String rootPath) {
        this.root = new File(rootPath);
    }

    @Override
    public boolean canHandle(NanoHTTPD.IHTTPSession session) {
        return session.getMethod() == NanoHTTPD.Method.GET || session.getMethod() == NanoHTTPD.Method.HEAD;
    }

    @Override
    public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) throws IOException {
        // The URI is appended under root, so "/a/b.jpg" becomes root/a/b.jpg.
        File file = new File(root, session.getUri());
        if (file.isDirectory()) {
            // A folder request serves its index.html, so "/" gives the start page.
            file = new File(file, "index.html");
        }
        // Also answers a folder that has no index.html.
        if (!file.isFile()) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
        }
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, getMimeType(file.getName()), new FileInputStream(file), file.length());
    }

    private static String getMimeType(String name) {
        // Names with the vault prefix are typed by their suffix, and any other prefixed name is
        // served as JPEG. All other names use NanoHTTPD's extension table.
        if (name.startsWith("!!!Calculator_file!!!_")) {
            if (name.endsWith("video")) return "video/mp4";
            if (name.endsWith("gif")) return "image/gif";
            return "image/jpeg";
        }
        return NanoHTTPD.getMimeTypeForFile(name);
    }
}
