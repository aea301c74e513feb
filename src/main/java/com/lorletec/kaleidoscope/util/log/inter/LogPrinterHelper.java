/*
 * Pairs printer creation from a Context and a Log configuration with error reporting;
 * FileLogPrinterHelper implements it with files on external storage.
 */
package com.lorletec.kaleidoscope.util.log.inter;

import android.content.Context;

import com.lorletec.kaleidoscope.util.log.bean.Log;
import com.elvishew.xlog.printer.Printer;

public interface LogPrinterHelper {
    /**
     * 创建printer
     *
     * @param context
     * @return null表示配置有问题，问题在 {@link  LogPrinterHelper#getLastException()}
     */
    Printer createPrinter(Context context, Log log);

    Exception getLastException();
}
