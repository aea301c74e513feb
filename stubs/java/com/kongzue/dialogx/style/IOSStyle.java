/*
 * Stand-in for DialogX's iOS style (module DialogXIOSStyle, not served): style() hands on to the
 * Material style that DialogX itself serves.
 */
package com.kongzue.dialogx.style;

import com.kongzue.dialogx.interfaces.DialogXStyle;

public final class IOSStyle {
    private IOSStyle() {
    }

    public static DialogXStyle style() {
        return MaterialStyle.style();
    }
}
