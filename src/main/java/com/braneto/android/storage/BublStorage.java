/*
 * Builds one shared storage instance holding the registered provider descriptors, the providers
 * rebuilt from saved settings, a cache and a thumbnail renderer. Initialization runs in a fixed
 * order: the instance and its cache are created first, then the renderer, then the providers,
 * since each later step writes into the instance the first step made. Providers are rebuilt by
 * looking up each saved setting's provider type among the registered descriptors, so descriptors
 * must be registered before load runs. If none of the loaded providers is internal, one is created
 * over an app directory.
 */
package com.braneto.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

import bolts.Continuation;
import bolts.Task;

import com.braneto.android.R;
import com.braneto.android.bublcloud.MediaType;
import com.braneto.android.camera.CameraProvider;
import com.braneto.android.renderer.BublRendererSharedState;
import com.braneto.android.renderer.BublThumbnailRenderer;
import com.braneto.android.util.BublHelpers;
import com.braneto.android.util.BublUtil;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Singleton for managing data. Also manages a list of providers, which each represent a location,
 * e.g., a local directory or cloud account.
 */
public class BublStorage {
    protected static final String KeySharedPreferences = "BublStorage";

    protected static BublStorage sharedInstance;
    protected Collection<Provider> providers = new ArrayList<Provider>();
    protected Map<Integer, BublProviderDescriptor> providerTypes = new HashMap<Integer, BublProviderDescriptor>();
    protected Collection<BublStorageSettings> settings;
    protected BublStorageCache cache;
    protected BublThumbnailRenderer thumbnailRenderer;

    public static BublStorage sharedInstance() {
        // Passes a null context, so this only works once the instance has already been initialized
        // with a real context.
        return sharedInstance(null);
    }

    public static BublStorage sharedInstance(Context context) {
        if(BublStorage.sharedInstance == null)
            sharedInit(context);
        return sharedInstance;
    }

    public static void clear(Context context) {
        BublStorageSettings.deleteAll(context);
    }

    /**
     * The three steps must run in this order: initRendering and initProviders dereference
     * sharedInstance, which only initStorage assigns.
     */
    public static void sharedInit(Context context) {
        if (BublStorage.sharedInstance == null) {
            BublStorage.initStorage(context);
            BublStorage.initRendering(context);
            BublStorage.initProviders(context);
        }
    }

    public static void initStorage(Context context) {
        BublStorage.sharedInstance = new BublStorage();
        BublStorage.sharedInstance.cache = new BublStorageCache(context);
    }

    public static void initRendering(Context context) {
        BublRendererSharedState.sharedInstance(context);
        BublStorage.sharedInstance.thumbnailRenderer = new BublThumbnailRenderer();
    }

    public static void initProviders(Context context) {
        // Registration fills providerTypes, which load needs below to turn each saved setting into
        // a provider.
        BublStorage.sharedInstance.registerProvider(InternalProvider.Descriptor);
        BublStorage.sharedInstance.registerProvider(CameraProvider.Descriptor);
        BublStorage.sharedInstance.registerProvider(ExperiencesProvider.Descriptor);
        BublStorage.sharedInstance.registerProvider(AlbumProvider.getDescriptor());
        BublStorage.sharedInstance.registerProvider(CloudProvider.getDescriptor());

        sharedInstance.settings = BublStorageSettings.load(context);

        sharedInstance.load(context);
        CloudProvider.getProvider(context);

        // Runs after load, so an internal provider restored from settings is reused and no second
        // one is created.
        if(sharedInstance.providersForType(InternalProvider.ProviderType).size() == 0) {
            File internalDirectory = context.getExternalFilesDir("Bubl");
            // getExternalFilesDir returns null when shared storage is unavailable, so the provider
            // falls back to a private app directory.
            if(internalDirectory == null)
                internalDirectory = context.getDir("Bubl", Context.MODE_PRIVATE);
            final InternalProvider provider = new InternalProvider(context, internalDirectory.getAbsolutePath());
            sharedInstance.addProvider(provider);

            // If build variant is integration, insert sample files into internal provider
            if(BublHelpers.isIntegrationBuild()) {
                // onSuccess runs the continuation only if the media query succeeded, and the
                // empty-list check seeds the samples just once rather than on every start.
                provider.getMediaList(MediaType.ALL).onSuccess(new Continuation<MediaList<Media>, Void>() {
                    @Override
                    public Void then(Task<MediaList<Media>> task) throws Exception {
                        // Copy files
                        if(task.getResult().getMedia().size() == 0) {
                            // add sample to internal
                            provider.database.insertMedia(addSampleMediaToInternal("sample_condo_balcony", R.raw.bojana_condo_balcony, context, provider, Media.TypePhoto));
                            provider.database.insertMedia(addSampleMediaToInternal("passes_calibration", R.raw.passes_calibration, context, provider, Media.TypePhoto));
                        }
                        return null;
                    }
                });
            }
        }
    }

    /**
     * Copies a raw resource into the provider's media folder under a fresh UUID name plus an
     * extension, e.g. a photo becomes "<uuid>.jpg", and uses that same name as the thumbnail path.
     * If the copy throws, the exception is logged and the media is still returned.
     */
    public static Media addSampleMediaToInternal(String sampleName, int sampleId, Context context, InternalProvider provider, int mediaType) {
        Media media = provider.createMedia();
        media.setTitle(sampleName);
        media.setMediaType(mediaType);
        // Photos get image/jpeg; any other media type gets video/mp4, and the file extension below
        // follows the same split.
        media.setMimeType(media.getMediaType() == Media.TypePhoto ? "image/jpeg" : "video/mp4");
        media.setTimestamp(new Date());
        media.setEquirect(false);
        media.setUUID(UUID.randomUUID());
        media.setFileName (BublUtil.pathAddExtension(media.getUUID().toString(),
                media.getMediaType() == Media.TypePhoto ? "jpg" : "mp4"));
        media.setThumbnailPath(media.getFileName());

        try {
            InputStream inputSteamRawResources = context.getResources().openRawResource(sampleId);
            FileOutputStream outputStreamMediaPath = new FileOutputStream(provider.getMediaPath(media));
            BublUtil.streamCopy(outputStreamMediaPath, inputSteamRawResources);

            inputSteamRawResources.close();
            outputStreamMediaPath.close();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return media;
    }

    /**
     * Protected so instances come from initStorage rather than from callers.
     */
    protected BublStorage() {

    }

    public SharedPreferences getDefaults(Context context) {
        return context.getSharedPreferences(KeySharedPreferences, Context.MODE_PRIVATE);
    }

    public BublThumbnailRenderer getThumbnailRenderer() {
        return thumbnailRenderer;
    }

    /**
     * Keyed by provider type, so registering a second descriptor with the same type replaces the
     * first.
     */
    public void registerProvider(BublProviderDescriptor providerDescriptor) {
        providerTypes.put(providerDescriptor.getProviderType(), providerDescriptor);
    }

    /**
     * After adding, sync is called on the provider's settings.
     */
    public void addProvider(Provider provider) {
        providers.add(provider);
        provider.getSettings().sync();
    }

    /**
     * Besides dropping it from the list, this calls delete on the provider itself.
     */
    public void removeProvider(Provider provider) {
        providers.remove(provider);
        provider.delete();
    }

    public Collection<Provider> providersForType(final int providerType) {
        return BublUtil.collectionFilter(providers, new BublUtil.Predicate() {
            @Override
            public boolean invoke(Object object) {
                return ((Provider) object).getProviderType() == providerType;
            }
        });
    }

    /**
     * A provider matches if its type equals any of the given types; called with no types, nothing
     * matches and the result is empty.
     */
    public Collection<Provider> providersForTypes(final int ...providerTypes) {
        return BublUtil.collectionFilter(providers, new BublUtil.Predicate() {
            @Override
            public boolean invoke(Object object) {
                boolean matched = false;
                for( int providerType : providerTypes)
                    if(((Provider) object).getProviderType() == providerType) {
                        matched = true;
                        break;
                    }
                return matched;
            }
        });
    }

    /**
     * Returns the live collection, so changes made through it change the storage's provider list.
     */
    public Collection<Provider> getProviderList() {
        return providers;
    }

    /**
     * Compares the string form of each provider's settings UUID with the given id; the first match
     * wins, and a null id or no match gives null.
     */
    public Provider getProviderWithId(String providerID) {
        Provider provider = null;

        if (providerID != null) {
            for (Provider _provider : getProviderList()) {
                if (_provider.getSettings().getUUID().toString().equals(providerID)) {
                    provider = _provider;
                    break;
                }
            }
        }

        return provider;
    }

    public Provider getProvider(int providerType) {
        return BublUtil.collectionFirst(providersForType(providerType));
    }

    /**
     * Narrows providersForType to the providers whose isAuthorized returns true.
     */
    public Collection<Provider> getAuthorizedProviders(final int providerType) {
        return BublUtil.collectionFilter( providersForType(providerType), new BublUtil.Predicate() {
            public boolean invoke (Object object) {
                return ((Provider) object).isAuthorized();
            }
        });
    }

    /**
     * Appends to the current providers rather than replacing them; a setting whose type has no
     * registered descriptor yields no provider and is skipped.
     */
    public void load(Context context) {
        settings = BublStorageSettings.load(context);
        for( BublStorageSettings setting : settings) {
            Provider provider = providerFromSettings(setting);
            if(provider != null)
                providers.add(provider);
        }
    }

    protected Provider providerFromSettings(BublStorageSettings settings) {
        // The descriptor acts as a factory: instantiate builds the concrete provider from the
        // saved settings.
        BublProviderDescriptor clazz = providerTypes.get(settings.getProviderType());
        return clazz != null ? clazz.instantiate(settings) : null;
    }

    public BublStorageCache getCache() {
        return cache;
    }

    public void clearCache(Context context ) {
        getCache().clearCache(context);
    }
}
