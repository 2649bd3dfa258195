/*
 * Gson-mapped list of server regions, each with localized names, an API address and a web client
 * address, under fixed "global" and "china" keys.
 */
package com.braneto.android.bublcloud.model;

import com.google.gson.annotations.SerializedName;

public class RegionsResponse {
    public static class Name {
        public String en;
        /**
         * The JSON key contains a hyphen, so it cannot be a Java field name and is mapped
         * explicitly onto zh.
         */
        @SerializedName("zh-Hans")
        public String zh;
    }

    public static class Region {
        public Name name;
        public String api;
        public String webclient;
    }

    public static class Regions {
        public Region global;
        public Region china;
    }

    public Regions regions;
}
