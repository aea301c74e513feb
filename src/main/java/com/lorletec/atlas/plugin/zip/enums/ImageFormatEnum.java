/*
 * Maps the lowercase names "jpg" and "png" to Android Bitmap compression formats; find matches
 * names exactly and case-sensitively, so "JPG", "jpeg" or null return null, which Zip reports as
 * an invalid format.
 */
package com.lorletec.atlas.plugin.zip.enums;

import android.graphics.Bitmap;

public enum ImageFormatEnum {
    /**
     * 图片格式
     */
    JPG("jpg", Bitmap.CompressFormat.JPEG),
    PNG("png", Bitmap.CompressFormat.PNG),
    ;

    ImageFormatEnum(String name, Bitmap.CompressFormat format) {
        this.name = name;
        this.format = format;
    }

    private final String name;
    private final Bitmap.CompressFormat format;

    public String getName() {
        return name;
    }

    public Bitmap.CompressFormat getFormat() {
        return format;
    }

    public static ImageFormatEnum find(String imageFormatName) {
        for (ImageFormatEnum value : ImageFormatEnum.values()) {
            if (value.name.equals(imageFormatName)) {
                return value;
            }
        }
        return null;
    }
}
