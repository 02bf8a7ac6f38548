/*
 * Drives a single shared MediaPlayer through one playback of a URL. The expected call order is
 * reCreateMediaPlayer, setSurfaceView, setOnStatusCallbackListener, then playUrl. If the surface
 * is not valid yet, playUrl sets waitingSurface and surfaceCreated does the prepare later. Once
 * prepared, the player starts and a progress runnable re-posts itself on Worker.M every 500 ms
 * until completion, error or release removes it. Every outcome reaches the listener through
 * callback as a CallBackState plus arguments.
 */
package com.britenia.sunday.device.page;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.britenia.sunday.plugin.base.Worker;

/**
 * One MediaPlayer for the player check: plays a URL (on the surface once it exists) and reports
 * progress and the end state on the UI thread.
 */
public class MediaPlayerHelper implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static MediaPlayerHelper instance;

    /**
     * Null before reCreateMediaPlayer and after release. The progress runnable and surfaceCreated
     * check for null.
     */
    private MediaPlayer player;
    private SurfaceHolder holder;
    private OnStatusCallbackListener listener;
    private Context context;
    private String url;
    /**
     * True only between a playUrl that found no valid surface and the surfaceCreated or release
     * that clears it.
     */
    private boolean waitingSurface;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (player == null) {
                return;
            }
            int duration = player.getDuration();
            if (player.isPlaying() && duration > 0) {
                // Long arithmetic keeps 100 × position from overflowing an int on long media. For
                // example, 30000 ms of 120000 ms reports 25.
                callback(CallBackState.PROGRESS, (int) (100L * player.getCurrentPosition() / duration));
            }
            // Re-posts itself even while paused or before the duration is known, so the loop
            // continues until removeCallbacks stops it.
            Worker.M.postDelayed(this, 500);
        }
    };

    public static synchronized MediaPlayerHelper getInstance() {
        if (instance == null) {
            instance = new MediaPlayerHelper();
        }
        return instance;
    }

    public void reCreateMediaPlayer() {
        // Releases any previous player first, so only one native player is held at a time.
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    public MediaPlayerHelper setSurfaceView(SurfaceView surfaceView) {
        if (holder != null) {
            // Detaches from the previous holder so that its surface events no longer trigger
            // prepare.
            holder.removeCallback(this);
        }
        holder = surfaceView.getHolder();
        holder.addCallback(this);
        return this;
    }

    public MediaPlayerHelper setOnStatusCallbackListener(OnStatusCallbackListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The video waits for the surface to be created before it is prepared; every caller plays a video
     * ({@code isVideo} true) after setSurfaceView.
     */
    public void playUrl(Context context, String url, boolean isVideo) {
        this.context = context;
        this.url = url;
        // Needs setSurfaceView first, because holder is dereferenced here.
        Surface surface = holder.getSurface();
        waitingSurface = surface == null || !surface.isValid();
        if (!waitingSurface) {
            prepare();
        }
    }

    private void prepare() {
        try {
            // Without reCreateMediaPlayer, player is null here and the exception ends up as an
            // EXCEPTION callback.
            player.setDataSource(context, Uri.parse(url));
            player.setDisplay(holder);
            player.prepareAsync();
        } catch (Exception e) {
            // The EXCEPTION state carries the thrown exception as its only argument.
            callback(CallBackState.EXCEPTION, e);
        }
    }

    public void release() {
        // The runnable is removed before the player is released, and player is set to null, so no
        // pending progress tick queries a released player.
        Worker.M.removeCallbacks(progress);
        waitingSurface = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Prepares only when playUrl is waiting, so surfaces recreated later do not restart
        // playback.
        if (waitingSurface && player != null) {
            waitingSurface = false;
            prepare();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        Worker.M.post(progress);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Worker.M.removeCallbacks(progress);
        callback(CallBackState.COMPLETE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Worker.M.removeCallbacks(progress);
        // The extra code picks the state: unsupported or malformed media gives
        // FORMATE_NOT_SURPORT, anything else gives ERROR. Both carry what and extra.
        boolean unsupported = extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED || extra == MediaPlayer.MEDIA_ERROR_MALFORMED;
        callback(unsupported ? CallBackState.FORMATE_NOT_SURPORT : CallBackState.ERROR, what, extra);
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void callback(CallBackState state, Object... args) {
        if (listener != null) {
            listener.onStatusCallbackNext(state, args);
        }
    }

    public enum CallBackState {
        PROGRESS, COMPLETE, ERROR, EXCEPTION, FORMATE_NOT_SURPORT
    }

    public interface OnStatusCallbackListener {
        void onStatusCallbackNext(CallBackState state, Object... args);
    }
}
