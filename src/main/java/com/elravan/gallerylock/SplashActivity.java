/*
 * Splash screen that slides the icon and title up over one second and the subtitle over 1.5
 * seconds, then opens MainActivity and finishes. When the subtitle animation ends, it hides the
 * skip area and schedules the jump through a handler one second later. Tapping the skip area stops
 * the progress view, cancels the intro animation and jumps at once. The back key is ignored, and
 * onDestroy removes the pending jump, detaches and cancels the animations and stops the progress
 * view so nothing fires after the screen is gone.
 */
package com.elravan.gallerylock;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.client.Analytics;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.view.LoadingProgress;
import com.elravan.tool.gallerylock.R;

public class SplashActivity extends BaseActivity {


    private LinearLayout adContainer;
    private ImageView iconView;
    private TextView titleView , subTitleView;
    private FrameLayout cancelLayout;
    private LoadingProgress loadingProgress;

    //default loading 时间设置
    private long splashDelay = 2000;

    private AnimatorSet introAnimation = null;
    private AnimatorSet subTitleAnimation = null;
    /**
     * Created by scheduleJump; null means no jump has been scheduled yet, which onDestroy checks.
     */
    private Handler handler = null;

    private Runnable jumpRunnable = new Runnable() {
        @Override
        public void run() {
            goToMain();
        }
    };


    /**
     * Empty, because the views are found directly in onCreate instead.
     */
    @Override
    protected void initContent() {

    }


    //Loading page 手机不能回退
    @Override
    public void onBackPressed() {}

    private void startAnimations() {
        // Both views start 1000 px below their layout position and move up to it.
        ObjectAnimator iconAnim = ObjectAnimator.ofFloat(iconView, View.TRANSLATION_Y ,1000f, 0);
        ObjectAnimator titleAnim = ObjectAnimator.ofFloat(titleView, View.TRANSLATION_Y, 1000f, 0);

        introAnimation = new AnimatorSet();
        introAnimation.play(iconAnim).with(titleAnim);
        introAnimation.setDuration(1000);
        introAnimation.start();

        ObjectAnimator subTitleAnim = ObjectAnimator.ofFloat(subTitleView ,View.TRANSLATION_Y ,1000f, 0);

        subTitleAnimation = new AnimatorSet();
        subTitleAnimation.play(subTitleAnim);
        // Runs 500 ms longer than the intro, so its end, which schedules the jump, comes after the
        // icon and title have settled.
        subTitleAnimation.setDuration(1500);
        subTitleAnimation.start();

        // Added after start(); this still works because onAnimationEnd is only called later.
        subTitleAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After Skip (or once the splash is finishing) MainActivity is already started.
                if (isFinishing()) {
                    return;
                }
                splashDelay = 1000;
                cancelLayout.setVisibility(View.GONE);
                scheduleJump();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }


    private void scheduleJump(){
        // A new handler is made on each call, and onDestroy removes callbacks only from the latest
        // one.
        handler = new Handler();
        handler.postDelayed(jumpRunnable ,splashDelay);
    }

    private void goToMain(){
        startActivity(new Intent(SplashActivity.this ,MainActivity.class));
        // finish() takes the splash off the back stack, so pressing back in MainActivity does not
        // return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("-----1","'Splash_onCreat");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        App.getInstance().addActivity(SplashActivity.this);

        adContainer = (LinearLayout) findViewById(R.id.adContainer);
        iconView = (ImageView)findViewById(R.id.icon);
        titleView = (TextView)findViewById(R.id.title);
        subTitleView = (TextView)findViewById(R.id.subTitle);


        cancelLayout = (FrameLayout)findViewById(R.id.layoutCancel);
        loadingProgress =(LoadingProgress) findViewById(R.id.loadingProgress);

        Analytics.logEvent("Loading页面","页面展示","",1);

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadingProgress != null) {
                    loadingProgress.stop();
                }
                if (introAnimation != null){
                    // Only the intro is cancelled here; the subtitle's end handler sees
                    // isFinishing() and returns.
                    introAnimation.cancel();
                }
                goToMain();
            }
        });

        startAnimations();
    }

    @Override
    protected void onDestroy() {
        Log.e("-----1","'Splash_onDestroy");
        try {
            if (handler != null) {
                handler.removeCallbacks(jumpRunnable);
                handler = null;
            }
            if (introAnimation != null) {
                introAnimation.cancel();
            }
            if (subTitleAnimation != null) {
                // Without its listener, its end no longer schedules the jump after the screen is
                // gone (e.g. destroyed by a turn of the phone, which is not finishing).
                subTitleAnimation.removeAllListeners();
                subTitleAnimation.cancel();
            }
            if (loadingProgress != null) {
                loadingProgress.stop();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Unregisters from App, matching the addActivity call in onCreate.
        App.getInstance().removeActivity(SplashActivity.this);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onResume(this);
    }

}
