/*
 * Stand-in for Realm's RealmConfiguration (io.realm): the in-memory replacement keeps one store
 * a configuration, so the configuration only carries its folder (the app's files, where Realm keeps
 * its file) and its schema version.
 */
package io.realm;

import android.content.Context;

import java.io.File;

public class RealmConfiguration {

    final File dir;
    final long schemaVersion;

    private RealmConfiguration(File dir, long schemaVersion) {
        this.dir = dir;
        this.schemaVersion = schemaVersion;
    }

    public static class Builder {
        private final File dir;
        private long schemaVersion;

        public Builder(Context context) {
            dir = context.getFilesDir();
        }

        public Builder schemaVersion(long version) {
            schemaVersion = version;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(dir, schemaVersion);
        }
    }
}
