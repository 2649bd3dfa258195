package com.braneto.android.calibration.parser

import com.braneto.android.calibration.model.BublExifMetadata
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
