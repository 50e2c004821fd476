// Stand-in for Google Play services (drive.MetadataBuffer): the metadata of a folder's children.
package com.google.android.gms.drive;

import java.util.ArrayList;

/**
 * No release() or iterator, unlike the Play services buffer.
 */
public class MetadataBuffer {
    private final ArrayList<Metadata> items;

    MetadataBuffer(ArrayList<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }
}
