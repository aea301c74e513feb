package com.lorletec.atlas.licence;

import com.google.gson.JsonObject;

/**
 * The licence server's reply, read by Gson: a code ("200" on success), a message and the data.
 */
public class LicenceResult {
    private String code;
    private String msg;
    private JsonObject data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public JsonObject getData() {
        return data;
    }
}
