/*
 * Sends an incoming link to a screen based on its path segments while the splash layout shows. It
 * checks the last segment first, then the segment two places from the end, then four. A bare
 * experiences link opens MainActivity in a fresh task. An album link opens AlbumActivity. Links
 * that name an experience load its media by UUID in the background, then open MainActivity with
 * that media and a "deeplink" flag.
 */
package com.braneto.android.main

import android.content.Intent
import android.os.Bundle
import bolts.Task
import com.braneto.android.R
import com.braneto.android.base.BublBaseActivity
import com.braneto.android.explore.AlbumActivity
import com.braneto.android.storage.BublProviderUtils
import com.braneto.android.storage.BublStorage
import com.braneto.android.storage.ExperiencesProvider
import java.util.UUID

class DeepLinkActivity: BublBaseActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash)

        val data = intent.data
        val segments = data.pathSegments
        val last = data.lastPathSegment
        // getOrNull returns null for the negative indexes that short paths produce, so those
        // branches simply don't match.
        val segmentCount = segments.count()

        // handle the case when the link is "...app/experiences"
        if(last == "experiences"){
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

        // handle the case when the link is "...app/experiences/<uid>"
        else if(segments.getOrNull(segmentCount -2) == "experiences"){
            Task.callInBackground {
                // loads the experience's data from the storage
                val experiencesProvider = BublStorage.sharedInstance(this)
                        .getProvider(ExperiencesProvider.ProviderType) as? ExperiencesProvider ?:
                        ExperiencesProvider(this)
                // A last segment that is not a UUID makes fromString throw, so the task fails and
                // no screen is started.
                val id = UUID.fromString(last)
                experiencesProvider.getMedia(id).onSuccess {
                    val intent = Intent(this, MainActivity::class.java)
                    BublProviderUtils.createBundleWithMedia(it.result, intent)
                    intent.putExtra("deeplink", true)
                    startActivity(intent)
                }
            }
        }

        // handle the case when the link is "...app/albums/<uid>"
        else if(segments.getOrNull(segmentCount -2) == "albums"){
            val intent = Intent(this, AlbumActivity::class.java)
            // The album id is passed as the raw string, without parsing.
            intent.putExtra("uuid", last)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

        // handle the case where the link is "...app/albums/<uid>/<segment>/<uid>"
        else if(segments.getOrNull(segmentCount -4) == "albums"){
            Task.callInBackground {
                // loads the experience's data from the storage
                val experiencesProvider = BublStorage.sharedInstance(this)
                        .getProvider(ExperiencesProvider.ProviderType) as? ExperiencesProvider ?:
                        ExperiencesProvider(this)
                val id = UUID.fromString(last)
                experiencesProvider.getMedia(id).onSuccess {
                    val intent = Intent(this, MainActivity::class.java)
                    BublProviderUtils.createBundleWithMedia(it.result, intent)
                    intent.putExtra("deeplink", true)
                    startActivity(intent)
                }
            }
        }

    }

}
