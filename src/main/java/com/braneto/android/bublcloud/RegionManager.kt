/*
 * Resolves and caches the base URLs for the cloud API and the web client. Each getter checks its
 * in-memory field, then a preference keyed by the host name, and then a DNS TXT lookup of that
 * host. A looked-up value is saved to both the preference and the field. The setters write both
 * layers directly, so later getters return the given value without any lookup.
 */
package com.braneto.android.bublcloud

import android.content.Context
import bolts.Task
import com.braneto.android.util.BublHelpers
import com.braneto.android.util.Preferences
import org.xbill.DNS.Lookup
import org.xbill.DNS.TXTRecord
import org.xbill.DNS.Type
import java.net.MalformedURLException
import java.net.URL

object RegionManager {
    /**
     * The host name doubles as the preference key, so integration and production builds keep their
     * URLs under separate keys.
     */
    val BUBL_CLOUD_URL: String
        get() = if (BublHelpers.isIntegrationBuild()) {
            "int.region-api.bubl.io"
        } else {
            "region-api.bubl.io"
        }
    private val BUBL_WEB_URL: String
        get() = if (BublHelpers.isIntegrationBuild()) {
            "int.region-webclient.bubl.io"
        } else {
            "region-webclient.bubl.io"
        }
    /**
     * Null until first resolved or set; after that the getters answer from here without touching
     * preferences.
     */
    var bublCloudUrl: URL? = null
    var bublWebUrl: URL? = null

    @JvmStatic
    fun getBublCloudUrl(context: Context): Task<URL?> {
        if (bublCloudUrl != null) {
            return Task.forResult(bublCloudUrl)
        } else {
            val urlString = Preferences.getString(context, BUBL_CLOUD_URL)
            if (urlString != null) {
                bublCloudUrl = URL(urlString)
                return Task.forResult(bublCloudUrl)
            } else {
                // Resolve the region url from the DNS TXT record and remember it
                return getTxtRecord(BUBL_CLOUD_URL).onSuccess({ task ->
                    val url = task.result
                    Preferences.saveString(context, BUBL_CLOUD_URL, url)
                    bublCloudUrl = URL(task.result)
                    bublCloudUrl
                })
            }
        }
    }

    @JvmStatic
    fun setBublCloudUrl(context: Context, urlString: String) {
        Preferences.saveString(context, BUBL_CLOUD_URL, urlString)
        bublCloudUrl = URL(urlString)
    }

    @JvmStatic
    @Throws(MalformedURLException::class)
    fun getBublWebUrl(context: Context): Task<URL?> {
        if (bublWebUrl != null) {
            return Task.forResult(bublWebUrl)
        } else {
            val urlString = Preferences.getString(context, BUBL_WEB_URL)
            if (urlString != null) {
                bublWebUrl = URL(urlString)
                return Task.forResult(bublWebUrl)
            } else {
                // Resolve the region url from the DNS TXT record and remember it
                return getTxtRecord(BUBL_WEB_URL).onSuccess({ task ->
                    val url = task.result
                    Preferences.saveString(context, BUBL_WEB_URL, url)
                    bublWebUrl = URL(task.result)
                    bublWebUrl
                })
            }
        }
    }

    @JvmStatic
    fun setBublWebUrl(context: Context, urlString: String) {
        Preferences.saveString(context, BUBL_WEB_URL, urlString)
        bublWebUrl = URL(urlString)
    }

    /**
     * Runs the blocking DNS query on the background pool and returns the first string of the first
     * TXT record found for the host.
     */
    fun getTxtRecord(host: String): Task<String> {
        return Task.callInBackground {
            val records = Lookup(host, Type.TXT).run()
            val record = records[0] as TXTRecord
            record.getStrings()[0] as String
        }
    }
}
