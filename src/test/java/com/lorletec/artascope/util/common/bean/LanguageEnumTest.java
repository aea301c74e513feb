/*
 * Checks LanguageEnum's lookups between stored numeric values, language codes and Locales.
 */
package com.lorletec.artascope.util.common.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Locale;

public class LanguageEnumTest {

    @Test
    public void valuesAndCodesMapToLanguagesAndLocales() {
        // App.setLanguage stores value2Enum(value).getLanguage(); getLanguage reads it back
        assertEquals(LanguageEnum.ZhCn, LanguageEnum.language2Enum(LanguageEnum.value2Enum(1).getLanguage()));
        // The code lookup ignores case.
        assertEquals(LanguageEnum.ZhCn, LanguageEnum.language2Enum("ZH-cn"));
        // An unknown value and a null code both give null instead of throwing.
        assertNull(LanguageEnum.value2Enum(9));
        assertNull(LanguageEnum.language2Enum(null));
        // AtlasApplicationProxy turns the stored code into the locale it applies
        assertEquals(Locale.CHINA, LanguageEnum.enum2Locale("zh-CN"));
        assertEquals(Locale.ENGLISH, LanguageEnum.enum2Locale("en"));
        // "system" follows the JVM's default locale. A code with no entry, such as "fr", gives
        // null.
        assertEquals(Locale.getDefault(), LanguageEnum.enum2Locale("system"));
        assertNull(LanguageEnum.enum2Locale("fr"));
    }
}
