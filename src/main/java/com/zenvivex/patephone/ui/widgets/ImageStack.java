/*
 * Draws up to three images as a stacked pile of cards with drop shadows, loading them
 * asynchronously through Picasso. setImages resets every slot to the no-cover bitmap, cancels
 * pending loads and starts new ones. Each ImageLoaderTarget writes its loaded bitmap into its own
 * slot of mImages and requests a redraw. onDraw paints the slots from back to front, and each card
 * behind is inset further and shifted down, so slot 0 ends up largest and on top.
 */
package com.zenvivex.patephone.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.zenvivex.patephone.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class ImageStack extends AppCompatImageView {

    /**
     * Sets the size of both slot arrays and caps how many URLs setImages uses.
     */
    private static final int NUMBER_OF_IMAGES = 3;
    /**
     * 8dp in pixels: the inset of the front card.
     */
    private final int mStackPadding;
    /**
     * 12dp in pixels: the extra inset added for each card further back, and half of its downward
     * shift.
     */
    private final int mSpaceDeduction;
    private static final float SHADOW_RADIUS = 12;
    private static final float SHADOW_X = 0;
    private static final float SHADOW_Y = 8;

    private final Rect mRect;
    private final Rect mImageRect;

    private final Paint mPaint;
    private final Paint mShadowPaint;

    private final Bitmap[] mImages = new Bitmap[NUMBER_OF_IMAGES];
    /**
     * The targets are kept in fields because Picasso holds Target objects only weakly, and reusing
     * the same instance lets cancelRequest find the earlier request.
     */
    private final Target[] mLoaderTargets = new Target[NUMBER_OF_IMAGES];
    private final Bitmap mNoCoverBitmap;

    public ImageStack(Context context) {
        this(context, null);
    }

    public ImageStack(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageStack(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(false);

        mNoCoverBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_cover);

        // setShadowLayer on shapes such as the drawRect below needs a software layer wherever
        // hardware acceleration does not render it.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The getColor overload that takes a theme exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mShadowPaint.setColor(getResources().getColor(R.color.image_stack_shadow, null));
        } else {
            mShadowPaint.setColor(getResources().getColor(R.color.image_stack_shadow));
        }
        mShadowPaint.setShadowLayer(SHADOW_RADIUS, SHADOW_X, SHADOW_Y, Color.BLACK);

        mRect = new Rect();
        mImageRect = new Rect();

        mStackPadding = (int) (8 * getResources().getDisplayMetrics().density);
        mSpaceDeduction = (int) (12 * getResources().getDisplayMetrics().density);

        for (int i = 0; i < NUMBER_OF_IMAGES; i++) {
            mLoaderTargets[i] = new ImageLoaderTarget(i);
        }
    }

    public void setImages(String... imageURLs) {
        Picasso picasso = Picasso.get();
        for (int i = 0; i < NUMBER_OF_IMAGES; i++) {
            // Cancels the slot's pending load so that a late result for old URLs cannot overwrite
            // the new ones.
            picasso.cancelRequest(mLoaderTargets[i]);
            mImages[i] = mNoCoverBitmap;
        }
        invalidate();

        if (imageURLs.length > 0) {
            // URLs beyond three are ignored, and with fewer the rest keep the no-cover bitmap;
            // with two URLs, slots 0 and 1 load and slot 2 stays no-cover.
            for (int i = 0; i < Math.min(mImages.length, imageURLs.length); i++) {
                picasso.load(imageURLs[i])
                        .placeholder(R.drawable.no_cover)
                        .into(mLoaderTargets[i]);
            }
        } else {
            // With no URLs at all, every slot loads the empty-border drawable instead.
            for (int i = 0; i < mImages.length; i++) {
                picasso.load(R.drawable.empty_stack_border)
                        .placeholder(R.drawable.empty_stack_border)
                        .into(mLoaderTargets[i]);
            }
            invalidate();
        }

    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // Clears whatever super.onDraw painted, so only the stack drawn below is visible.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        int canvasWidth = canvas.getWidth();
        // draw from the back of the stack to the front
        for (int i = mImages.length; i > 0; i--) {
            Bitmap b = mImages[i - 1];
            // At density 1, slot 2 gets an inset of 2*12+8 = 32 px and a shift of 48 px, while
            // slot 0 gets an inset of 8 px and no shift.
            int space = (i - 1) * mSpaceDeduction + mStackPadding;
            // Both sides are taken from the canvas width, so each card is square whatever the
            // view's height.
            mRect.set(space, space, canvasWidth - space, canvasWidth - space);
            mRect.offset(0, (i - 1) * mSpaceDeduction * 2);
            // The shadowed rectangle is drawn even when the bitmap is missing, so an empty slot
            // still shows as a card.
            canvas.drawRect(mRect, mShadowPaint);
            if (b == null || b.isRecycled()) {
                continue;
            }

            // The whole bitmap is scaled into mRect, stretching it if its aspect ratio differs.
            mImageRect.set(0, 0, b.getWidth(), b.getHeight());
            canvas.drawBitmap(b, mImageRect, mRect, mPaint);
        }
    }

    private class ImageLoaderTarget implements Target {

        private final int mPosition;

        ImageLoaderTarget(int position) {
            mPosition = position;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Only a bitmap that arrived by download is recycled: not null, not the shared
            // no-cover bitmap, and not the same bitmap being delivered again.
            if (mImages[mPosition] != null && mImages[mPosition] != mNoCoverBitmap && mImages[mPosition] != bitmap) {
                mImages[mPosition].recycle();
            }
            mImages[mPosition] = bitmap;
            invalidate();
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // The slot keeps the no-cover bitmap that setImages put there.
            invalidate();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }

}
