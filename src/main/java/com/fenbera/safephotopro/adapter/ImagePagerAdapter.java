/*
 * Pages through image paths full screen, loading each one with Glide as a screen-sized bitmap into
 * a zoomable PhotoView. Each page shows a progress bar while loading and a failure label on error.
 * When the image is taller than the screen at full width, the page also sets its scale limits. A
 * confirmed single tap on a page calls onExit, which finishes the activity. Saving and restoring
 * state do nothing, so the pager keeps no page state across recreation.
 */
package com.fenbera.safephotopro.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jview.photoview.PhotoView;
import com.fenbera.safephotopro.jview.photoview.gesture.OnExitListener;

import java.io.File;

public class ImagePagerAdapter extends PagerAdapter implements OnExitListener {
    private Activity activity;
    private LayoutInflater inflater;
    private String[] paths;

    public ImagePagerAdapter(String[] paths, Activity activity) {
        this.paths = paths;
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    @Override // android.support.v4.view.PagerAdapter
    public void destroyItem(ViewGroup view, int position, Object object) {
        // The object is the page layout returned by instantiateItem, so it is removed directly.
        view.removeView((View) object);
    }

    @Override // android.support.v4.view.PagerAdapter
    public void finishUpdate(View container) {
    }

    @Override // android.support.v4.view.PagerAdapter
    public int getCount() {
        // One page per path.
        return this.paths.length;
    }

    @Override // android.support.v4.view.PagerAdapter
    public Object instantiateItem(ViewGroup view, int position) {
        View imageLayout = this.inflater.inflate(R.layout.pageritem_gesture_img, view, false);
        final TextView tvLoadFailed = (TextView) imageLayout.findViewById(R.id.tv_load_failed);
        final PhotoView photoView = (PhotoView) imageLayout.findViewById(R.id.image);
        final ProgressBar progressBar = (ProgressBar) imageLayout.findViewById(R.id.loading);
        // Both indicators start hidden; the load callbacks reveal them.
        progressBar.setVisibility(8);
        tvLoadFailed.setVisibility(8);
        // Skips the load when the activity is finishing, but still adds the page so the pager gets
        // a view.
        if (!this.activity.isFinishing()) {
            DrawableTypeRequest<String> request = Glide.with(this.activity).load(this.paths[position]);
            // Local files that exist bypass the disk cache and are read from the file each time;
            // other paths keep the default cache strategy.
            if (new File(this.paths[position]).exists()) {
                request.diskCacheStrategy(DiskCacheStrategy.NONE);
            }
            // The target size is the screen size, so the bitmap is requested at screen dimensions
            // with center cropping and no animation.
            request.asBitmap().override(AppUtils.getScreenWidth(this.activity), AppUtils.getScreenHeight(this.activity)).dontAnimate().centerCrop().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onLoadStarted(Drawable placeholder) {
                    super.onLoadStarted(placeholder);
                    progressBar.setVisibility(0);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    progressBar.setVisibility(8);
                    tvLoadFailed.setVisibility(0);
                }

                @Override
                @SuppressLint({"NewApi"})
                public void onResourceReady(Bitmap loadedImage, GlideAnimation<? super Bitmap> glideAnimation) {
                    progressBar.setVisibility(8);
                    tvLoadFailed.setVisibility(8);
                    // Compares the image height, scaled by screen width over image width, against
                    // the screen height to decide whether to adjust the zoom limits.
                    if ((AppUtils.getScreenWidth(ImagePagerAdapter.this.activity) / loadedImage.getWidth()) * loadedImage.getHeight() > AppUtils.getScreenHeight(ImagePagerAdapter.this.activity)) {
                        // wh is the image's height-to-width ratio divided by the screen's. For
                        // example, with a 1080x1920 screen and a 1000x4000 image: 1080 * 4000 /
                        // (1920 * 1000) = 2.25. That gives a min scale of 2.25, a mid of 3.9375
                        // and a max of 6.75, and the view starts at 2.25 anchored top left.
                        float wh = (((float) (AppUtils.getScreenWidth(ImagePagerAdapter.this.activity) * loadedImage.getHeight())) * 1.0f) / ((float) (AppUtils.getScreenHeight(ImagePagerAdapter.this.activity) * loadedImage.getWidth()));
                        photoView.setMaxScale(3.0f * wh);
                        photoView.setMidScale(1.75f * wh);
                        photoView.setMinScale(wh);
                        photoView.setScale(wh, 0.0f, 0.0f);
                    }
                    photoView.setImageBitmap(loadedImage);
                }
            });
        }
        // Index 0 inserts the page at the front of the container's children.
        view.addView(imageLayout, 0);
        // The tap listener is set even when no load was started.
        photoView.setOnSingleTapConfirmed(this);
        return imageLayout;
    }

    @Override // android.support.v4.view.PagerAdapter
    public boolean isViewFromObject(View view, Object object) {
        // A page matches when it is the same layout view that instantiateItem returned.
        return view.equals(object);
    }

    @Override // android.support.v4.view.PagerAdapter
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override // android.support.v4.view.PagerAdapter
    public Parcelable saveState() {
        return null;
    }

    @Override // android.support.v4.view.PagerAdapter
    public void startUpdate(View container) {
    }

    @Override // com.fenbera.safephotopro.jview.photoview.gesture.OnExitListener
    public void onExit() {
        this.activity.finish();
    }
}
