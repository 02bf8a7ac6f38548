/*
 * Fetches the splash-screen configuration from the server and mirrors the images and video it
 * names into a cache directory on device storage. delayLoadSplashCfg schedules a LoadRun on
 * Worker.W, and a newer call cancels the one still waiting. The run calls doLoad, which sends the
 * signed request, parses the answer with parseCfg and hands each URL to trySaveCfgImageFile or
 * trySaveCfgVideoFile. Each cached media file is paired with a hidden marker file holding the URL
 * it was made from, and a file is fetched again only when that URL differs or either file is
 * missing or stale. Images are downscaled to the player area and re-encoded as JPEG synchronously,
 * while the video is queued on DownloadCenter and finishes later.
 */
package com.britenia.sunday.device.splash;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.TextUtils;

import com.britenia.libs.downloader.DownloadCenter;
import com.britenia.libs.downloader.DownloadError;
import com.britenia.libs.downloader.DownloadItem;
import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.Utils;
import com.britenia.sunday.device.info.Infos;
import com.britenia.sunday.plugin.base.AppInfo;
import com.britenia.sunday.plugin.base.Collections;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.FileUtil;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.StorageUtils;
import com.britenia.sunday.plugin.base.Worker;
import com.britenia.sunday.plugin.base.http.HttpUrlSource;
import com.britenia.sunday.plugin.base.security.Signer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 加载开机画面配置
 */
public class SplashCfgLoader {

    public static final String TAG = "SplashCfgLoader";

    /**
     * The task waiting on Worker.W, if any. Each delayLoadSplashCfg call flags it cancelled and
     * replaces it, and LoadRun clears it after doLoad returns.
     */
    private static LoadRun submitRun = null;

    /**
     * What parseCfg gives for an answer it cannot read (no answer, or not the expected JSON).
     */
    private static final SplashConfig UNREADABLE_CFG = new SplashConfig(null);

    /**
     * Schedules doLoad to run after delay via Worker.W.postDelayed and drops any earlier schedule
     * by flagging it cancelled; a load already running is not stopped, since LoadRun checks the
     * flag only before starting.
     */
    public static void delayLoadSplashCfg(long delay) {
        if (submitRun != null) {
            submitRun.cancel();
        }
        submitRun = new LoadRun();
        Worker.W.postDelayed(submitRun, delay);
    }

    /**
     * 下载新配置并把结果缓存
     */
    private static void doLoad() {

        // Every image slot, its URL marker and the video live in this one directory, which is also
        // what a null config wipes.
        String appFriendlyName = "splash_image_dir";
        String baseDirPath = StorageUtils.getStorageDir(
                DevicePlugin.i().getContext());
        File cacheDir = new File(baseDirPath, appFriendlyName);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // 拉取配置
        String url = buildSplashCfgUrl();
        String cfgJson = loadSplashCfg(url, Infos.getUserId());
        // Three outcomes follow: the UNREADABLE_CFG sentinel, null for a config that is not in
        // effect, or a SplashConfig whose lists may each be null.
        SplashConfig splashConfig = parseCfg(cfgJson);

        // A failed request or an unreadable answer keeps the cached files.
        if (splashConfig == UNREADABLE_CFG) {
            Log.w(TAG, "config not read, keep cache dir");
            return;
        }
        // A null config covers a state other than 0 and a missing "data". Either one wipes the
        // whole cache directory.
        if (splashConfig == null) {
            FileUtil.cleanDir(cacheDir);
            Log.w(TAG, "no config, clean cache dir");
            return;
        }

        // index ends as the number of image URLs handled, which decides where the clearing loop
        // below starts and how its first slot is named.
        int index = 0;
        String cfgFileName;
        File imageCacheFile;

        // 横向
        List<String> imageUrls = splashConfig.getImagePathes();
        if (!Collections.isEmpty(imageUrls)) {
            // Slot 0 uses the bare names splash_image and .splash_conf, and setting imageCacheFile
            // to null after each pass makes every later slot i use the _i suffix. With two URLs
            // the files are splash_image and splash_image_1; splash_image_0 is never made.
            imageCacheFile = new File(cacheDir, "splash_image");
            cfgFileName = ".splash_conf";
            for (int i = 0; i < imageUrls.size(); i++, index++) {
                if (imageCacheFile == null) {
                    imageCacheFile = new File(cacheDir, "splash_image_" + i);
                    cfgFileName = ".splash_conf_" + i;
                }
                String imageUrl = imageUrls.get(i);
                Log.i(TAG, String.format("imageUrl[%s]: %s", i, imageUrl));
                trySaveCfgImageFile(imageUrl, imageCacheFile, cfgFileName);
                imageCacheFile = null;
            }
        }
        imageCacheFile = new File(cacheDir, "splash_image");
        cfgFileName = ".splash_conf";
        // The bare name is reused only when no image was saved (index 0); otherwise the first slot
        // to clear is index, with its suffix.
        if (index != 0) {
            imageCacheFile = null;
        }
        // Clears unused slots up to five by passing a null URL, which deletes each slot's image
        // and marker. With no URLs this removes splash_image and splash_image_1 to _4; with two it
        // removes _2 to _4; with five or more it does nothing.
        for (int i = index; i < 5; i++) {
            if (imageCacheFile == null) {
                imageCacheFile = new File(cacheDir, "splash_image_" + i);
                cfgFileName = ".splash_conf_" + i;
            }
            trySaveCfgImageFile(null, imageCacheFile, cfgFileName);
            imageCacheFile = null;
        }

        // 竖向
        index = 0;
        // Vertical images repeat the same slot scheme under the splash_image_vertical and
        // .splash_vertical_conf names. parseCfg sets this list only when it has entries, so the
        // null check matches the emptiness check used for the horizontal list.
        List<String> verticalImageUrls = splashConfig.getVerticalImagePathes();
        if (verticalImageUrls != null) {
            imageCacheFile = new File(cacheDir, "splash_image_vertical");
            cfgFileName = ".splash_vertical_conf";
            for (int i = 0; i < verticalImageUrls.size(); i++, index++) {
                if (imageCacheFile == null) {
                    imageCacheFile = new File(cacheDir, "splash_image_vertical_" + i);
                    cfgFileName = ".splash_vertical_conf_" + i;
                }
                String imageUrl = verticalImageUrls.get(i);
                Log.i(TAG, String.format("verticalImageUrl[%s]: %s", i, imageUrl));
                trySaveCfgImageFile(imageUrl, imageCacheFile, cfgFileName);
                imageCacheFile = null;
            }
        }
        imageCacheFile = new File(cacheDir, "splash_image_vertical");
        cfgFileName = ".splash_vertical_conf";
        if (index != 0) {
            imageCacheFile = null;
        }
        // Clears vertical slots from index to 4 in the same way.
        for (int i = index; i < 5; i++) {
            if (imageCacheFile == null) {
                imageCacheFile = new File(cacheDir, "splash_image_vertical_" + i);
                cfgFileName = ".splash_vertical_conf_" + i;
            }
            trySaveCfgImageFile(null, imageCacheFile, cfgFileName);
            imageCacheFile = null;
        }

        File videoCacheFile = new File(cacheDir, "splash_video.ts");
        String videoUrl = null;
        List<String> videoUrls = splashConfig.getVideoPathes();
        // Only the first video URL is used. With no video, videoUrl stays null and
        // trySaveCfgVideoFile deletes the cached video and its marker, so an image config also
        // clears an older video.
        if (videoUrls != null && videoUrls.size() >= 1) {
            videoUrl = videoUrls.get(0);
            Log.i(TAG, "videoUrl: " + videoUrl);
        }
        trySaveCfgVideoFile(videoUrl, videoCacheFile, ".splash_video_conf");

        // The video download may still be running when this logs, since it completes on
        // DownloadCenter.
        Log.i(TAG, "do load splash config finished");
    }

    private static SplashConfig parseCfg(String cfgJson) {
        Log.i(TAG, "parseCfg: " + cfgJson);
        SplashConfig config = null;
        try {
            // A null or non-JSON answer throws here and ends in the catch, giving UNREADABLE_CFG.
            JSONObject object = new JSONObject(cfgJson);
            // data is read as a string and parsed a second time, so it may arrive as a JSON object
            // or as a string holding JSON. An empty or missing data leaves config null.
            String data = object.optString("data");
            if (!TextUtils.isEmpty(data)) {
                JSONObject dataObject = new JSONObject(data);
                // A missing state defaults to -1, so it also counts as not in effect.
                int state = dataObject.optInt("state", -1);
                if (state != 0) {
                    return null; // 配置未生效
                }
                // If "resource" is absent this returns null and the next line throws before config
                // is assigned. The catch below then gives UNREADABLE_CFG.
                JSONObject resource = dataObject.optJSONObject("resource");
                String type = resource.optString("type"); // 资源类型
                // Only the image and video types fill a list; any other type returns a config with
                // all lists null, and doLoad then deletes every cached slot and the video.
                config = new SplashConfig(type);

                if ("image".equals(type)) {
                    // 横向
                    List<String> imagePathes = new ArrayList<>();
                    // path goes first, then each non-empty entry of pathes, so path lands in slot
                    // 0.
                    String path = resource.optString("path");
                    if (!TextUtils.isEmpty(path)) {
                        imagePathes.add(flatUrl(path));
                    }
                    JSONArray pathes = resource.optJSONArray("pathes");
                    if (pathes != null && pathes.length() > 0) {
                        for (int i = 0; i < pathes.length(); i++) {
                            String itemPath = pathes.optString(i);
                            if (!TextUtils.isEmpty(itemPath)) {
                                imagePathes.add(flatUrl(itemPath));
                            }
                        }
                    }
                    if (!Collections.isEmpty(imagePathes)) {
                        config.setImagePathes(imagePathes);
                    }

                    // 竖向
                    List<String> verticalImagePathes = new ArrayList<>();
                    String verticalPath = resource.optString("verticalPath");
                    if (!TextUtils.isEmpty(verticalPath)) {
                        verticalImagePathes.add(flatUrl(verticalPath));
                    }
                    JSONArray verticalPathes = resource.optJSONArray("verticalPathes");
                    if (verticalPathes != null && verticalPathes.length() >= 1) {
                        for (int i = 0; i < verticalPathes.length(); i++) {
                            String itemPath = verticalPathes.optString(i);
                            if (!TextUtils.isEmpty(itemPath)) {
                                verticalImagePathes.add(flatUrl(itemPath));
                            }
                        }
                    }

                    if (!Collections.isEmpty(verticalImagePathes)) {
                        config.setVerticalImagePathes(verticalImagePathes);
                    }
                } else if ("video".equals(type)) {
                    // optString gives an empty string for a missing path, not null, so a video
                    // config without a path yields one empty URL, which trySaveCfgVideoFile
                    // handles like no video.
                    String path = resource.optString("path");
                    if (path != null) {
                        ArrayList<String> videoPathes = new ArrayList<>();
                        videoPathes.add(flatUrl(path));
                        config.setVideoPathes(videoPathes);
                    }
                }
            }
        } catch (Exception e) {
            return UNREADABLE_CFG;
        }
        return config;
    }

    /**
     * Turns a server-relative path into an absolute URL by prefixing the origin of the app index
     * URL. Anything not starting with a slash, including a full URL, is returned unchanged, and
     * with no origin the path stays relative.
     */
    private static String flatUrl(String url) {
        if (url != null && url.startsWith("/")) {
            String host = getWorkingOrigin();
            return host + url;
        }
        return url;
    }

    private static String buildSplashCfgUrl() {

        String host = getWorkingOrigin();
        String entId = Infos.getEnterpriseId();
        String token = Infos.getToken();

        return String.format("%s/manager/storage/enterprise/key/%s/-/%s?token=%s",
                host, entId, "appSplashConfig", token);
    }

    private static String getWorkingOrigin() {
        String appIndexUrl = AppInfo.getAppIndexUrl();
        if (TextUtils.isEmpty(appIndexUrl)) {
            return "";
        }
        try {
            URI uri = new URI(appIndexUrl);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();
            return String.format("%s://%s%s", scheme, host,
                    port == -1 ? "" : ":" + port);
        } catch (URISyntaxException e) {
            // ignore
            return "";
        }
    }

    /**
     * 开机画面配置可能随时发生变化，这里通过比较拉取到的最新数据和已缓存的数据的不同之处，来判断是否要重新下载文件
     */
    private static void trySaveCfgImageFile(String imageUrl, File cacheFile, String cfgFileName) {


        // The marker file sits beside the media file and holds the URL the media was made from.
        File cacheDir = cacheFile.getParentFile();
        File cfgCacheFile = new File(cacheDir, cfgFileName);

        if (TextUtils.isEmpty(imageUrl)) {
            Log.w(TAG, cfgFileName + " url is empty, remove pre-cache file.");
            FileUtil.delete(cacheFile);
            FileUtil.delete(cfgCacheFile);
            return;
        }

        String preCfgLine = FileUtil.readFileAsString(cfgCacheFile);

        // lastModified returns 0 for a missing file, so a missing marker or image counts as old.
        // Besides that, either file dated before the fixed cutoff or written more than 30 days ago
        // forces a fresh download even if the URL is unchanged.
        boolean cacheFileOld = cfgCacheFile.lastModified() < 1650988800000L
                || cacheFile.lastModified() < 1650988800000L
                || System.currentTimeMillis() - cfgCacheFile.lastModified() > TimeUnit.DAYS.toMillis(30)
                || System.currentTimeMillis() - cacheFile.lastModified() > TimeUnit.DAYS.toMillis(30);

        if (cacheFileOld) {
            preCfgLine = null;
        }

        // Skips the download only when the URL matches the marker, the marker is recent and the
        // image exists with some content.
        if (imageUrl.equals(preCfgLine) && cacheFile.exists() && cacheFile.length() > 0) {
            Log.i(TAG, cfgFileName + " config not changed.");
            return;
        }

        // From here the old pair is gone, so a failed download below leaves the slot empty rather
        // than keeping the previous image.
        FileUtil.delete(cfgCacheFile);
        FileUtil.delete(cacheFile); // 删除已缓存的文件

        // 清除临时文件
        cacheDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Deletes each name that begins with the cache file's name and a dot, a temp file
                // an earlier save left behind; the dot keeps splash_image from matching
                // splash_image_1 files.
                if (name.startsWith(cacheFile.getName() + ".")) {
                    FileUtil.delete(new File(dir, name));
                }
                // Returning false keeps the list result empty; the filter runs only for its
                // deletions.
                return false;
            }
        });

        // The target size is the player container area; decodeSplashImageWithScale fits the image
        // inside it.
        Rect screenSize = DeviceInfo.getPlayerContainerRect(DevicePlugin.i().getContext());
        int REQ_WIDTH = screenSize.width(), REQ_HEIGHT = screenSize.height();

        HttpUrlSource httpUrlSource = new HttpUrlSource(imageUrl);

        InputStream inputStream = null;
        FileOutputStream tmpFos = null;
        Bitmap bitmap = null;

        try {
            // 下载
            httpUrlSource.open();
            inputStream = httpUrlSource.getInputStream();

            // 计算采样率
            bitmap = decodeSplashImageWithScale(inputStream, REQ_WIDTH, REQ_HEIGHT);

            // A null bitmap (undecodable data) falls through to the final failure log, with the
            // old image and marker already deleted above.
            if (bitmap != null) {
                // 写到临时文件
                File tmpFile = new File(cacheFile.getAbsolutePath() + "." + SystemClock.elapsedRealtime());
                tmpFos = new FileOutputStream(tmpFile);
                // Re-encodes as JPEG at quality 90 whatever the source format was.
                boolean isSuc = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, tmpFos);
                if (isSuc) {
                    tmpFos.flush();
                    // 复制成正式文件
                    FileUtil.copy(tmpFile, cacheFile);
                    // 删除临时文件
                    FileUtil.delete(tmpFile);
                    // The marker is written last, after the image copy, so an interrupted save
                    // leaves no marker and the next run downloads again.
                    FileUtil.delete(cfgCacheFile);
                    // 保存配置
                    FileUtil.saveString2File(imageUrl, cfgCacheFile);
                    Log.i(TAG, "save file success: " + cfgFileName);
                    return;
                } else {
                    FileUtil.delete(cfgCacheFile);
                    FileUtil.delete(cacheFile); // 删除已缓存的文件
                    FileUtil.delete(tmpFile); // 删除临时文件
                    return;
                }
            }
        } catch (IOException e) {
            // Network or file errors leave the slot empty, as a failed decode does.
            Log.w(TAG, "download image error ", e);
            FileUtil.delete(cfgCacheFile);
            FileUtil.delete(cacheFile); // 删除已缓存的文件
        } finally {
            Utils.close(tmpFos);
            Utils.close(inputStream);
            Utils.close(httpUrlSource);
            // The bitmap is recycled on every path, including success, since the image now lives
            // on disk.
            if (bitmap != null) {
                bitmap.recycle();
            }
        }


        Log.i(TAG, "save file failed: " + cfgFileName);
    }

    private static Bitmap decodeSplashImageWithScale(InputStream inputStream,
                                                     int reqWidth, int reqHeight) throws IOException {

        // 把图片保存到文件，再计算采样率
        File inputImageFile = File.createTempFile("zlzp_" + SystemClock.uptimeMillis(), null);
        // The stream is copied to a temp file because it must be decoded twice, once for bounds
        // and once for pixels, and a network stream cannot be rewound.
        FileUtil.saveInputStream2File(inputStream, inputImageFile);

        BitmapFactory.Options op = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel and has no alpha, half the memory of ARGB_8888.
        op.inPreferredConfig = Bitmap.Config.RGB_565;
        op.inJustDecodeBounds = true;
        // Bounds pass: only outWidth and outHeight are filled. If the file cannot be decoded they
        // are -1, so no scaling is set up and the full decode below returns null.
        BitmapFactory.decodeFile(inputImageFile.getAbsolutePath(), op);

        boolean needScale = false;
        int sourceWidth = op.outWidth, sourceHeight = op.outHeight,
                outputWidth = reqWidth, outputHeight = reqHeight,
                inSampleSize = 1;

        // Scales when either side reaches the target, keeping the side whose ratio dominates.
        // Example: target 1920x1080 (ratio 1.78), source 4000x2000 (ratio 2.0) keeps width, so
        // outputHeight = round(1920*2000/4000) = 960; inSampleSize doubles while 4000/inSampleSize
        // > 1920, stopping at 4, so decoding gives 1000x500 and createScaledBitmap brings it to
        // 1920x960.
        if (sourceWidth >= reqWidth || sourceHeight >= reqHeight) { //压缩图片
            needScale = true;
            float reqRatio = (float) reqWidth / reqHeight;
            float sourceRatio = (float) sourceWidth / sourceHeight;
            if (sourceRatio >= reqRatio) { //保留宽
                outputHeight = Math.round((float) (outputWidth * sourceHeight) / sourceWidth);
                while (sourceWidth / inSampleSize > outputWidth) { //计算采样率
                    inSampleSize *= 2;
                }
            } else { // 保留高
                // For a taller source the target height is kept and the width derived, with
                // inSampleSize doubling until the sampled height is at most that height.
                outputWidth = Math.round((float) (outputHeight * sourceWidth) / sourceHeight);
                while (sourceHeight / inSampleSize > outputHeight) { //计算采样率
                    inSampleSize *= 2;
                }
            }
        }

        // inSampleSize is 1 or a power of two from the loops above.
        op.inSampleSize = inSampleSize;
        op.inJustDecodeBounds = false;
        Bitmap src = BitmapFactory.decodeFile(inputImageFile.getAbsolutePath(), op);
        FileUtil.delete(inputImageFile);
        if (src == null) {
            return null; // 解码失败
        }
        // An image smaller than the target on both sides keeps its own size and is not enlarged.
        if (!needScale) {
            return src;
        }
        Bitmap dst = Bitmap.createScaledBitmap(src, outputWidth, outputHeight, true);
        // createScaledBitmap may return the same object when the size already matches, so src is
        // recycled only when a new bitmap was made.
        if (dst != src) {
            src.recycle();
        }
        return dst;
    }

    /**
     * Follows the same marker and staleness rules as trySaveCfgImageFile, but the video is stored
     * as downloaded, with no re-encoding, and the download runs on DownloadCenter after this
     * method returns.
     */
    private static void trySaveCfgVideoFile(String videoUrl, File cacheFile, String cfgFileName) {
        File cacheDir = cacheFile.getParentFile();
        File cfgCacheFile = new File(cacheDir, cfgFileName);

        if (TextUtils.isEmpty(videoUrl)) {
            Log.w(TAG, cfgFileName + " url is empty, remove pre-cache file.");
            FileUtil.delete(cacheFile);
            FileUtil.delete(cfgCacheFile);
            return;
        }

        String preCfgLine = FileUtil.readFileAsString(cfgCacheFile);

        boolean cacheFileOld = cfgCacheFile.lastModified() < 1650988800000L
                || cacheFile.lastModified() < 1650988800000L
                || System.currentTimeMillis() - cfgCacheFile.lastModified() > TimeUnit.DAYS.toMillis(30)
                || System.currentTimeMillis() - cacheFile.lastModified() > TimeUnit.DAYS.toMillis(30);

        if (cacheFileOld) {
            preCfgLine = null;
        }

        if (videoUrl.equals(preCfgLine) && cacheFile.exists() && cacheFile.length() > 0) {
            Log.i(TAG, cfgFileName + " config not changed.");
            return;
        }

        FileUtil.delete(cfgCacheFile);
        FileUtil.delete(cacheFile); // 删除已缓存的文件

        // 清除临时文件
        cacheDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.startsWith(cacheFile.getName() + ".")) {
                    FileUtil.delete(new File(dir, name));
                }
                return false;
            }
        });

        // 下载
        DownloadItem item = DownloadItem.builder()
                .url(videoUrl)
                .dest(cacheFile.getAbsolutePath())
                .listener(new DownloadItem.DownloadListener() {
                    @Override
                    public void onStart(DownloadItem item) { // 暂不须
                    }

                    @Override
                    public void onError(DownloadItem item, DownloadError error) {
                        // A failed download leaves neither file, so the next load starts from
                        // scratch.
                        FileUtil.delete(cfgCacheFile);
                        FileUtil.delete(cacheFile); // 删除已缓存的文件

                        Log.i(TAG, "save file failed: " + cfgFileName);
                    }

                    @Override
                    public void onProgress(DownloadItem item, float percentage) { // 暂不须
                    }

                    // The marker is written only here, after the file is complete, so a download
                    // cut short leaves no marker.
                    @Override
                    public void onFinished(DownloadItem item) {
                        // 保存配置
                        FileUtil.saveString2File(videoUrl, cfgCacheFile);
                        Log.i(TAG, "save file success: " + cfgFileName);
                    }
                })
                .tag(videoUrl)
                .build();

        // Queued, not awaited; the listener above completes the job.
        DownloadCenter.i().addItem(item);
    }

    /**
     * Fetches the config body as a string, or null on an IO error. The request carries userId and
     * a requestSign that Signer derives from the stored public key and that user id.
     */
    private static String loadSplashCfg(String url, String userId) {

        HttpUrlSource httpUrlSource = new HttpUrlSource(url);

        httpUrlSource.setHeader("requestSign", Signer.getSign(Infos.getPublicKey(), userId));
        httpUrlSource.setHeader("userId", userId);

        String resultStr = null;
        ByteArrayOutputStream baos = null;
        try {
            httpUrlSource.open();
            // Reads in 64 KB chunks until read returns -1, holding the whole body in memory;
            // baos.toString() then decodes it with the platform default charset.
            byte[] tmpBuffer = new byte[64 * 1024];
            int len;
            baos = new ByteArrayOutputStream();
            while ((len = httpUrlSource.read(tmpBuffer)) != -1) {
                baos.write(tmpBuffer, 0, len);
            }
            // Any read failure returns null instead. parseCfg then yields UNREADABLE_CFG and doLoad
            // keeps the cache.
            resultStr = baos.toString();
        } catch (IOException e) {
            Log.w(TAG, "loadSplashCfg exception ", e);
            return null;
        } finally {
            Utils.close(baos);
            Utils.close(httpUrlSource);
        }

        return resultStr;
    }

    /**
     * Runnable posted by delayLoadSplashCfg. The cancelled flag is checked once, before doLoad, so
     * cancel only stops a run that has not started.
     */
    static class LoadRun implements Runnable {

        private boolean cancelled = false;

        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            doLoad();
            // Clears the static reference once the load is done, so the next delayLoadSplashCfg
            // has nothing to cancel.
            submitRun = null;
        }
    }

    /**
     * Parsed config whose lists stay null unless parseCfg found at least one URL for them; doLoad
     * reads only the lists, not type.
     */
    private static class SplashConfig {
        private String type = null;
        private List<String> imagePathes = null;
        private List<String> verticalImagePathes = null;
        private List<String> videoPathes = null;

        public SplashConfig(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public List<String> getImagePathes() {
            return imagePathes;
        }

        public void setImagePathes(List<String> imagePathes) {
            this.imagePathes = imagePathes;
        }

        public List<String> getVerticalImagePathes() {
            return verticalImagePathes;
        }

        public void setVerticalImagePathes(List<String> verticalImagePathes) {
            this.verticalImagePathes = verticalImagePathes;
        }

        public List<String> getVideoPathes() {
            return videoPathes;
        }

        public void setVideoPathes(List<String> videoPathes) {
            this.videoPathes = videoPathes;
        }
    }
}
