/*
 * Sets Cat's shared state: whether lines still go to android.util.Log, and which printers also
 * receive them.
 */
package com.elvishew.xlog.libcat;

import com.elvishew.xlog.libcat.internal.Cat;
import com.elvishew.xlog.printer.Printer;

public class LibCat {

    public static void config(boolean keepOldLog, Printer... printers) {
        Cat.keepOriginLog = keepOldLog;
        Cat.output = printers;
    }

}
