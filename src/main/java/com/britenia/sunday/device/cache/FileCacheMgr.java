/*
 * Stores string values under string keys as encrypted files in the app's private files directory,
 * in the subfolder "file_cache". Each key is hashed with md5 to form the file name. A sidecar
 * "<name>.md5" file holds the md5 of the plain text. That sidecar is used to skip rewriting
 * unchanged content, and a read returns content only when a fresh checksum of the decrypted text
 * matches it. On API 23 and above the encryption uses the androidx EncryptedFile, and below that
 * an AES/CBC cipher stream. putCache and getCache catch every error and report it as false or
 * null.
 */
package com.britenia.sunday.device.cache;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.text.TextUtils;

import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.MasterKeys;

import com.britenia.sunday.plugin.base.EncryptUtils;
import com.britenia.sunday.plugin.base.FileUtil;
import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.StopWatch;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * file 读写封装类
 */
public enum  FileCacheMgr {
    /**
     * Single enum constant, so callers use FileCacheMgr.I as the one shared instance.
     */
    I;

    private static final String TAG = "FileCacheMgr";
    /**
     * Compile-time switch that gates all logging in this class.
     */
    private static final boolean DEBUG = true;

    private static final String FILE_CACHE_DIR = "file_cache";

    /**
     * Creates the directory on first use and returns it; the result of mkdirs is not checked here.
     */
    private static synchronized File getCachePath(Context context) {
        File dir = context.getFilesDir();
        File cacheDir = new File(dir, FILE_CACHE_DIR);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    /**
     * Hashing turns any key text into a file name of fixed form, so keys with slashes or other
     * special characters still map to one flat file.
     */
    private static String getCacheKey(String key) {
        return EncryptUtils.md5(key);
    }

    /**
     * Chosen on every call by SDK level, so a file is read back with the same scheme it was
     * written with as long as the SDK level is unchanged.
     */
    private IEncryptedFile getEncryptedFile(Context context, File cacheFile) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new EncryptedFileV23(context, cacheFile);
        } else {
            return new EncryptedFileCompat(cacheFile);
        }
    }

    /**
     * 写入内容
     *
     * @param context
     * @param cacheFile
     * @param content
     * @throws IOException
     */
    private void writeFile(Context context, File cacheFile, String content) throws IOException {
        // Checksum sidecar sits next to the data file, e.g. ".../file_cache/<hash>" pairs with
        // ".../file_cache/<hash>.md5".
        File sumFile = new File(cacheFile.getAbsolutePath() + ".md5");
        // Null or empty content means removal, so a later readFile finds no file and returns null.
        if (TextUtils.isEmpty(content)) {
            if (DEBUG) {
                Log.i(TAG, "remove cache file: " + cacheFile.getAbsolutePath());
            }
            // 如果内容为空，则删除缓存文件。
            FileUtil.delete(cacheFile);
            FileUtil.delete(sumFile);
            return;
        }

        // The checksum is taken over the plain text, not the encrypted bytes, so it can be
        // compared without decrypting the old file.
        String newFileSum = EncryptUtils.md5(content);
        String oldFileSum = FileUtil.readFileAsString(sumFile);
        // Skips the write only when the data file exists and the stored checksum is non-empty and
        // equal to the new one.
        if (cacheFile.exists() && !TextUtils.isEmpty(oldFileSum) && oldFileSum.equals(newFileSum)) {
            return;
        }

        // Both files are removed before writing; the androidx EncryptedFile refuses to open an
        // output on a file that already exists.
        FileUtil.delete(cacheFile);
        FileUtil.delete(sumFile);

        IEncryptedFile encryptedFile = getEncryptedFile(context, cacheFile);
        OutputStream fos = null;
        ByteArrayInputStream bis = null;
        try {
            bis = new ByteArrayInputStream(content.getBytes());
            fos = encryptedFile.openFileOutput();
            IOUtil.copy(bis, fos);
            // The sidecar is written only after the copy returned without error.
            FileUtil.saveString2File(newFileSum, sumFile);
        } catch (Exception e) {
            // 如果写文件出错了，删除所有相关文件。
            FileUtil.delete(sumFile);
            FileUtil.delete(cacheFile);
            throw new IOException(e);
        } finally {
            // Closing the cipher output stream is what writes the final encrypted block.
            IOUtil.close(bis, fos);
        }
    }

    /**
     * 读取文件内容
     *
     * @param context
     * @param cacheFile
     * @return
     * @throws IOException
     */
    private String readFile(Context context, File cacheFile) throws IOException {
        // A missing data file or a missing sidecar is treated as a cache miss and returns null
        // rather than throwing.
        if (!cacheFile.exists()) {
            if (DEBUG) {
                Log.w(TAG, "cache file not exists.");
            }
            return null;
        }
        File sumFile = new File(cacheFile.getAbsolutePath() + ".md5");
        if (!sumFile.exists()) {
            if (DEBUG) {
                Log.w(TAG, "cache sum file not exists.");
            }
            return null;
        }
        IEncryptedFile encryptedFile = getEncryptedFile(context, cacheFile);
        InputStream fis = null;
        try {
            fis = encryptedFile.openFileInput();
            String fileContent = IOUtil.toString(fis);
            // Recomputes the md5 of the decrypted text so it can be compared with the sidecar.
            String fileSum = EncryptUtils.md5(fileContent);
            String readFileSum = FileUtil.readFileAsString(sumFile);

            // 校验文件的合法性。
            if (!TextUtils.equals(fileSum, readFileSum)) {
                if (DEBUG) {
                    Log.w(TAG, "cache file was modified.");
                }
                return null;
            }

            return fileContent;
        } catch (Throwable e) {
            throw new IOException(e);
        } finally {
            IOUtil.close(fis);
        }
    }


    /**
     * Returns true when writeFile finishes, including the removal case of a null or empty value;
     * it returns false for an empty key or any thrown error.
     */
    public boolean putCache(Context context, String key, String value) {
        if (TextUtils.isEmpty(key)) {
            if (DEBUG) {
                Log.i(TAG, "key is empty.");
            }
            return false;
        }
        String cacheKey = getCacheKey(key);

        File targetPath = getCachePath(context);
        File targetFile = new File(targetPath, cacheKey);

        // The timer is stopped and logged in finally, so timing is reported for failed writes as
        // well.
        StopWatch watch = new StopWatch(String.format("WriteFile[%s]", key));
        try {
            watch.start();
            writeFile(context, targetFile, value);
            return true;
        } catch (Throwable e) {
            if (DEBUG) {
                Log.w(TAG, "put cache error", e);
            }
        } finally {
            watch.stop();
            if (DEBUG) {
                Log.i(TAG, watch.toString());
            }
        }
        return false;
    }

    /**
     * Returns null for an empty key, a missing file or sidecar, a checksum mismatch, or any error;
     * otherwise it returns the stored text.
     */
    public String getCache(Context context, String key) {
        if (TextUtils.isEmpty(key)) {
            if (DEBUG) {
                Log.i(TAG, "key is empty.");
            }
            return null;
        }
        String cacheKey = getCacheKey(key);

        File targetPath = getCachePath(context);
        File targetFile = new File(targetPath, cacheKey);

        StopWatch watch = new StopWatch(String.format("ReadFile[%s]", key));
        try {
            watch.start();
            return readFile(context, targetFile);
        } catch (Throwable e) {
            if (DEBUG) {
                Log.e(TAG, "get cache error", e);
            }
            return null;
        } finally {
            watch.stop();
            if (DEBUG) {
                Log.i(TAG, watch.toString());
            }
        }
    }


    /**
     * Common base for the two encryption schemes; each open call returns a new stream that the
     * caller must close.
     */
    private static abstract class IEncryptedFile {
        protected final File file;

        public IEncryptedFile(File file) {
            this.file = file;
        }

        abstract OutputStream openFileOutput() throws IOException;

        abstract InputStream openFileInput() throws IOException;
    }

    /**
     * Gets or creates an AES256-GCM master key in the Android Keystore under an alias. It then
     * wraps the file in a streaming AES-GCM scheme with HKDF and 4 KB segments.
     */
    private static class EncryptedFileV23 extends IEncryptedFile {
        EncryptedFile encryptedFile;

        public EncryptedFileV23(Context context, File file) throws IOException {
            super(file);
            KeyGenParameterSpec keyGenParameterSpec = MasterKeys.AES256_GCM_SPEC;
            String mainKeyAlias = null;
            try {
                mainKeyAlias = MasterKeys.getOrCreate(keyGenParameterSpec);
                encryptedFile = new EncryptedFile
                        .Builder(file, context, mainKeyAlias, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB)
                        .build();
            } catch (Throwable e) {
                // Keystore or builder failures are wrapped so the constructor only throws
                // IOException.
                throw new IOException(e);
            }
        }

        @Override
        OutputStream openFileOutput() throws IOException {
            // Security exceptions from opening the stream are rethrown as IOException to match the
            // base signature.
            try {
                return encryptedFile.openFileOutput();
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        @Override
        InputStream openFileInput() throws IOException {
            try {
                return encryptedFile.openFileInput();
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Fallback scheme for SDK levels below 23, using AES/CBC/PKCS5Padding streams. Both the key
     * bytes and the IV are derived from the file name, so writing and reading the same file use
     * matching parameters.
     */
    private static class EncryptedFileCompat extends IEncryptedFile {
        public static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
        public static final String ALGORITHM = "AES";

        public EncryptedFileCompat(File file) {
            super(file);
        }

        /**
         * Pads the name with NUL characters up to 16 or cuts it to 16, e.g. "abc" becomes "abc"
         * plus 13 NULs. For ASCII names this gives the 16 bytes an AES IV needs.
         */
        private static byte[] getIv(String filename) {
            StringBuffer iv = new StringBuffer(16);
            iv.append(filename);
            while (iv.length() < 16) {
                iv.append("\0");
            }
            if (iv.length() > 16) {
                iv.setLength(16);
            }
            return iv.toString().getBytes();
        }

        @Override
        OutputStream openFileOutput() throws IOException {
            String filename = file.getName();
            try {
                FileOutputStream fos = new FileOutputStream(file);
                //1.创建Cipher对象
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                //2.初始化Cipher对象
                SecretKeySpec key = new SecretKeySpec(filename.getBytes(), ALGORITHM);
                // The key is the file name's bytes, so AES accepts it only when that length is 16,
                // 24 or 32 bytes. Otherwise init throws, and the error is wrapped below as
                // IOException.
                byte[] iv = getIv(filename);
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                // Writes pass through the cipher; closing the stream writes the final padded
                // block.
                return new CipherOutputStream(fos, cipher);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override
        InputStream openFileInput() throws IOException {
            String filename = file.getName();
            try {
                FileInputStream fis = new FileInputStream(file);
                //1.创建Cipher对象
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                //2.初始化Cipher对象
                SecretKeySpec key = new SecretKeySpec(filename.getBytes(), ALGORITHM);
                // Same name gives the same key and IV as openFileOutput, which is what lets the
                // data decrypt.
                byte[] iv = getIv(filename);
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
                // Padding is stripped when the stream reaches the end of the file.
                return new CipherInputStream(fis, cipher);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }
}
