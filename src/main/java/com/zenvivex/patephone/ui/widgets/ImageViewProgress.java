package com.zenvivex.patephone.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Book;

/**
 * Class that creates image with progress valued by dial type
 */
public class ImageViewProgress extends AppCompatImageView {
    private float mSweepAngle;                   // current progress
    private final Paint mPaintStroke;                   // Paint for arc progress line
    private final Paint mPaintFillDark;
    private final Paint mPaintFillLight;
    private float mRadiusFillDark;                  //radius of small fill circle
    private float mRadiusStrokeHalf;                // half of stroke width

    private int mSide;                                // width and height of image

    private final RectF mArcRect;                       // rect for drawing the progress arc
    /**
     * Only Book.DOWNLOADING draws the arc and centre circle. Any other value shows just the image.
     */
    private int mState;
    private int mTintColor = Color.WHITE;
    private int mDarkColor = Color.TRANSPARENT;

    /**
     * The paints are final, so each constructor must create them itself before init.
     */
    public ImageViewProgress(Context context) {
        super(context);

        // initializing paints, default colors and paint data
        mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintFillDark = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintFillLight = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArcRect = new RectF();
        mState = Book.REMOTE;

        // initialize drawing initial settings
        init();
    }

    public ImageViewProgress(Context context, AttributeSet attrs) {
        super(context, attrs);

        // initializing paints, default colors and paint data
        mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintFillDark = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintFillLight = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArcRect = new RectF();
        mState = Book.REMOTE;

        // initialize drawing initial settings
        init();
    }

    public ImageViewProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // initializing paints, default colors and paint data
        mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintFillDark = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintFillLight = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArcRect = new RectF();
        mState = Book.REMOTE;

        // initialize drawing initial settings
        init();
    }

    /**
     * Function that sets up stroke and fill paints
     */
    private void init() {
        // Whole pixels, so the stroke width is an integer and the half-stroke may be x.5.
        float strokeWidth = getResources().getDimensionPixelSize(R.dimen.default_space_quarter);
        mRadiusStrokeHalf = strokeWidth * 0.5f;

        mRadiusFillDark = getResources().getDimensionPixelSize(R.dimen.space_10dp);

        // make Paint default values for stroke: line width, style of stroke, color
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(mTintColor);
        mPaintStroke.setStrokeWidth(strokeWidth);

        //create Paint for drawing BG circle in image's center
        mPaintFillDark.setStyle(Paint.Style.FILL);
        mPaintFillDark.setColor(mDarkColor);

        mPaintFillLight.setStyle(Paint.Style.FILL);
        mPaintFillLight.setColor(mTintColor);
    }

    /*
    * Function that sets color and change Paint
    * @param newColor - new color for progress
    */
    public void setTintColor(int newColor) {
        mTintColor = newColor;
        // init rebuilds all three paints from mTintColor and mDarkColor, so either setter
        // refreshes both colors.
        init();
        invalidate();
    }

    /*
    * Function that sets color and change Paint
    * @param newColor - new color for center circle
    */
    public void setDarkColor(int newColor) {
        mDarkColor = newColor;
        init();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // initialize size of canvas for drawing
        mSide = getWidth();

        // define the rect for drawing arc
        mArcRect.left = mRadiusStrokeHalf + 0;
        // Inset by half the stroke so the stroke's outer edge stays inside the view. E.g. a 4 px
        // stroke on a 48 px view gives an arc rect from 2 to 46.
        mArcRect.top = 0 + mRadiusStrokeHalf;
        mArcRect.right = right - left - mRadiusStrokeHalf;
        mArcRect.bottom = bottom - top - mRadiusStrokeHalf;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // The arc starts at 12 o'clock and runs clockwise. With useCenter and STROKE style the two
        // radii are stroked too. The centre circle uses mSide on both axes.
        if (mState == Book.DOWNLOADING) {
            // draw arc with needed sweepAngle
            canvas.drawArc(mArcRect, -90, mSweepAngle, true, mPaintStroke);

            // draw additional dark circle in center of picture
            canvas.drawCircle(mSide / 2, mSide / 2, mRadiusFillDark, mPaintFillDark);
        }
    }

    /**
     * Function that updates the progress arc
     *
     * @param progress - progress in percentage
     */
    public void updateProgress(int progress) {

        // progress from 0 to 100 maps to 0 to 360 degrees
        mSweepAngle = 3.6f * progress;
        // E.g. 25 gives 90 degrees. Not clamped: 100 or more draws a full ring.
        invalidate();
    }

    public void setState(int state) {
        // set new state
        mState = state;

        // redraw imageViewProgress
        invalidate();
    }
}
