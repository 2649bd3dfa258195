/*
 * A Realm-persisted record of a transfer: a uuid, a status and two provider values, all kept as
 * strings, plus a long creation value, each reached through its getter and setter.
 */
package com.braneto.android.model;

import io.realm.RealmObject;

public class TransferInProgress extends RealmObject {

    private String uuid;

    /**
     * Status is kept as free text, and nothing here checks its value.
     */
    private String statusString;

    private String toProviderString;
    private String fromProviderString;

    /**
     * A primitive long, so a record whose value was never set reads zero rather than null.
     */
    private long dateCreated;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    public String getToProviderString() {
        return toProviderString;
    }

    public void setToProviderString(String toProviderString) {
        this.toProviderString = toProviderString;
    }

    public String getFromProviderString() {
        return fromProviderString;
    }

    public void setFromProviderString(String fromProviderString) {
        this.fromProviderString = fromProviderString;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }
}
