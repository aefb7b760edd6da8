/*
 * Shows a book's download state as an icon, an optional progress label and a progress ring, all
 * tinted with mTintColor. switchTo picks the content description, icons and ImageViewProgress
 * state for Book.DOWNLOADING, REMOTE, DOWNLOADED or PAUSED; while downloading it spins the state
 * icon, and updateProgress forwards percentages to the label and ring. The colour setters re-run
 * switchTo with the stored state, so the icons already shown pick up the new colour. Every
 * constructor calls inflate first, because all other methods use the child views it looks up.
 */
package com.zenvivex.patephone.ui.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Book;

public class LoadingIndicator extends RelativeLayout {

    /**
     * The ring drawn around the icon; it also holds the small pause icon while paused.
     */
    private ImageViewProgress mQueueImage;
    private ImageView mStateImage;
    private TextView mStateLabel;

    private int mTintColor = Color.WHITE;

    /**
     * The last state passed to switchTo, read by the colour setters and by updateProgress.
     */
    private int mCurrentState;

    public LoadingIndicator(Context context) {
        super(context);
        inflate();
    }

    public LoadingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate();
    }

    public LoadingIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadingIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate();
    }

    protected void inflate() {
        // The parent is passed with attachToRoot false, so the params are generated as
        // RelativeLayout.LayoutParams, which the cast and the centring rule below depend on.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_loading_indicator, this, false);
        LayoutParams params = (LayoutParams) root.getLayoutParams();
        params.addRule(CENTER_IN_PARENT);

        // build loading indicator
        addView(root, params);

        // fetch elements
        mStateLabel = root.findViewById(R.id.state_label);
        mQueueImage = root.findViewById(R.id.queue_image);
        mStateImage = root.findViewById(R.id.state_image);

        // set default text to state indicator
        setContentDescription(getContext().getString(R.string.action_download));
    }

    /**
     * ImageViewProgress gets the colour directly, and replaying the current state re-tints the
     * state icon and the label.
     */
    public void setTintColor(int tintColor) {
        mTintColor = tintColor;
        mQueueImage.setTintColor(mTintColor);
        switchTo(mCurrentState);
    }

    /**
     * The dark colour only reaches the ring's centre circle, and replaying the state forces a
     * redraw.
     */
    public void setDarkColor(int darkColor) {
        mQueueImage.setDarkColor(darkColor);
        switchTo(mCurrentState);
    }

    /**
     * Function that shows specified state indicator
     *
     * @param state a download state: Book.REMOTE, DOWNLOADING, DOWNLOADED or PAUSED
     */
    public void switchTo(int state) {
        // Stored first so that later setters and updateProgress see the new state.
        mCurrentState = state;

        switch (mCurrentState) {
            case Book.DOWNLOADING:
                setContentDescription(getContext().getString(R.string.book_downloading));
                break;
            case Book.DOWNLOADED:
                setContentDescription(getContext().getString(R.string.book_downloaded));
                break;
            case Book.PAUSED:
                setContentDescription(getContext().getString(R.string.resume_download));
                break;
            default:
                // Any value other than the three above, including REMOTE, is described as a plain
                // download action.
                setContentDescription(getContext().getString(R.string.action_download));
                break;
        }

        // default text color
        mStateLabel.setTextColor(mTintColor);

        // A value matching none of these cases changes only the text colour and the description,
        // and leaves the icons as they were.
        switch (mCurrentState) {
            // show loading indicator
            case Book.DOWNLOADING: {
                mStateLabel.setVisibility(View.VISIBLE);
                Drawable drawable;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = getResources().getDrawable(R.drawable.ic_circle_progress, null);
                } else {
                    drawable = getResources().getDrawable(R.drawable.ic_circle_progress);
                }
                // mutate gives this drawable its own state, so the colour filter does not spread
                // to other users of the same resource.
                drawable.mutate().setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
                mStateImage.setImageDrawable(drawable);
                // No image on the ring while downloading, because ImageViewProgress draws the arc
                // itself in this state.
                mQueueImage.setImageDrawable(null);
                // let states track downloading progress
                mQueueImage.setState(mCurrentState);
                // Does nothing if an animation already exists, so repeated DOWNLOADING calls do
                // not restart the spin.
                startAnimation();
                break;
            }

            // show non-downloaded indicator
            case Book.REMOTE: {
                cancelAnimation();
                // Resets the view's rotation property so the download arrow is drawn upright.
                mStateImage.setRotation(0);
                // hide progress texts
                mStateLabel.setVisibility(View.GONE);
                // set tinted download indicator
                Drawable drawable;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = getResources().getDrawable(R.drawable.ic_download, null);
                } else {
                    drawable = getResources().getDrawable(R.drawable.ic_download);
                }
                drawable.mutate().setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
                mStateImage.setImageDrawable(drawable);
                mQueueImage.setImageDrawable(null);
                // In REMOTE state ImageViewProgress draws no arc, so only the download icon shows.
                mQueueImage.setState(Book.REMOTE);
                break;
            }

            // show downloaded indicator
            case Book.DOWNLOADED: {
                cancelAnimation();
                mStateLabel.setVisibility(View.GONE);
                mQueueImage.setImageDrawable(null);
                // ImageViewProgress draws its arc only while downloading, so here it shows nothing
                // extra.
                mQueueImage.setState(mCurrentState);
                Drawable drawable;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = getResources().getDrawable(R.drawable.my_indicator_local, null);
                } else {
                    drawable = getResources().getDrawable(R.drawable.my_indicator_local);
                }
                drawable.mutate().setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
                mStateImage.setImageDrawable(drawable);
                break;
            }

            // show paused indicator
            case Book.PAUSED: {
                cancelAnimation();
                mStateLabel.setVisibility(View.GONE);
                Drawable drawable;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = getResources().getDrawable(R.drawable.ic_circle_pause, null);
                } else {
                    drawable = getResources().getDrawable(R.drawable.ic_circle_pause);
                }
                drawable.mutate().setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
                mStateImage.setImageDrawable(drawable);
                Drawable pauseDrawable;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    pauseDrawable = getResources().getDrawable(R.drawable.ic_pause_small, null);
                } else {
                    pauseDrawable = getResources().getDrawable(R.drawable.ic_pause_small);
                }
                pauseDrawable.mutate().setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
                // Paused shows two tinted icons, an outer circle and a small pause mark on the
                // ring, with no arc and no label.
                mQueueImage.setImageDrawable(pauseDrawable);
                mQueueImage.setState(mCurrentState);
                break;
            }
        }

        invalidate();
    }

    private RotateAnimation mRotateAnimation;

    /**
     * Builds a spin only when none exists: one full turn every 1750 ms around the icon's centre,
     * repeated without end.
     */
    private void startAnimation() {
        if (mRotateAnimation == null) {
            mRotateAnimation = new RotateAnimation(0, 360f,
                    RotateAnimation.RELATIVE_TO_SELF, .5f,
                    RotateAnimation.RELATIVE_TO_SELF, .5f);
            mRotateAnimation.setFillAfter(true);
            mRotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
            mRotateAnimation.setDuration(1750);
            mStateImage.setAnimation(mRotateAnimation);
            mRotateAnimation.start();
        }
    }

    /**
     * The field is cleared so that the next startAnimation builds a fresh animation.
     */
    private void cancelAnimation() {
        if (mRotateAnimation != null) {
            mRotateAnimation.cancel();
        }
        mRotateAnimation = null;
    }

    public void updateProgress(int progress) {
        // Ignored outside DOWNLOADING, so late progress reports after a pause or completion leave
        // the label and ring alone; progress 50 sets the formatted label and a 180-degree arc.
        if (mCurrentState == Book.DOWNLOADING) {
            mStateLabel.setText(getResources().getString(R.string.progress_format, progress));
            mQueueImage.updateProgress(progress);
        }
    }

}
