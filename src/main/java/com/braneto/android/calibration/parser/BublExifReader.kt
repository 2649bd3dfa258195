package com.braneto.android.calibration.parser

import android.content.Context
import android.net.Uri
import com.braneto.android.bublcloud.BWS
import com.braneto.android.calibration.model.BublExifMetadata
import com.braneto.android.calibration.model.CalibrationMetadata
import com.braneto.android.calibration.model.CameraCalibration
import com.braneto.android.storage.Media
import com.braneto.android.util.realmTx
import io.realm.Realm
import java.util.UUID

/**
 * Returns the stored metadata whose uuid equals uuid.toString(), creating and keying a new one if
 * none exists. The create path must run inside an open Realm write transaction.
 */
fun objectForUUID(realm: Realm, uuid: UUID): BublExifMetadata {
    var calibrationRLMData: BublExifMetadata? = realm.where(BublExifMetadata::class.java).equalTo("uuid", uuid.toString()).findFirst()
    if (calibrationRLMData == null) {
        calibrationRLMData = realm.createObject(BublExifMetadata::class.java)
        calibrationRLMData?.uuid = uuid.toString()
    }
    return calibrationRLMData!!
}

/**
 * Reads a media's calibration and inversion from its file's maker note or from its cloud record,
 * and keeps them in Realm under the media's uuid, so that they can be had later without the file.
 */
object BublExifReader {

    /**
     * Parses the image's maker note and keeps the result. When the file has none, gives what was
     * kept for the media before, if anything.
     */
    @JvmStatic
    fun parseMetadataFromImage(context: Context?, uri: Uri, media: Media): CalibrationMetadata? {
        return keep(media.uuid, CalibrationParser.parseJsonFromImage(context, uri)) ?: metadataForMedia(media)
    }

    /**
     * Parses the video's maker note and keeps the result. When the file has none, gives what was
     * kept for the media before, if anything.
     */
    @JvmStatic
    fun parseMetadataFromVideo(context: Context?, uri: Uri, media: Media): CalibrationMetadata? {
        return keep(media.uuid, CalibrationParser.parseJsonFromVideo(context, uri)) ?: metadataForMedia(media)
    }

    /**
     * What was kept for the media, or null.
     */
    @JvmStatic
    fun metadataForMedia(media: Media): CalibrationMetadata? {
        val realm = Realm.getDefaultInstance()
        try {
            val stored = realm.where(BublExifMetadata::class.java).equalTo("uuid", media.uuid.toString()).findFirst()
                    ?: return null
            val calibration = if (stored.calibrationString.isEmpty()) null else CameraCalibration.deserializeFromJsonString(stored.calibrationString)
            return CalibrationMetadata(calibration, stored.isInvertedInput)
        } finally {
            realm.close()
        }
    }

    /**
     * Keeps the calibration and inversion that the cloud gives for a media.
     */
    @JvmStatic
    fun parseFromCloudMedia(uuid: UUID, cloudMedia: BWS.CloudMedia): CalibrationMetadata {
        val metadata = CalibrationMetadata(cloudMedia.calibration?.calibration, cloudMedia.settings?.inversion ?: false)
        keep(uuid, metadata)
        return metadata
    }

    private fun keep(uuid: UUID?, metadata: CalibrationMetadata?): CalibrationMetadata? {
        if (uuid != null && metadata != null) {
            realmTx { realm ->
                val stored = objectForUUID(realm, uuid)
                stored.isInvertedInput = metadata.isInvertedInput
                stored.calibrationString = metadata.calibration?.let { CameraCalibration.serializeToJsonString(it) } ?: ""
            }
        }
        return metadata
    }
}
