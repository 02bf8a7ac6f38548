/*
 * Resolves app directories with fallbacks. getDiskCacheDir prefers the external cache when storage
 * is mounted, then the internal cache, and finally a private "cache_backup" directory if the
 * chosen path fails a write probe. getExternalDir follows the same chain, starting from the public
 * Documents directory and falling back to the files directory. Both getCacheDir and getExternalDir
 * return a child File for the namespace without creating it.
 */
package com.britenia.sunday.device;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class CacheCompat {
    private static final String TAG = "CacheCompat";

    /**
     * Example: namespace "img" yields <cache path>/img, and callers must create that directory
     * themselves.
     */
    public static File getCacheDir(final Context context, final String nameSpace) {
        final String diskCacheDir = CacheCompat.getDiskCacheDir(context);
        return new File(diskCacheDir, nameSpace);
    }

    /**
     * Only the "britenia" parent is created here, so the returned namespace child may not exist
     * yet.
     */
    public static File getExternalDir(final Context context, final String nameSpace) {
        final File publicDir = CacheCompat.getExternalStorage(context);
        final File briteniaDir = new File(publicDir, "britenia");
        if (!briteniaDir.exists()) {
            briteniaDir.mkdirs();
        }

        return new File(briteniaDir, nameSpace);
    }

    public static String getDiskCacheDir(final Context context) {
        String cacheDir;
        boolean externalStorageAvailable;
        // The state is read inside try so that any exception is treated as unmounted storage
        // instead of propagating.
        try {
            externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        } catch (final Exception e) {
            externalStorageAvailable = false;
            Log.e(TAG, "read external storage state exception ", e);
        }
        if (externalStorageAvailable) {
            cacheDir = getExternalCacheDir(context);
            // A null here means the context gave no external cache or it could not be created, so
            // the internal cache is tried before the probe.
            if (cacheDir == null) {
                Log.w(TAG, "external cache dir invalid. try internal cache dir");
                cacheDir = getInternalCacheDir(context);
            }
        }
        else {
            Log.w(TAG, "no external storage mounted.");
            cacheDir = getInternalCacheDir(context);
        }

        // Runs on whichever path was picked, including null from a failed internal cache, so the
        // backup directory covers every earlier failure.
        if (!checkCacheAvailable(cacheDir)) {
            Log.w(TAG, "external and internal cache dir invalid, use backup dir.");
            cacheDir = getBackUpPath(context);
        }

        return cacheDir;
    }

    private static String getExternalCacheDir(final Context context) {
        final File external = context.getExternalCacheDir();
        if (external == null) {
            return null;
        }

        // mkdirs returns false both on failure and when the directory already exists, so exists()
        // separates the two cases.
        if (!external.mkdirs()) {
            if (!external.exists()) {
                return null;
            }
        }

        return external.getPath();
    }

    private static String getInternalCacheDir(final Context context) {
        final File internal = context.getCacheDir();
        // Same mkdirs/exists check as for the external cache, so an existing directory still
        // counts as usable.
        if (!internal.mkdirs()) {
            if (!internal.exists()) {
                return null;
            }
        }

        return internal.getPath();
    }

    /**
     * @return internal or external cache path is
     * available ?
     */
    private static boolean checkCacheAvailable(final String path) {
        // Null or empty paths come from the failed lookups above.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // Probes writability by creating a "test" subdirectory, and a leftover one from an earlier
        // call counts as success without being created again.
        final File test = new File(path, "test");
        if (test.exists()) {
            return true;
        }

        return test.mkdirs() && test.exists();
    }

    /**
     * when external cache, internal cache and android files dir is invalid
     *  we can try using back up cache path
     */
    private static String getBackUpPath(final Context context) {
        // getDir places the directory under the app's private data area with MODE_PRIVATE.
        final File backup = context.getDir("cache_backup", Context.MODE_PRIVATE);
        if (!backup.exists()) {
            backup.mkdirs();
        }
        return backup.getAbsolutePath();
    }

    private static File getExternalStorage(final Context context) {
        File publicDir;
        boolean externalStorageAvailable;
        try {
            externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        } catch (final Exception e) {
            externalStorageAvailable = false;
            Log.e(TAG, "read external storage state exception ", e);
        }

        if (externalStorageAvailable) {
            publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            // A null public directory falls back to the files directory, mirroring
            // getDiskCacheDir.
            if (publicDir == null) {
                Log.w(TAG, "external storage dir invalid. try internal storage dir");
                publicDir = context.getFilesDir();
            }
        }
        else {
            Log.w(TAG, "no external storage mounted.");
            publicDir = context.getFilesDir();
        }

        // The probe leaves a "test" subdirectory inside the returned directory.
        if (!checkCacheAvailable(publicDir.getAbsolutePath())) {
            Log.w(TAG, "external and internal file dir invalid, use backup dir.");
            publicDir = new File(getBackUpPath(context));
        }

        return publicDir;
    }
}
