/*
 * Defines the log output types as separate bit flags so several can be combined in one int by
 * adding or OR-ing their codes. The static helpers test a combined value: the has methods check
 * one bit each, isValid checks for any known bit, and isSingle checks for exactly one known type.
 */
package com.lorletec.kaleidoscope.util.log.bean;

public enum LogTypeEnum {
    /**
     * A code of 0 sets no bit, so adding NONE to a combination changes nothing, and isValid(0) is
     * false.
     */
    NONE(0b0, "none", "none"),
    CONSOLE(0b1, "console", "控制台"),
    FILE(0b10, "file", "文件"),
    REST(0b100, "rest", "restful接口"),
    WIDGET(0b1000, "widget", "控件"),
    MQTT(0b10000, "mqtt", "MQTT"),
    TCP(0b100000, "tcp", "TCP");

    private final int code;
    private final String field;
    private final String name;

    LogTypeEnum(int code, String field, String name) {
        this.code = code;
        this.field = field;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getField() {
        return field;
    }

    public String getName() {
        return name;
    }

    public static boolean hasConsole(int type) {
        return (type & CONSOLE.getCode()) != 0;
    }

    public static boolean hasFile(int type) {
        return (type & FILE.getCode()) != 0;
    }

    public static boolean hasRest(int type) {
        return (type & REST.getCode()) != 0;
    }

    public static boolean hasWidget(int type) {
        return (type & WIDGET.getCode()) != 0;
    }

    public static boolean hasMqtt(int type) {
        return (type & MQTT.getCode()) != 0;
    }

    public static boolean hasTcp(int type) {
        return (type & TCP.getCode()) != 0;
    }

    /**
     * Any known bit is enough, and unknown bits are ignored. For example, 64 + 1 = 65 is valid
     * because the console bit is set, while 64 alone is not valid.
     */
    public static boolean isValid(int type) {
        return hasConsole(type)
                | hasFile(type)
                | hasRest(type)
                | hasWidget(type)
                | hasMqtt(type)
                | hasTcp(type);
    }

    /**
     * Only an exact match with one code passes. Neither 0 nor a combination such as 3 (console
     * plus file) is single.
     */
    public static boolean isSingle(int type) {
        if(type == CONSOLE.getCode()){
            return true;
        }
        if(type == FILE.getCode()){
            return true;
        }
        if(type == REST.getCode()){
            return true;
        }
        if(type == WIDGET.getCode()){
            return true;
        }
        if(type == MQTT.getCode()){
            return true;
        }
        return type == TCP.getCode();
    }
}
