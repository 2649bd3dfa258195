/*
 * Stand-in for Realm's RealmConfiguration (io.realm): the in-memory replacement keeps one store
 * a configuration, so the configuration only carries its schema version.
 */
package io.realm;

import android.content.Context;

public class RealmConfiguration {

    final long schemaVersion;

    private RealmConfiguration(long schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    public static class Builder {
        private long schemaVersion;

        public Builder(Context context) {
        }

        public Builder schemaVersion(long version) {
            schemaVersion = version;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(schemaVersion);
        }
    }
}
