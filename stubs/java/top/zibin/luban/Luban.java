/*
 * Stand-in for Luban (top.zibin:Luban, not served by Maven Central): compresses one image with
 * android.graphics on a worker thread, halving its size until its longer side is at most MAX_SIDE pixels,
 * into the target folder under the name that the rename listener gives; PNG for a ".png" name (with its
 * alpha kept only under setFocusAlpha(true)), JPEG otherwise. The listener is called on the main thread.
 */
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Luban {
    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 60;

    private final Context context;
    private String path;
    private String targetDir;
    private boolean focusAlpha;
    private OnRenameListener renameListener;
    private OnCompressListener compressListener;

    private Luban(Context context) {
        this.context = context;
    }

    public static Luban with(Context context) {
        return new Luban(context);
    }

    public Luban load(String path) {
        this.path = path;
        return this;
    }

    public Luban setTargetDir(String targetDir) {
        this.targetDir = targetDir;
        return this;
    }

    public Luban setFocusAlpha(boolean focusAlpha) {
        this.focusAlpha = focusAlpha;
        return this;
    }

    public Luban setRenameListener(OnRenameListener renameListener) {
        this.renameListener = renameListener;
        return this;
    }

    public Luban setCompressListener(OnCompressListener compressListener) {
        this.compressListener = compressListener;
        return this;
    }

    public void launch() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(compressListener::onStart);
        new Thread(() -> {
            try {
                File file = compress();
                handler.post(() -> compressListener.onSuccess(file));
            } catch (Exception e) {
                handler.post(() -> compressListener.onError(e));
            }
        }).start();
    }

    /**
     * Every image is decoded and rewritten here, whatever its file size; Luban itself, by default,
     * leaves images under 100 KB uncompressed and passes the source file to onSuccess.
     */
    private File compress() throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("not an image: " + path);
        }
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        String name = renameListener != null ? renameListener.rename(path) : new File(path).getName();
        File dir = new File(targetDir != null ? targetDir : context.getCacheDir().getPath());
        File target = new File(dir, name);
        boolean png = name.toLowerCase().endsWith(".png");
        bitmap.setHasAlpha(png && focusAlpha && bitmap.hasAlpha());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        try (OutputStream out = new FileOutputStream(target)) {
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        }
        return target;
    }
}
