/*
 * Plays the path passed in the "video_path" extra in a VideoView with a MediaController. Once the
 * MediaPlayer is prepared, it mutes the player if the "video_mute" setting is true, which is also
 * its default. The activity registers with App in onCreate and unregisters in onDestroy, where it
 * also stops playback.
 */
package com.elravan.gallerylock.videoplay;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.elravan.gallerylock.App;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.tool.gallerylock.R;

/**
 * Plays the vault video named by the "video_path" extra inside the app, so the hidden file is
 * never handed to another player. The sound is off while the "video_mute" setting is on.
 */
public class VideoActivity extends BaseActivity {
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        App.getInstance().addActivity(this);
        initContent();
    }

    @Override
    protected void initContent() {
        videoView = (VideoView) findView(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Mute is applied in onPrepared because the MediaPlayer is only available there;
                // with the default true, sound stays off until the setting is saved as false.
                if ((Boolean) AppUtils.getSetting(VideoActivity.this, "video_mute", true)) {
                    mediaPlayer.setVolume(0f, 0f);
                }
            }
        });
        // The prepared listener is set before the path, so it is already in place when preparation
        // completes.
        videoView.setVideoPath(getIntent().getStringExtra("video_path"));
        // start may be called before preparation; VideoView begins playback once the player is
        // prepared.
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        App.getInstance().removeActivity(this);
        // Stops playback so the player does not keep running after the screen is gone.
        videoView.stopPlayback();
        super.onDestroy();
    }
}
