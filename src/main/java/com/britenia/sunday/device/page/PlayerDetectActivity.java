/*
 * Runs a playback check over a fixed list of sample videos, one after another. Pressing start
 * swaps the tip layout for a surface and progress overlay, then plays the video at currentIndex
 * through the shared MediaPlayerHelper instance, whose progress callbacks drive the circle view
 * and the name label. When playback completes or fails, PlayerDetectDialog is shown. Its
 * playStatus answer records the result on that VideoItem and starts the next video until the list
 * runs out. The helper's player is released when the activity is destroyed.
 */
package com.britenia.sunday.device.page;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.britenia.sunday.device.DevicePlugin;
import com.britenia.sunday.device.R;
import com.britenia.sunday.device.page.views.CircleProgressView;

import java.util.ArrayList;
import java.util.List;

public class PlayerDetectActivity extends BasePluginActivity implements PlayerDetectDialog.OnPlayerDetectedListener {
    private Button startDetectBtn,cancelBtn;
    private LinearLayout detectTipLayout;//点击 开启检测视频是否可以播放 布局提示
    private RelativeLayout rootLayout,playerTipLayout;//播放视频时 播放持续进度 提示布局
    private SurfaceView mSurface;//播放视频的surfaceview
    private CircleProgressView circleProgressView;//持续进度提示view
    private TextView videoNameText;//视频名称 提示
    /**
     * Videos to check, in play order; filled once in initData and indexed by currentIndex.
     */
    private List<VideoItem> videoList=new ArrayList<>();
    /**
     * Stays -1 until start is pressed; then it is the index of the playing video, and it equals
     * videoList.size() once the last result is recorded.
     */
    private int currentIndex=-1;
    private PlayerDetectDialog playerDetectDialog;//检测视屏状态提示窗口
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_detect);
        // initView only wires views and listeners; no video is indexed before the start click, so
        // filling the list afterwards in initData is still in time.
        initView();
        initData();
    }

    private void initData() {
        videoList.add(new VideoItem("http://media.example/file/dfs/1.0/data/sample/153402/20220730/vod/87bc96e80a094cb99e4ac8209de8c25f.mp4-auto.m3u8?qeid=YOUR_QEID&token=YOUR_TOKEN&quid=YOUR_QUID&qut=terminal","样例视频1"));
        videoList.add(new VideoItem("http://media.example/file/dfs/1.0/data/sample/153402/20220727/vod/1a6fe8eb0aaf48849df3c14eab89c093.mp4-auto.m3u8?qeid=YOUR_QEID&token=YOUR_TOKEN&quid=YOUR_QUID&qut=terminal","样例视频2"));
        videoList.add(new VideoItem("http://media.example/file/dfs/1.0/data/sample/153402/20220729/vod/80e520cf5b504f1ab28fcf169a9bec19.mp4-auto.m3u8?qeid=YOUR_QEID&token=YOUR_TOKEN&quid=YOUR_QUID&qut=terminal","样例视频3"));
        videoList.add(new VideoItem("http://media.example/file/dfs/1.0/data/sample/153402/20220727/vod/90fb8c2c2f0f42129bda004f16004026.mp4-auto.m3u8?qeid=YOUR_QEID&token=YOUR_TOKEN&quid=YOUR_QUID&qut=terminal","样例视频4"));

    }

    /**
     * One entry of the check: the stream address, the label shown while it plays, and the
     * isCanPlay verdict written from playStatus.
     */
    public class VideoItem{
        private boolean isCanPlay;
        private String url;

        public String getName() {
            return name;
        }

        private String name;

        public VideoItem(String url,String name){
            this.url=url;
            this.name=name;
        }
        public boolean isCanPlay() {
            return isCanPlay;
        }

        public void setCanPlay(boolean canPlay) {
            isCanPlay = canPlay;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

    }
    /**
     * Converts dp to pixels with the display density, adding 0.5 so the int cast rounds to
     * nearest: 10dp at density 1.5 gives 15.5, cast to 15; at 2.75 it gives 28.0, cast to 28.
     */
    private int dp2px(float dpValue) {
        final float scale = that.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private void initView() {
        startDetectBtn=findViewById(R.id.btn_startDetect);
        cancelBtn=findViewById(R.id.btn_cancel);
        detectTipLayout=findViewById(R.id.ll_detect_tip);
        rootLayout=findViewById(R.id.player_detect_root);
        mSurface=findViewById(R.id.surface);
        playerTipLayout=findViewById(R.id.player_tip);
        videoNameText=findViewById(R.id.tv_video_name);
        playerDetectDialog=new PlayerDetectDialog(getSelf());
        playerDetectDialog.setOnPlayerDetectedListener(this);

        // The progress view is built here but only attached to playerTipLayout on the start click;
        // its params place it below the name label with fixed dp margins.
        circleProgressView=new CircleProgressView(getSelf());
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW,videoNameText.getId());
        layoutParams.topMargin=dp2px(10);
        layoutParams.leftMargin=dp2px(110);
        layoutParams.bottomMargin=dp2px(10);
        circleProgressView.setLayoutParams(layoutParams);
        // The background is looked up in the Resources returned by DevicePlugin.i(), not the
        // activity's own, and is applied only when a drawable comes back.
        Resources r= DevicePlugin.i().getResources();
        Drawable drawable=getBkgDrawable(r,R.drawable.bg_user_protocal_dialog);
        if(drawable!=null)playerTipLayout.setBackground(drawable);
        startDetectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each start begins from the first video; setPlayer reads currentIndex, so it must
                // be set before that call.
                currentIndex=0;
                detectTipLayout.setVisibility(View.GONE);
                mSurface.setVisibility(View.VISIBLE);
                playerTipLayout.addView(circleProgressView);
                playerTipLayout.setVisibility(View.VISIBLE);
                setPlayer();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerDetectActivity.this.finish();
            }
        });
    }
    /**
     * On API 21 and later this uses the overload that takes a theme, passing none; older levels
     * use the single-argument form.
     */
    private Drawable getBkgDrawable(Resources r, int id) {
        Drawable drawable = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = r.getDrawable(id, null);
        } else {
            drawable = r.getDrawable(id);
        }
        return drawable;
    }

    /**
     * Plays the entry at currentIndex on mSurface, so the caller must have put currentIndex in
     * range. The helper's player is recreated first, then the surface, the listener and the URL
     * are set in one chain.
     */
    private void setPlayer() {
        MediaPlayerHelper.getInstance().reCreateMediaPlayer();
        MediaPlayerHelper.getInstance()
                .setSurfaceView(mSurface)
                .setOnStatusCallbackListener(new MediaPlayerHelper.OnStatusCallbackListener() {
                    @Override
                    public void onStatusCallbackNext(MediaPlayerHelper.CallBackState callBackState, Object... objects) {
                        // PROGRESS carries the progress value as its first argument, and the label
                        // is refreshed with the current video's name on every tick.
                        if (callBackState == MediaPlayerHelper.CallBackState.PROGRESS) {
                            if(objects.length>0) {
                                circleProgressView.setCurrent((Integer)objects[0]);
                                videoNameText.setText(videoList.get(currentIndex).getName());
                            }
                        } else if (callBackState == MediaPlayerHelper.CallBackState.COMPLETE) {
                            // Completion and every failure state lead to the same dialog; the
                            // isShowing check keeps a second callback from opening it again for
                            // the same video.
                            if(!playerDetectDialog.isShowing())playerDetectDialog.show();
                        } else if (callBackState == MediaPlayerHelper.CallBackState.ERROR) {
                            if(!playerDetectDialog.isShowing())playerDetectDialog.show();
                        } else if (callBackState == MediaPlayerHelper.CallBackState.EXCEPTION) {
                            if(!playerDetectDialog.isShowing())playerDetectDialog.show();
                        } else if (callBackState == MediaPlayerHelper.CallBackState.FORMATE_NOT_SURPORT) {
                            if(!playerDetectDialog.isShowing())playerDetectDialog.show();
                        }
                    }
                })
                .playUrl(that, videoList.get(currentIndex).getUrl(), true);
    }

    /**
     * Called by the dialog with the verdict for the current video. It stores the verdict,
     * advances, and starts the next video while one remains; after the verdict for index 3,
     * currentIndex becomes 4, equal to the size, and nothing more plays.
     */
    @Override
    public void playStatus(boolean isSuccess) {
        videoList.get(currentIndex).setCanPlay(isSuccess);
        currentIndex++;
        if(currentIndex<videoList.size()){
            setPlayer();
        }
    }

    @Override
    public void onDestroy() {
        // The shared helper's player is released before super.onDestroy, so playback ends with the
        // activity.
        MediaPlayerHelper.getInstance().release();
        mSurface=null;
        super.onDestroy();
    }
}
