/*
 * Request body built from a local Media item, giving the server a type, a fixed format, a title
 * and a description.
 */
package com.braneto.android.bublcloud.model;

import com.braneto.android.storage.Media;

public class MediaRequest extends BWSModel{
    public String type;
    public String format;
    public String title;
    public String description;

    public MediaRequest(Media media) {
        // Media type 2 is a video.
        type = media.getMediaType() == Media.TypeVideo ? "VIDEO" : "PHOTO";
        format = "multiplex";
        title = media.getTitle();
        description = media.getDesc();
    }
}
