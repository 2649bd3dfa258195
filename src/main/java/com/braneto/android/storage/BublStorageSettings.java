/*
 * Persists named key/value settings objects in SharedPreferences obtained from BublStorage. Each
 * instance has a UUID; its map is Java-serialized, Base64-encoded and stored under the UUID
 * string, while a string set under the Key name lists the UUIDs that load should read back. load
 * rebuilds one object per listed UUID, and sync and delete update both that set and the entry.
 * Changes made through setData stay in memory until sync is called.
 */
package com.braneto.android.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.braneto.android.util.BublUtil;
import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BublStorageSettings {

    /**
     * Name of the string set that lists saved UUIDs; each saved map is stored under its own UUID
     * string instead.
     */
    protected static final String Key = "BublStorageSettings";
    protected static final String KeyProviderType = "providerType";
    protected static final String KeyName = "name";

    protected UUID uuid;
    protected Context context;
    /**
     * Values must be Serializable for sync to succeed, since the whole map goes through
     * ObjectOutputStream.
     */
    protected Map<String, Object> data;

    /**
     * A new instance gets a random UUID and empty data and is not stored until sync.
     */
    public BublStorageSettings(final Context ctx) {
        this.context = ctx.getApplicationContext();
        this.uuid = UUID.randomUUID();
        this.data = new HashMap<>();
    }

    protected BublStorageSettings(final Context ctx, final UUID uuid, final Map<String, Object> data) {
        this.context = ctx.getApplicationContext();
        this.uuid = uuid;
        // Copying lets this object own its map and keeps it writable even when load passes an
        // immutable empty map.
        this.data = new HashMap<>(data);
    }

    public static SharedPreferences getDefaults(final Context ctx) {
        return BublStorage.sharedInstance(ctx).getDefaults(ctx);
    }

    public static Collection<BublStorageSettings> load(final Context ctx) {
        final SharedPreferences defaults = BublStorageSettings.getDefaults(ctx);
        // A missing set reads as empty, so load then returns an empty collection.
        final Set<String> uuids = defaults.getStringSet(BublStorageSettings.Key, Collections.<String>emptySet());
        final Collection<BublStorageSettings> settings = new ArrayList<>();

        for (String uuid : uuids) {
            final String dataString = defaults.getString(uuid, null);
            Map<String, Object> data = null;

            if (dataString != null) {
                try {
                    final byte[] bytes = Base64.decode(dataString, Base64.DEFAULT);
                    final ByteArrayInputStream baos = new ByteArrayInputStream(bytes);
                    final ObjectInputStream ois = new ObjectInputStream(baos);
                    data = (Map<String, Object>)ois.readObject();
                } catch(Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }

            }

            // UUID.fromString throws on a malformed string, which would abort the whole load.
            settings.add(new BublStorageSettings(ctx, UUID.fromString(uuid), BublUtil.coalesce(data, Collections.<String, Object>emptyMap())));
        }

        return settings;
    }

    public void sync() {
        final SharedPreferences defaults = BublStorageSettings.getDefaults(this.context);
        // The set is copied because the one returned by getStringSet must not be changed in place.
        final Set<String> uuids = new HashSet<>(defaults.getStringSet(BublStorageSettings.Key, Collections.<String>emptySet()));
        final SharedPreferences.Editor editor = defaults.edit();
        byte[] bytes = null;

        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(this.data);
            oos.flush();
            bytes = baos.toByteArray();
        } catch(Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        // If serialization failed, neither the UUID set nor the entry is written, so any earlier
        // saved data stays.
        if (bytes != null) {
            uuids.add(this.uuid.toString());
            editor.putStringSet(BublStorageSettings.Key, uuids);
            editor.putString(this.uuid.toString(), Base64.encodeToString(bytes, Base64.DEFAULT));
            // apply commits in memory at once and writes to disk asynchronously.
            editor.apply();
        }
    }

    public void delete() {
        final SharedPreferences defaults = BublStorageSettings.getDefaults(this.context);
        final Set<String> uuids = new HashSet<>(defaults.getStringSet(BublStorageSettings.Key, Collections.<String>emptySet()));
        final SharedPreferences.Editor editor = defaults.edit();
        uuids.remove(this.uuid.toString());
        editor.putStringSet(BublStorageSettings.Key, uuids);
        editor.remove(this.uuid.toString());
        editor.apply();
    }

    /**
     * Removes only the UUID set; each per-UUID entry stays stored but load no longer finds it.
     */
    public static void deleteAll(final Context context) {
        final SharedPreferences defaults = BublStorageSettings.getDefaults(context);
        final SharedPreferences.Editor editor = defaults.edit();
        editor.remove(BublStorageSettings.Key);
        editor.apply();
    }

    public UUID getUUID() { return this.uuid; }

    public Object getData(final String key) { return this.data.get(key); }
    public void setData(final String key, final Object value) {
        // A null value removes the key, so the map never holds null and the getters' fallbacks
        // apply.
        if (value == null) this.deleteData(key);
        else this.data.put(key, value);
    }
    public void deleteData(final String key) { this.data.remove(key); }

    /**
     * A missing provider type reads as 0; a stored value that is not an Integer would throw
     * ClassCastException.
     */
    public int getProviderType() { return BublUtil.coalesce((Integer)this.getData(KeyProviderType), 0); }
    public void setProviderType(final int providerType) { this.setData(BublStorageSettings.KeyProviderType, providerType); }

    public String getName() { return (String)this.getData(BublStorageSettings.KeyName); }
    public void setName(final String name) { this.setData(BublStorageSettings.KeyName, name); }

    public Context getContext() { return this.context; }
}
