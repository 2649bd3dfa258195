/*
 * Gson-mapped media reply whose only added field comes from the "share_url" key.
 */
package com.braneto.android.bublcloud.model;

import com.google.gson.annotations.SerializedName;

public class MediaResponse extends BWSModel {
    @SerializedName("share_url")
    public String shareUrl;
}
