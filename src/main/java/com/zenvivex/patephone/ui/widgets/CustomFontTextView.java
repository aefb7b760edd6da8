/*
 * A text view whose typeface comes from a small fixed set, chosen by the custom textFont XML
 * attribute. The attribute-taking constructors read that attribute into textFontValue and then
 * apply the font, while the context-only constructor applies the default regular font.
 * FontUtil.get turns an asset file name into the Typeface.
 */
package com.zenvivex.patephone.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.utils.FontUtil;

public class CustomFontTextView extends AppCompatTextView {
    private static final int PRIMARY_FONT = 0;
    private static final int PRIMARY_FONT_BOLD = 1;
    private static final int AUTHOR_FONT = 2;
    private static final int BRAND_FONT = 3;
    /**
     * Defaults to PRIMARY_FONT, so a view with no textFont attribute still gets the regular font.
     */
    private int textFontValue = PRIMARY_FONT;

    public CustomFontTextView(Context context) {
        super(context);
        inflate();
    }

    public CustomFontTextView(Context context, AttributeSet set) {
        super(context, set);
        inflate(context, set);
    }

    public CustomFontTextView(Context context, AttributeSet set, int style) {
        super(context, set, style);
        inflate(context, set);
    }

    private void inflate(Context context, AttributeSet set) {
        // getIndexCount covers only attributes actually set in XML, so a missing textFont leaves
        // the default in place.
        TypedArray a = context.obtainStyledAttributes(set, R.styleable.CustomFontTextView);
        int n = a.getIndexCount();
        for (int i = 0; i < n; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.CustomFontTextView_textFont:
                    textFontValue = a.getInt(attr, textFontValue);
                    break;
            }
        }
        // Returns the TypedArray to the shared pool, so it must come after the last read from it.
        a.recycle();

        // Runs after parsing, so the switch below sees the value from XML.
        inflate();
    }

    private void inflate() {
        Typeface tf;
        switch (textFontValue) {
            case PRIMARY_FONT:
                tf = FontUtil.get(getContext(), "Circe-Regular.otf");
                setTypeface(tf);
                break;
            case PRIMARY_FONT_BOLD:
                tf = FontUtil.get(getContext(), "Circe-Bold.otf");
                setTypeface(tf);
                break;
            case AUTHOR_FONT:
                tf = FontUtil.get(getContext(), "Khartiya-BoldItalic.otf");
                setTypeface(tf);
                break;
            // Loads the same file as PRIMARY_FONT, so these two values render identically.
            case BRAND_FONT:
                tf = FontUtil.get(getContext(), "Circe-Regular.otf");
                setTypeface(tf);
                break;
            // An unknown value leaves TextView's own typeface untouched.
            default:
                break;
        }
    }
}
