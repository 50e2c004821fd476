/*
 * Lists the device's media albums. onCreate sets up the views and then calls startLoading, which
 * plays a looping loading animation and scans media on a background thread. When the scan
 * finishes, it stores the result in mediaMap and sends message 1001. The handler receives that
 * message on the main thread, hides the loading layout, and either shows the empty view or gives
 * the map to the adapter. Tapping an album puts its item list in DataHolder and opens
 * MediaGridActivity for a result, passing on the key read from the launching intent. Results that
 * come back are relayed to this screen's own caller before it finishes.
 */
package com.elravan.gallerylock;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.android.client.Analytics;
import com.elravan.gallerylock.adapter.MediaAlbumAdapter;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.tool.DataHolder;
import com.elravan.gallerylock.tool.layoutmanager.WrapContentLinearLayoutManager;
import com.elravan.gallerylock.tool.media.MediaScanUtil;
import com.elravan.tool.gallerylock.R;

import java.util.ArrayList;
import java.util.Map;

public class MediaListActivity extends BaseActivity implements MediaAlbumAdapter.AlbumListener {

    private RecyclerView recyclerView;
    private ImageView backButton;
    private Map<String, ArrayList<MediaItem>> mediaMap;
    private MediaAlbumAdapter adapter;

    private RelativeLayout loadingLayout;
    private LottieAnimationView loadingAnimation;

    private LinearLayout noMediaLayout;

    private String key;

    /**
     * Created on the main thread while the activity is built, so handleMessage runs there. Only
     * message 1001 is acted on, and the scan thread sends it after it has assigned mediaMap.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1001:
                    // The animation loops until cancelled, so it is stopped before its layout is
                    // hidden.
                    if (loadingAnimation.isAnimating()) {
                        loadingAnimation.cancelAnimation();
                    }

                    loadingLayout.setVisibility(View.GONE);

                    // A null or empty scan result shows a toast and the empty-state layout and
                    // leaves the album list untouched.
                    if (mediaMap == null || mediaMap.size() == 0) {
                        showToast("media is null");

                        noMediaLayout.setVisibility(View.VISIBLE);

                    } else {
                        showMedia();
                    }

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 沉浸式状态栏
     */
    private void makeStatusBarTranslucent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * The key falls back to "main" when the launching intent has no "key" extra. It is passed
     * unchanged to MediaGridActivity on every album click.
     */
    private void readIntentKey() {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("key")) {
            key = intent.getStringExtra("key");
        } else {
            key = "main";
        }
    }

    private void startLoading() {
        loadingAnimation.setImageAssetsFolder("images/loading");
        loadingAnimation.setAnimation("loading.json");
        // With looping on, the animation keeps playing until the handler or onDestroy cancels it.
        loadingAnimation.loop(true);
        loadingAnimation.playAnimation();
        loadingLayout.setVisibility(View.VISIBLE);

        // The scan runs off the main thread. The message is sent only after mediaMap is assigned,
        // so the handler reads the finished result.
        new Thread(new Runnable() {

            @Override
            public void run() {

                mediaMap = MediaScanUtil.getAllMedia(MediaListActivity.this);
                handler.sendEmptyMessage(1001);
            }
        }).start();
    }

    private void showMedia() {
        if (mediaMap != null || mediaMap.size() > 0) {
            adapter.setAlbums(mediaMap);
        }
    }

    @Override
    public void onAlbumClick(MediaItem item, String albumName, ArrayList<MediaItem> mediaList) {
        // A null album list opens nothing and logs no event.
        if (mediaList == null) {
            return;
        }

        Analytics.logEvent("相册列表", "进入相册详情页", "", 1);
        // The album's items are handed over through the DataHolder singleton, not through intent
        // extras.
        DataHolder.getInstance().setAlbumList(mediaList);
        Intent intent = new Intent(this, MediaGridActivity.class);
        intent.putExtra("key", key);
        // Request code 1001 is the one onActivityResult matches when this grid screen returns.
        startActivityForResult(intent, 1001);
    }

    @Override
    protected void initContent() {
        // Runs first so that key is set before any album click can use it.
        readIntentKey();

        recyclerView = (RecyclerView) findView(R.id.recycleView);
        backButton = (ImageView) findView(R.id.back);

        loadingLayout = (RelativeLayout) findView(R.id.layoutLoading);
        loadingAnimation = (LottieAnimationView) findView(R.id.lottieLoading);

        noMediaLayout = (LinearLayout) findView(R.id.layoutNoMedia);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WrapContentLinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new MediaAlbumAdapter(this);
        recyclerView.setAdapter(adapter);

        // Without this listener, album taps would never reach onAlbumClick.
        adapter.setListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a 1002 result from the grid screen with isShouldFinishPrePage true is relayed. It
        // is passed upward as code 1200 with the same data intent, and this screen closes. A
        // missing flag counts as false.
        if (requestCode == 1001
                && resultCode == 1002) {
            if (data == null) {
                return;
            }

            boolean isShouldFinishPrePage = data.getBooleanExtra("isShouldFinishPrePage", false);

            if (isShouldFinishPrePage) {
                setResult(1200, data);
                finish();
            }
        }

        // Code 3001 is checked for any request code. The three extras imPagerKey, imList and
        // imSelectList are copied into a new intent and returned as 3003, and this screen
        // finishes.
        if (resultCode == 3001) {
            Log.e("back progress", "media list dialog");
            Intent intent = new Intent();
            String key = (String) data.getExtras().get("imPagerKey");
            ArrayList<MediaItem> list = (ArrayList<MediaItem>) data.getExtras().get("imList");
            ArrayList<MediaItem> listSelected = (ArrayList<MediaItem>) data.getExtras().get("imSelectList");
            intent.putExtra("imPagerKey", key);
            intent.putExtra("imList", list);
            intent.putExtra("imSelectList", listSelected);
            setResult(3003, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource_list);
        // Registered with App here and removed again in onDestroy.
        App.getInstance().addActivity(this);
        Analytics.logEvent("相册列表", "页面展示", "", 1);
        initContent();
        makeStatusBarTranslucent();
        // Must follow initContent, because startLoading uses the loading views found there.
        startLoading();
    }

    @Override
    protected void onDestroy() {
        App.getInstance().removeActivity(this);
        // Stops the animation if the screen closes before the scan has finished.
        if (loadingAnimation.isAnimating()) {
            loadingAnimation.cancelAnimation();
        }
        super.onDestroy();
    }
}
