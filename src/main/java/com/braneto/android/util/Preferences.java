/*
 * Stores values in one private preferences file named by prefsName, writing each change with a
 * synchronous commit. Strings and booleans map directly to keys, while a UUID-to-UUID map is split
 * across several keys: each value becomes its own key holding the map key, and the given key holds
 * the set of those values, which getMap reads back. Serializable objects can be turned into Base64
 * text and restored, so they can be kept through saveString and getString.
 */
package com.braneto.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Preferences {

    static String prefsName = "BublPreferences";


    public static void removeKey(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, 0);

        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }


    public static void saveString(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, 0);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getString(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, 0);
        // Returns null when the key was never saved or has been removed.
        return settings.getString(key, null);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, 0);

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean getBoolean(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, 0);
        // A missing key reads as false, so "never saved" and "saved false" look the same.
        return settings.getBoolean(key, false);
    }

    public static Map<UUID, UUID> getMap(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(prefsName, 0);
        // A missing key yields an empty set and therefore an empty map.
        Set<String> set = settings.getStringSet(key, new HashSet<>());
        Map<UUID, UUID> ret = new HashMap<>();
        for (String string : set) {
            // Each set entry is a map value whose own preference holds the original key. For
            // example, saveMap with {A→B} stores "B"="A" and the set {"B"}; here "B" reads back
            // "A", giving A→B.
            ret.put(UUID.fromString(getString(context, string)), UUID.fromString(string));
        }
        return ret;
    }

    public static void saveMap(Context context, String key, Map<UUID, UUID> map) {

        Set<String> set = new HashSet<>();
        for (UUID uuid : map.keySet()) {
            // Two keys with the same value write the same preference, so the later one wins and
            // getMap restores only one of them.
            saveString(context, map.get(uuid).toString(), uuid.toString());
            set.add(map.get(uuid).toString());
        }
        SharedPreferences settings = context.getSharedPreferences(prefsName, 0);

        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(key, set);
        editor.commit();
    }

    public static String serializeToString(Serializable o) {
        String retVal = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(o);
            oos.close();
            // On an IOException, such as an unserializable field, null is returned instead.
            retVal = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Reverses serializeToString.
     * @param inText string from serializeToString()
     */
    public static Object deserializeFromString(String inText) {
        Object retVal = null;
        ObjectInputStream ois = null;
        try {
            byte[] byteData = Base64.decode(inText, Base64.DEFAULT);
            ois = new ObjectInputStream(new ByteArrayInputStream(byteData));
            // Any failure, including bad Base64 or an unknown class, is logged and gives a null
            // result.
            retVal = ois.readObject();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Log.e("BUBL", String.valueOf(e.getLocalizedMessage()));
        } finally {
            try {
                ois.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return retVal;
    }

}
