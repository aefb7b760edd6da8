// Stand-in for romandanylyk's com.rd.PageIndicatorView (not the real library): a row of dots, one per
// page, the selected one in a stronger colour.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mRadius;
    private final int mGap;
    private int mCount;
    private int mSelected;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Radius and gap stay fixed at 6 and 8 dp, and the count is set only in code; the real
        // view reads these from its piv_ XML attributes.
        mRadius = Math.round(6 * density);
        mGap = Math.round(8 * density);
    }

    public void setCount(int count) {
        mCount = count;
        requestLayout();
        invalidate();
    }

    public void setSelected(int position) {
        mSelected = position;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight()
                + (mCount > 0 ? mCount * 2 * mRadius + (mCount - 1) * mGap : 0);
        int height = getPaddingTop() + getPaddingBottom() + 2 * mRadius;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cy = getPaddingTop() + mRadius;
        for (int i = 0; i < mCount; i++) {
            mPaint.setColor(i == mSelected ? Color.WHITE : 0x33FFFFFF);
            canvas.drawCircle(getPaddingLeft() + mRadius + i * (2 * mRadius + mGap), cy, mRadius, mPaint);
        }
    }
}
