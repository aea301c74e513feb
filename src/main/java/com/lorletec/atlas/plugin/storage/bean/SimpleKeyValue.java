/*
 * Realm model with the same shape as SecurityKeyValue: a primary string key, so one row per key, a
 * required non-null string value, and FIELD_KEY for building queries on the key.
 */
package com.lorletec.atlas.plugin.storage.bean;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class SimpleKeyValue extends RealmObject {
    public static final String FIELD_KEY = "key";

    @PrimaryKey
    private String key;
    @Required
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
