package com.braneto.android.bublcloud.model;

/**
 * Base for the server data models. Gson maps the JSON key uuid to this field.
 */
public class BWSModel {
    /**
     * The GUID of the data stored in the server.
     */
    public String uuid;
}
