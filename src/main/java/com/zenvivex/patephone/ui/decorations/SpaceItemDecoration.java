/*
 * Adds a gap of mSpace pixels to the left of every item except position 0. For example, with a
 * space of 8, position 1 gets the offsets 8, 0, 0, 0.
 */
package com.zenvivex.patephone.ui.decorations;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;

import com.zenvivex.patephone.R;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpace;

    public SpaceItemDecoration(Context context) {
        // The default gap is the default_space_half dimension, converted to pixels.
        mSpace = context.getResources().getDimensionPixelSize(R.dimen.default_space_half);
    }

    public SpaceItemDecoration(Context context, int space) {
        // The given space is taken as pixels; the context is not used.
        mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, int position, RecyclerView parent) {
        if (position > 0) { // don't add space for first element
            outRect.set(mSpace, 0, 0, 0);
        }
    }
}
