/*
 * Parses a color string into a packed ARGB int. It accepts 0x followed by RRGGBB or AARRGGBB, or a
 * # string handed to the platform parser. Any other format raises IllegalArgumentException.
 */
package com.lorletec.artascope.util.common.android;

import android.graphics.Color;

public class ColorUtils {
    public static int string2Int(String color) {
        if (color.startsWith("0x") || color.startsWith("0X")) {
            String code = color.substring(2);
            try {
                // Six hex digits give an opaque color. For example, 0xFF8000 gives red 255, green
                // 128 and blue 0.
                if (code.length() == 6) {
                    int red = Integer.parseInt(code.substring(0, 2), 16);
                    int green = Integer.parseInt(code.substring(2, 4), 16);
                    int blue = Integer.parseInt(code.substring(4, 6), 16);
                    return Color.rgb(red, green, blue);
                } else if (code.length() == 8) {
                    int alpha = Integer.parseInt(code.substring(0, 2), 16);
                    int red = Integer.parseInt(code.substring(2, 4), 16);
                    int green = Integer.parseInt(code.substring(4, 6), 16);
                    int blue = Integer.parseInt(code.substring(6, 8), 16);
                    return Color.argb(alpha, red, green, blue);
                } else {
                    throw new IllegalArgumentException("invalid color format, color string is " + color);
                }
            } catch (NumberFormatException e) {
                // Non-hex digits such as 0xGG0000 are reported as the same format error.
                throw new IllegalArgumentException("invalid color format, color string is " + color);
            }
        } else if (color.startsWith("#")) {
            // Color.parseColor also accepts #RRGGBB and #AARRGGBB, and throws
            // IllegalArgumentException for anything else.
            return Color.parseColor(color);
        } else {
            throw new IllegalArgumentException("invalid color format, color string is " + color);
        }
    }
}
