/*
 * Shows the upgrade screen and logs one page-view event. The event's label depends on whether the
 * launching intent carried the "TAG" extra. Back only closes this screen, and upgrade hands
 * control to Analytics.showPayment. Like the other screens, it registers with App while it is
 * alive.
 */
package com.elravan.gallerylock;

import android.os.Bundle;
import android.view.View;

import com.android.client.Analytics;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.tool.gallerylock.R;

/**
 * The upgrade screen. The purchase is handed to the payment SDK; the "TAG" extra tells that a
 * trial tip opened the screen.
 */
public class AdvancedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced);
        // Paired with removeActivity in onDestroy, so App's list never keeps this screen after it
        // is destroyed.
        App.getInstance().addActivity(this);
        initContent();
        Analytics.logEvent("付费页面", "页面展示", getIntent().hasExtra("TAG") ? "试用提示" : "侧边栏", 1);
    }

    @Override
    protected void initContent() {
        findView(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findView(R.id.upgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.showPayment(2);
            }
        });
    }

    @Override
    protected void onDestroy() {
        App.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
