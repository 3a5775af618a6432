/*
 * Small static helpers for files by path. exists answers false for a null path instead of
 * throwing. mkdirs counts a folder that already exists as success. getAppDir builds a folder path
 * under the app's storage that always ends in a separator, so a file name can be appended to it
 * directly.
 */
package unnamed;

import android.content.Context;

import java.io.File;

/**
 * Paths on the device: existence, folders, and the app's own folder.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean mkdirs(String path) {
        // new File(null) throws NullPointerException, so path must not be null here, unlike in
        // exists; the result is false when the path is a plain file or creation fails.
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * The folder sub inside the app's own external files folder (its internal files folder when
     * there is no external storage), ending with a separator.
     */
    public static String getAppDir(Context context, String sub) {
        File base = context.getExternalFilesDir(null);
        if (base == null) base = context.getFilesDir();
        String path = new File(base, sub).getAbsolutePath();
        return path.endsWith(File.separator) ? path : path + File.separator;
    }
}
