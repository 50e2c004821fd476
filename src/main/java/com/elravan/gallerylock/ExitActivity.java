/*
 * Confirms leaving the vault. "Yes" asks App to finish every tracked screen and then finishes this
 * one too. "No" finishes only this screen.
 */
package com.elravan.gallerylock;

import android.os.Bundle;
import android.view.View;

import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.tool.gallerylock.R;

/**
 * Asks whether to leave the vault. Yes finishes every screen App tracks; no returns.
 */
public class ExitActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit);
        App.getInstance().addActivity(this);
        initContent();
    }

    @Override
    protected void initContent() {
        findView(R.id.exitYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is in App's list since onCreate, so it is finished there as well;
                // the finish() that follows closes it whether or not it was listed.
                App.getInstance().finishAllActivities();
                finish();
            }
        });
        findView(R.id.exitNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        App.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
