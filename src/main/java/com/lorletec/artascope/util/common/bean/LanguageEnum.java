/*
 * Maps the app's language choices between stored int codes, language tags and Locales. Both
 * lookups scan the constants and return null when nothing matches.
 */
package com.lorletec.artascope.util.common.bean;

import java.util.Locale;

public enum LanguageEnum {
    System(0, "system"),
    ZhCn(1, "zh-CN"),
    En(2, "en");

    private final int value;
    private final String language;

    LanguageEnum(int value, String language) {
        this.value = value;
        this.language = language;
    }

    public int getValue() {
        return value;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Returns null for a code with no constant, for example 3.
     */
    public static LanguageEnum value2Enum(int value) {
        LanguageEnum result = null;
        for (LanguageEnum e : LanguageEnum.values()) {
            if (e.value == value) {
                result = e;
                break;
            }
        }
        return result;
    }

    public static LanguageEnum language2Enum(String language) {
        LanguageEnum result = null;
        for (LanguageEnum e : LanguageEnum.values()) {
            // Matching ignores case, so "ZH-cn" finds ZhCn. A null language matches nothing,
            // because equalsIgnoreCase returns false for null.
            if (e.language.equalsIgnoreCase(language)) {
                result = e;
                break;
            }
        }
        return result;
    }

    /**
     * Returns null for an unknown code. "system" keeps the device's default Locale, "zh-CN" gives
     * Locale.CHINA, and "en" gives Locale.ENGLISH.
     */
    public static Locale enum2Locale(String code) {
        LanguageEnum languageEnum = language2Enum(code);
        if (languageEnum == null) return null;
        Locale locale = Locale.getDefault();
        if (ZhCn == languageEnum) {
            locale = Locale.CHINA;
        } else if (En == languageEnum) {
            locale = Locale.ENGLISH;
        }
        return locale;
    }
}
