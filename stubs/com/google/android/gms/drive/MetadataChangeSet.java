// Stand-in for Google Play services (drive.MetadataChangeSet): the metadata given to a new file or folder.
package com.google.android.gms.drive;

import java.util.Properties;

/**
 * Unlike the Play services class, it has no public getters such as getTitle(), so its values are
 * read only within this package.
 */
public class MetadataChangeSet {
    final Properties values;

    private MetadataChangeSet(Properties values) {
        this.values = values;
    }

    public static class Builder {
        private final Properties values = new Properties();

        public Builder setTitle(String title) {
            values.setProperty("title", title);
            return this;
        }

        public Builder setDescription(String description) {
            values.setProperty("description", description);
            return this;
        }

        public Builder setMimeType(String mimeType) {
            values.setProperty("mimeType", mimeType);
            return this;
        }

        public Builder setViewed(boolean viewed) {
            values.setProperty("viewed", String.valueOf(viewed));
            return this;
        }

        public Builder setStarred(boolean starred) {
            values.setProperty("starred", String.valueOf(starred));
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(values);
        }
    }
}
