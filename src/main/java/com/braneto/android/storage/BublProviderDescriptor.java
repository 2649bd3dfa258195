/*
 * Describes a provider class by its name, type and icon, and creates provider instances by
 * reflection. One overload uses the public no-argument constructor and the other uses a
 * constructor taking BublStorageSettings. Both return null if lookup or construction throws.
 */
package com.braneto.android.storage;

import android.graphics.Bitmap;

import java.lang.reflect.Constructor;

public class BublProviderDescriptor {
    protected Class      clazz;
    protected String     name;
    protected int        type;
    protected Bitmap     icon;

    public BublProviderDescriptor(Class clazz, String name, int type, Bitmap icon) {
        this.clazz = clazz;
        this.name = name;
        this.type = type;
        this.icon = icon;

    }

    public Provider instantiate() {
        Provider provider = null;

        try {
            // Requires a public no-argument constructor; any failure leaves provider null.
            provider = (Provider)(clazz.getConstructor().newInstance());
        } catch (Exception e) {
        }

        return provider;
    }

    public Provider instantiate(BublStorageSettings md) {
        Provider provider = null;

        try {
            // Requires a public constructor taking exactly BublStorageSettings.
            Constructor<Provider> constructor = clazz.getConstructor(BublStorageSettings.class);

            provider = constructor.newInstance(md);
        } catch (Exception e) {
        }

        return provider;
    }

    public String getProviderName() {
        return name;
    }

    public int getProviderType() {
        return type;
    }

    public Bitmap getProviderIcon() {
        return icon;
    }
}
