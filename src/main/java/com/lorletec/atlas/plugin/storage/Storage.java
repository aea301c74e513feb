/*
 * Persists string key/value pairs for web code in a Realm database, with optional AES encryption.
 * setItem and getItem parse the arguments, pick the plain path (SimpleKeyValue) or the encrypted
 * path (SecurityKeyValue), and report through PluginUtils.result. The two kinds live in separate
 * Realm classes, so a key written with encrypt true is only found when read with encrypt true, and
 * vice versa. Realm.init in pluginInitialize has to run before any Realm.getDefaultInstance call
 * made here.
 */
package com.lorletec.atlas.plugin.storage;

import android.text.TextUtils;

import com.blankj.utilcode.util.DeviceUtils;
import com.lorletec.artascope.util.common.encrypt.AESUtils;
import com.lorletec.atlas.plugin.AtlasPlugin;
import com.lorletec.atlas.plugin.storage.bean.SecurityKeyValue;
import com.lorletec.atlas.plugin.storage.bean.SimpleKeyValue;
import com.lorletec.atlas.util.PluginUtils;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;

public class Storage extends AtlasPlugin
{
    @Override
    protected void pluginInitialize()
    {
        super.pluginInitialize();
        Realm.init(cordova.getContext());
    }

    /**
     * Arguments are [key, value, options], and the key must be non-empty. Encryption is used only
     * when options has encrypt true. The secret falls back to the device's Android ID when options
     * is present but secret is empty, e.g. {"encrypt": true} encrypts with the Android ID.
     */
    public String setItem(JSONArray params)
    {
        String key = params.optString(0, "");
        String value = params.optString(1, "");
        JSONObject options = params.optJSONObject(2);
        int code = PluginUtils.CODE_SUCCESS;
        String msg = "success";
        boolean encrypt = false;
        String secret = "";

        try
        {
            if (PluginUtils.isEmpty(key))
            {
                throw new IllegalArgumentException("key can not be empty");
            }

            if (options != null)
            {
                encrypt = options.optBoolean("encrypt", false);
                secret = options.optString("secret", "");
                if (TextUtils.isEmpty(secret))
                {
                    secret = DeviceUtils.getAndroidID();
                }
            }

            if (encrypt)
            {
                saveSecurityKeyValue(key, value, secret);
            }
            else
            {
                saveSimpleKeyValue(key, value);
            }
        }
        catch (IllegalArgumentException e)
        {
            code = PluginUtils.CODE_ILLEGAL_ARGUMENT;
            msg = e.getMessage();
        }
        catch (Exception e)
        {
            // Realm and encryption failures from the save helpers surface here as CODE_FAILED with
            // their message.
            code = PluginUtils.CODE_FAILED;
            msg = e.getMessage();
        }

        return PluginUtils.result(code, msg);
    }

    /**
     * Upserts the encrypted value under key. Encryption happens before the transaction opens, so
     * an empty encryption result aborts without touching the database.
     */
    private void saveSecurityKeyValue(String key, String value, String secret)
    {
        Realm realm = Realm.getDefaultInstance();
        try
        {
            SecurityKeyValue securityKeyValue = realm.where(SecurityKeyValue.class).equalTo("key", key).findFirst();
            String encryptedValue = AESUtils.encryptByCBC(value, secret);
            if (TextUtils.isEmpty(encryptedValue))
            {
                throw new RuntimeException("encrypt error");
            }
            realm.beginTransaction();
            if (securityKeyValue == null)
            {
                // New rows are created with key as the primary key; an existing managed row is
                // updated in place inside the same transaction.
                securityKeyValue = realm.createObject(SecurityKeyValue.class, key);
                securityKeyValue.setValue(encryptedValue);
                realm.copyToRealmOrUpdate(securityKeyValue);
            }
            else
            {
                securityKeyValue.setValue(encryptedValue);
            }
            realm.commitTransaction();
        }
        finally
        {
            // Reached with an open transaction only when something threw before commit; cancelling
            // rolls the write back before the instance is closed.
            if (realm.isInTransaction())
            {
                realm.cancelTransaction();
            }
            realm.close();
        }
    }

    /**
     * Plain-text counterpart of saveSecurityKeyValue with the same lookup, create-or-update and
     * rollback-on-failure sequence.
     */
    private void saveSimpleKeyValue(String key, String value)
    {
        Realm realm = Realm.getDefaultInstance();
        try
        {
            SimpleKeyValue keyValue = realm.where(SimpleKeyValue.class).equalTo("key", key).findFirst();
            realm.beginTransaction();

            if (keyValue == null)
            {
                keyValue = realm.createObject(SimpleKeyValue.class, key);
                keyValue.setValue(value);
                realm.copyToRealmOrUpdate(keyValue);
            }
            else
            {
                keyValue.setValue(value);
            }
            realm.commitTransaction();
        }
        finally
        {
            if (realm.isInTransaction())
            {
                realm.cancelTransaction();
            }
            realm.close();
        }
    }

    /**
     * Arguments are [key, options] with the same encrypt/secret rules as setItem, so reading an
     * encrypted value needs the same secret, or the same device's Android ID, used when writing.
     * On success the data is the stored value; otherwise it is the error message.
     */
    public String getItem(JSONArray params)
    {
        String key = params.optString(0, "");
        JSONObject options = params.optJSONObject(1);
        int code = PluginUtils.CODE_SUCCESS;
        String msg = "success";
        String value = "";
        boolean encrypt = false;
        String secret = "";

        try
        {
            if (PluginUtils.isEmpty(key))
            {
                throw new IllegalArgumentException("key can not be empty");
            }

            if (options != null)
            {
                encrypt = options.optBoolean("encrypt", false);
                secret = options.optString("secret", "");
                if (TextUtils.isEmpty(secret))
                {
                    secret = DeviceUtils.getAndroidID();
                }
            }

            if (encrypt)
            {
                value = loadSecurityKeyValue(key, secret);
            }
            else
            {
                value = loadSimpleKeyValue(key);
            }
        }
        catch (IllegalArgumentException e)
        {
            code = PluginUtils.CODE_ILLEGAL_ARGUMENT;
            msg = e.getMessage();
        }
        catch (Exception e)
        {
            code = PluginUtils.CODE_FAILED;
            msg = e.getMessage();
        }

        return PluginUtils.result(code, code == PluginUtils.CODE_SUCCESS ? value : msg);
    }

    /**
     * A missing key and an empty decryption result both raise a RuntimeException, which getItem
     * reports as CODE_FAILED.
     */
    private String loadSecurityKeyValue(String key, String secret)
    {
        Realm realm = Realm.getDefaultInstance();
        try
        {
            SecurityKeyValue securityKeyValue = realm.where(SecurityKeyValue.class).equalTo("key", key).findFirst();
            if (securityKeyValue == null)
            {
                throw new RuntimeException("specified key is not exist, key = " + key);
            }
            String decryptValue = AESUtils.decryptByCBC(securityKeyValue.getValue(), secret);
            if (TextUtils.isEmpty(decryptValue))
            {
                throw new RuntimeException("decrypt error");
            }
            return decryptValue;
        }
        finally
        {
            // The decrypted String is computed before the instance closes, so it stays usable
            // after the managed row becomes invalid.
            realm.close();
        }
    }

    private String loadSimpleKeyValue(String key)
    {
        Realm realm = Realm.getDefaultInstance();
        try
        {
            SimpleKeyValue keyValue = realm.where(SimpleKeyValue.class).equalTo("key", key).findFirst();
            if (keyValue == null)
            {
                throw new RuntimeException("specified key is not exist, key = " + key);
            }
            // The value string is read while the instance is still open; finally then closes it.
            return keyValue.getValue();
        }
        finally
        {
            realm.close();
        }
    }
}
