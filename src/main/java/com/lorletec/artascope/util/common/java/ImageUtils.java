/*
 * Reads a local file into memory and returns its content as single-line Base64. It returns null
 * when the path is empty or reading fails. The finally block closes the stream whether reading
 * succeeded or not.
 */
package com.lorletec.artascope.util.common.java;

import android.text.TextUtils;
import android.util.Base64;

import com.elvishew.xlog.XLog;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 图像处理工具类
 *
 */
public class ImageUtils {
    public final static String TAG = "ImageUtils";

    /**
     * 本地图片转换为base64
     * @param imgPath 图片路径
     *
     * @return 图片的base64串
     */
    public static String image2Base64(String imgPath) {
        if (TextUtils.isEmpty(imgPath)) {
            return null;
        }
        FileInputStream inputStream = null;
        String base64 = null;
        try {
            inputStream = new FileInputStream(imgPath);
            // available() is taken as the file size and a single read() fills the buffer. If the
            // counts differ, only a warning is logged and the whole buffer is still encoded.
            int available = inputStream.available();
            byte[] bytes = new byte[available];
            int readLength = inputStream.read(bytes);
            if (available != readLength) {
                XLog.tag(TAG).w("image file available size ["+ available +"] and read length ["+ readLength +"] don't match, base64 string may invalid");
            }
            //转换为base64
            base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any exception, such as a missing file, leaves base64 null, and null is what the
            // method then returns.
            XLog.tag(TAG).e("exception occurred when convert to base64", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    XLog.tag(TAG).e("exception occurred when close inputStream", e);
                }
            }
        }
        return base64;
    }

}
