/*
 * Models one photo or video held by a Provider, with typed fields plus a string-keyed data map
 * that carries extra attributes such as the equirect flag, video length and share URL. Type,
 * extension and mime type are inferred from one another. setFileName derives a mime type from the
 * extension, getFileExtension falls back from the mime type, and getMediaType falls back from the
 * mime prefix. copyFrom pulls state from another Media and gives this one its own copy of the data
 * map.
 */
package com.braneto.android.storage;

import com.braneto.android.util.BublUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Media implements Serializable {
    /**
     * Values of mediaType; TypeUnknown (0) is also the field's default, so a new Media reports
     * unknown until getMediaType can infer a type from the mime type.
     */
    public static final int TypeUnknown = 0;
    public static final int TypePhoto = 1;
    public static final int TypeVideo = 2;
    
    /**
     * getValue returns the fixed int given here (0 or 1), which does not depend on declaration
     * order.
     */
    public enum MediaFormat {
        Equirect(0),
        Multiplex(1);

        private final int value;
        MediaFormat(int value){
            this.value = value;
        }

        public int getValue(){
            return value;
        }
    }
    protected String authorName;
    protected String authorImageURL;
    protected Provider provider;
    protected UUID uuid;
    protected String name;
    protected String fileExtension;
    protected String title;
    protected String desc;
    protected int mediaType;
    protected String mimeType;
    protected long fileSize;
    protected String thumbnailPath;
    protected Date timestamp;
    protected Date modifiedTimestamp;
    /**
     * isEquirect, videoLength and bwsMediaShareURL live here instead of in fields, so they travel
     * with getData and setData.
     */
    protected Map<String, Object> data;
    protected long mediaID;
    protected String status;
    protected String uploadUrlString;
    private String cameraFileUri;

    /**
     * The data map starts empty and is only ever replaced by copies, so it is never null.
     */
    public Media(Provider provider) {
        super();
        this.provider = provider;
        this.data = new HashMap<>();
    }

    /**
     * setFileName runs first, so the source's mime type then overwrites the one derived from the
     * extension. The data copy replaces the map setEquirect wrote into, so the equirect flag ends
     * up as the source map holds it. Provider, author fields, mediaID, status and uploadUrlString
     * keep their current values.
     */
    public void copyFrom(Media media) {
        uuid = media.getUUID();
        setFileName(media.getFileName());
        title = media.getTitle();
        desc = media.getDesc();
        mediaType = media.getMediaType();
        mimeType = media.getMimeType();
        setEquirect(media.isEquirect());
        fileSize = media.getFileSize();
        timestamp = media.getTimestamp();
        modifiedTimestamp = media.getModifiedTimestamp();
        data = new HashMap<>(media.getData());
        thumbnailPath = media.getThumbnailPath();

        // mediaType is the source's getMediaType result, which may have been inferred from its
        // mime type. A Long length of 90 in the source is rewritten here as "90".
        if (mediaType == TypeVideo) {
            setVideoLength(media.getVideoLength());
        }
        cameraFileUri = media.getCameraFileUri();
    }

    /**
     * Infers and caches the type. Mime "video/mp4" stores and returns 2, and "image/jpeg" returns
     * 1. Any other prefix, or a null mime type, returns 0 and is retried on the next call.
     */
    public int getMediaType() {
        if (mediaType == TypeUnknown) {
            String mime = getMimeType();
            if (mime != null) {
                if (mime.startsWith("video/"))
                    mediaType = TypeVideo;
                else if (mime.startsWith("image/"))
                    mediaType = TypePhoto;
            }
        }
        return mediaType;
    }

    /**
     * Falls back only when the stored extension is empty and a mime type is set. "image/jpeg"
     * gives "jpg", and any other mime type gives "mp4". The fallback is not stored.
     */
    public String getFileExtension() {
        String extension = fileExtension;
        if (BublUtil.stringEmpty(fileExtension) && mimeType != null) {
            if (mimeType.equals("image/jpeg")) {
                extension = "jpg";
            } else {
                extension = "mp4";
            }
        }
        return extension;
    }

    /**
     * Joins the name with the possibly inferred extension, the reverse of the split in
     * setFileName.
     */
    public String getFileName() {
        return BublUtil.pathAddExtension(getName(), getFileExtension());
    }

    /**
     * An extension of "jpg" sets image/jpeg, and any other non-empty extension sets video/mp4. An
     * empty extension leaves mimeType unchanged, and a cached mediaType is never updated here.
     */
    public void setFileName(String filePath) {
        setName(BublUtil.pathName(filePath));
        fileExtension = BublUtil.pathExtension(filePath);
        if (!BublUtil.stringEmpty(fileExtension)) {
            if (fileExtension.equals("jpg"))
                mimeType = "image/jpeg";
            else
                mimeType = "video/mp4";
        }
    }

    /**
     * Any non-null value under this key reads as true.
     */
    public boolean isEquirect() {
        return data.get("isEquirect") != null;
    }

    public void setEquirect(Boolean equirect) {
        // The comparison unboxes the argument, so a null Boolean throws NullPointerException.
        // Passing false stores null, which reads as not equirect.
        data.put("isEquirect", (equirect == true) ? "true" : null);
    }

    /**
     * Accepts a Long or a numeric String; setVideoLength writes the String form, so "90" gives 90.
     * A missing key, another type or unparsable text gives 0.
     */
    public int getVideoLength() {
        int videoLength;
        try {
            videoLength = ((Long)data.get("videoLength")).intValue();
        } catch (Exception e) {
            try {
                videoLength = Integer.valueOf((String)data.get("videoLength"));
            } catch (Exception f) {
                videoLength = 0;
            }
        }
        return videoLength;
    }

    public void setVideoLength(int videoLength) {
        // Stored as decimal text, so readers of the raw map see a String.
        data.put("videoLength", new Long(videoLength).toString());
    }

    protected String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    public Provider getProvider() {
        return provider;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    @Override
    public String toString() {
        // The UUID is null until one is set or copied.
        return String.format("<%s: %s: %s>", getClass(), getName(), getUUID());
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(final UUID uuid) {
        this.uuid = uuid;
    }

    public String getShareUrl() {
        // Throws ClassCastException if the stored value is not a String.
        return (String)data.get("bwsMediaShareURL");
    }

    public void setShareUrl(final String value) {
        data.put("bwsMediaShareURL", value);
    }

    public String getAuthorName() {

        return authorName;
    }

    /**
     * Package-private, so only code in this package can set the author.
     */
    void setAuthorName(final String authorName) {
        this.authorName = authorName;
    }

    public String getAuthorImageURL() {

        return authorImageURL;
    }

    void setAuthorImageURL(final String authorImageURL) {

        this.authorImageURL = authorImageURL;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Date getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    public void setModifiedTimestamp(Date modifiedTimestamp) {
        this.modifiedTimestamp = modifiedTimestamp;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        status = value;
    }

    public long getMediaID() { return mediaID; }
    public void setMediaID(long value) { mediaID = value; }


    public String getDesc() { return desc; }
    public void setDesc(String value) { desc = value; }


    /**
     * Returns the live map, so caller changes affect this Media.
     */
    public Map<String, Object> getData() {
        return data;
    }

    /**
     * The unchecked cast means a wrong T fails with ClassCastException where the caller uses the
     * value.
     */
    public <T> T getData(String key) {
        return (T)data.get(key);
    }

    /**
     * Copies the argument, so later changes to it don't reach this Media. A null argument throws
     * NullPointerException.
     */
    public void setData(Map<String, Object> value) {
        data = new HashMap<>(value);
    }

    public String getUploadUrlString() {
        return uploadUrlString;
    }

    public void setUploadUrlString(String uploadUrlString) {
        this.uploadUrlString = uploadUrlString;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCameraFileUri() {
        return cameraFileUri;
    }

    public void setCameraFileUri(String cameraFileUri) {
        this.cameraFileUri = cameraFileUri;
    }
}
