/*
 * Gives request handlers a Context field that the constructor sets and subclasses can read.
 */
package com.elravan.gallerylock.server.handler;

import android.content.Context;

import com.b.a.RequestHandler;

public abstract class BaseRequestHandler implements RequestHandler {
    protected Context context;

    public BaseRequestHandler(Context context) {
        this.context = context;
    }
}
