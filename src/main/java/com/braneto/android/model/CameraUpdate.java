/*
 * A Realm-persisted record holding a single serial string, read and written through its getter and
 * setter.
 */
package com.braneto.android.model;

import io.realm.RealmObject;

public class CameraUpdate extends RealmObject {

    private String serial;

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

}
