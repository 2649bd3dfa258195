/*
 * Passes providers and media between Android components in Bundles. A provider is stored as its
 * settings UUID string under "provider" and is looked up again through the shared BublStorage
 * instance. Media is wrapped in a SerializableInstance under "media", together with its provider's
 * key. Each create method can also copy the bundle into an Intent's extras.
 */
package com.braneto.android.storage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braneto.android.util.BublUtil;
import com.crashlytics.android.Crashlytics;

import java.io.Serializable;

public class BublProviderUtils {

    static final String ProviderKey = "provider";
    private static final String TAG = "BublProviderUtils";

    public static Provider getProviderFromBundle(Context context, Bundle bundle) {
        if(bundle != null) {
            String providerID = bundle.getString(ProviderKey);

            if (providerID != null) {
                return BublStorage.sharedInstance(context).getProviderWithId(providerID);
            }
        }

        return null;
    }

    public static Bundle createBundleWithProvider(Provider provider, Intent intent) {
        Bundle newbundle = new Bundle();

        // The stored value is the string form of the settings UUID, the same key
        // getProviderFromBundle passes to getProviderWithId.
        newbundle.putString(ProviderKey, provider.getSettings().getUUID().toString());

        if (intent != null) {
            intent.putExtras(newbundle);
        }

        return newbundle;
    }

    public static Bundle createBundleWithMedia(Media media, Intent intent) {
        Bundle newbundle = new Bundle();

        if(media != null) {
            BublUtil.SerializableInstance serializable = new BublUtil.SerializableInstance(media);
            newbundle.putSerializable("media", serializable);
            newbundle.putString(ProviderKey, media.getProvider().getSettings().getUUID().toString());
        }else {
            // With null media the bundle stays empty and only a warning is logged.
            Crashlytics.log(Log.WARN, TAG, "Attempting to create bundle without media");
        }

        if (intent != null) {
            intent.putExtras(newbundle);
        }

        return newbundle;
    }

    public static Media getMediaFromBundle(Bundle bundle) {
        BublUtil.SerializableInstance serializable = (BublUtil.SerializableInstance)bundle.getSerializable("media");

        // The bundle must hold a "media" entry written by createBundleWithMedia with non-null
        // media.
        return (Media)serializable.instance();
    }

    public static void removeSerializableMedia(Serializable serializable) {
        if(serializable != null) {
            BublUtil.SerializableInstance.removeInstance(serializable);
        }
    }
}
