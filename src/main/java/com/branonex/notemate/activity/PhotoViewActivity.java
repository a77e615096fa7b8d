/*
 * Shows one image full screen in a zoomable PhotoView. Callers get the launch intent from
 * buildIntent, which stores the image URI under a private key. onCreate reads the URI back and
 * loads it through the shared ImageLoader with caching options. It also styles the toolbar and
 * status bar and makes the toolbar's navigation button act as back.
 */
package com.branonex.notemate.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.branonex.lib.personalassistant.utils.Utils;
import uk.co.senab.photoview.PhotoView;
import com.branonex.notemate.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PhotoViewActivity extends BaseActivity {

    /**
     * Private, so buildIntent is the only way shown to supply the URI.
     */
    private static final String EXTRA_PHOTO_URI = "photo_uri";
    private ImageLoader imageLoader;
    private DisplayImageOptions imgLoaderOptions;
    private PhotoView mPhotoView;
    private String mPhotoUri;

    public static Intent buildIntent(Context packageContext, String photoUri) {
        Intent intent = new Intent(packageContext, PhotoViewActivity.class);
        intent.putExtra(EXTRA_PHOTO_URI, photoUri);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(EXTRA_PHOTO_URI)) {
            mPhotoUri = bundle.getString(EXTRA_PHOTO_URI);
        }

        // With no URI, either because no extras were passed or the key was missing, the activity
        // is finished, since there is nothing to display.
        if (mPhotoUri == null) {
            finish();
        }

        setContentView(R.layout.activity_photo_view);
        // set up toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(mColorSettings.getPrimaryBgColor());
        setSupportActionBar(mToolbar);

        initImageLoader();

        mPhotoView = (PhotoView) findViewById(R.id.iv_photo);
        // The options must be built by initImageLoader first, because displayImage uses them.
        imageLoader.displayImage(mPhotoUri, mPhotoView, imgLoaderOptions);

        setupStatusBar();
        setUpActionBar();
        showHomeUpButton(true, HomeUpType.UP);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupStatusBar() {
        // The status bar colour can only be set from Lollipop onward, and only once translucent
        // status is cleared and bar backgrounds are drawn.
        if (Utils.isLollipopOrLater()) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(mColorSettings.getPrimaryDarkColor());
        }
    }

    private void setUpActionBar() {
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toggle is built with a null drawer layout, so it serves only to route toolbar
        // navigation clicks to back.
        mDrawerToggle = new ActionBarDrawerToggle(PhotoViewActivity.this, null,
                mToolbar, R.string.app_name, R.string.app_name);

        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        // Caches in memory and on disk, clears the view before loading so a stale image isn't
        // shown, and honours EXIF orientation.
        imgLoaderOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).resetViewBeforeLoading(true)
                .considerExifParams(true).cacheOnDisk(true).build();

    }
}
