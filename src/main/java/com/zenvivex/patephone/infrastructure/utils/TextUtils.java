/*
 * Text helpers for TextViews and spanned links. setLineSpacingWithSDKCheck sets the text and adds
 * extra line spacing from a dimension resource. On most API levels it does this only after layout,
 * and only when getLinesCount estimates that the text wraps. makeLinkClickable swaps a URLSpan for
 * a PatephoneClickableSpan that routes inside the app and colors itself by pressed state.
 * LinkTouchMovementMethod drives that pressed state from touch events, so the two must be used
 * together for the pressed color to show. trimAll strips whitespace and a given character from
 * both ends by calling trimFront and then trimEnd.
 */
package com.zenvivex.patephone.infrastructure.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.zenvivex.patephone.R;

public class TextUtils {

    public static void setLineSpacingWithSDKCheck(final TextView textView, final String text) {
        textView.setText(text);
        // Only API level 21 exactly takes this branch, which applies the spacing at once without
        // measuring the text.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            textView.setLineSpacing(textView.getResources().getDimensionPixelSize(R.dimen.line_spacing), 1.0f);
        } else {
            // The view's width is unknown until layout, so the line count is computed in a global
            // layout callback.
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // A zero width means layout has not sized the view yet. Skipping keeps the
                    // listener for a later pass and avoids dividing by zero in getLinesCount.
                    if (textView.getWidth() != 0) {
                        // Runs once, so the listeners of a reused view's earlier texts do not pile up.
                        textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int linesCount = getLinesCount(textView.getTextSize(), text, textView.getWidth());
                        // Single-line text keeps its default spacing.
                        if (linesCount > 1) {
                            textView.setLineSpacing(textView.getResources().getDimensionPixelSize(R.dimen.line_spacing), 1.0f);
                        }
                    }
                }
            });
        }
    }

    /**
     * Estimates wrapped lines by measuring the whole text as one line and dividing by the view
     * width, rounding up. For example, text 650 px wide in a 300 px view gives 650/300 = 2, and
     * since 2*300 = 600 < 650 the count rises to 3. It uses raw widths, not word breaks or
     * padding, and textViewWidth must be nonzero.
     */
    private static int getLinesCount(float textSize, String text, int textViewWidth) {
        Rect bounds = new Rect();
        Paint textPaint = new Paint();
        // Only the text size is copied from the view; typeface and other paint settings stay at
        // Paint defaults.
        textPaint.setTextSize(textSize);
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int textLength = (int) Math.ceil(bounds.width());
        int linesCount = textLength / textViewWidth;
        if (linesCount * textViewWidth < textLength) {
            linesCount++;
        }
        return linesCount;
    }

    /**
     * Takes the given url span and creates a new url span on top of that
     * Needed to set custom ClickableSpan that sets app theme colors
     *
     * @param spanBuilder   A span builder where span replacement will be performed
     * @param oldUrlSpan    URL span to replace
     * @param context       A context is needed to inflate resources
     */
    @SuppressWarnings("deprecation")
    public static void makeLinkClickable(SpannableStringBuilder spanBuilder, URLSpan oldUrlSpan, Context context) {
        // Range and flags are read before the old span is removed, because a span that has been
        // removed no longer reports a position.
        int start = spanBuilder.getSpanStart(oldUrlSpan);
        int end = spanBuilder.getSpanEnd(oldUrlSpan);
        int flags = spanBuilder.getSpanFlags(oldUrlSpan);
        int normalTextColor;
        int pressedTextColor;
        Resources resources = context.getResources();

        // API 23 and later use the overload that takes a theme, with null passing no theme. Older
        // levels use the deprecated form, which is why the warning is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            normalTextColor = resources.getColor(R.color.text_2_alt, null);
            pressedTextColor = resources.getColor(R.color.theme_accent, null);
        } else {
            normalTextColor = resources.getColor(R.color.text_2_alt);
            pressedTextColor = resources.getColor(R.color.theme_accent);
        }

        // The URL string becomes the route passed to Utils.routeTo on click.
        PatephoneClickableSpan newUrlSpan = new PatephoneClickableSpan(oldUrlSpan.getURL(), normalTextColor, pressedTextColor);
        // The new span uses the same range and flags as the old one, so the link covers exactly
        // the same text.
        spanBuilder.setSpan(newUrlSpan, start, end, flags);
        spanBuilder.removeSpan(oldUrlSpan);
    }

    /**
     * Trims whitespace, then removes the given character from the start of the string.
     *
     * @param source          String to trim
     * @param charToBeRemoved Character to remove
     * @return Trimmed string
     */
    private static String trimFront(String source, char charToBeRemoved) {
        // Null and empty input are returned as given.
        if (android.text.TextUtils.isEmpty(source)) {
            return source;
        }

        String trimmedText = source.trim();

        int startIndex = 0;
        // The bound check stops at the end when every character matches, which leaves an empty
        // string. The final trim removes whitespace exposed behind the stripped characters: "  ##
        // a " with '#' gives "a".
        while (startIndex < trimmedText.length() && trimmedText.charAt(startIndex) == charToBeRemoved) {
            ++startIndex;
        }
        return trimmedText.substring(startIndex).trim();
    }

    /**
     * Trims whitespace, then removes the given character from the end of the string.
     *
     * @param source          String to trim
     * @param charToBeRemoved Character to remove
     * @return Trimmed string
     */
    private static String trimEnd(String source, char charToBeRemoved) {
        if (android.text.TextUtils.isEmpty(source)) {
            return source;
        }

        String trimmedText = source.trim();

        int lastPosition = trimmedText.length() - 1;
        // Walks back over trailing matches and returns an empty string if all are removed. For
        // example, "a ##" with '#' stops at index 1, giving "a ", and then "a".
        while (trimmedText.charAt(lastPosition) == charToBeRemoved) {
            --lastPosition;
            if (lastPosition < 0) {
                return "";
            }
        }
        return trimmedText.substring(0, lastPosition + 1).trim();
    }

    /**
     * Trims whitespace and removes the given character from both ends of the string.
     *
     * @param source          String to trim
     * @param charToBeRemoved Character to remove
     * @return Trimmed string
     */
    static String trimAll(String source, char charToBeRemoved) {
        // The front is stripped first, so trimEnd receives already trimmed text: "#ab#" with '#'
        // becomes "ab#" and then "ab".
        return trimEnd(trimFront(source, charToBeRemoved), charToBeRemoved);
    }

    /**
     * URL click span
     */
    private final static class PatephoneClickableSpan extends ClickableSpan {

        /**
         * Colors are resolved once at creation. mIsPressed is switched by LinkTouchMovementMethod
         * and used in updateDrawState to pick the color.
         */
        private final int mNormalTextColor;
        private final int mPressedTextColor;
        private boolean mIsPressed;
        private final String mRoute;

        PatephoneClickableSpan(String route, int normalTextColor, int pressedTextColor) {
            mRoute = route;
            mNormalTextColor = normalTextColor;
            mPressedTextColor = pressedTextColor;
        }

        void setPressed(boolean isPressed) {
            mIsPressed = isPressed;
        }

        @Override
        public void onClick(View widget) {
            // Needs an AppCompatActivity found from the widget; when none is found the click does
            // nothing.
            AppCompatActivity activity = Utils.getActivity(widget);
            if (activity != null) {
                Utils.routeTo(mRoute, activity);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Each redraw picks the pressed or normal color, and the underline the superclass sets
            // is turned off afterwards.
            int color = mIsPressed ? mPressedTextColor : mNormalTextColor;
            ds.setColor(color);
            ds.setUnderlineText(false);
        }
    }

    /**
     * An extension for {@link LinkMovementMethod}. Used to apply theme colors to TextViews.
     */
    public static class LinkTouchMovementMethod extends LinkMovementMethod {

        /**
         * One lazily created instance is shared by every TextView that uses it, so mPressedSpan is
         * shared too and holds at most one pressed span at a time.
         */
        private static LinkMovementMethod sInstance;
        private PatephoneClickableSpan mPressedSpan;

        public static MovementMethod getInstance() {
            if (sInstance == null) {
                sInstance = new LinkTouchMovementMethod();
            }
            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {
            // On touch down, the span under the finger is marked pressed and its text is selected
            // as visual feedback.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mPressedSpan = getPressedSpan(textView, spannable, event);
                if (mPressedSpan != null) {
                    mPressedSpan.setPressed(true);
                    Selection.setSelection(spannable, spannable.getSpanStart(mPressedSpan),
                            spannable.getSpanEnd(mPressedSpan));
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                PatephoneClickableSpan touchedSpan = getPressedSpan(textView, spannable, event);
                // Moving off the pressed span cancels the press. Moving within it changes nothing,
                // and a new span is not picked up until the next down.
                if (mPressedSpan != null && touchedSpan != mPressedSpan) {
                    mPressedSpan.setPressed(false);
                    mPressedSpan = null;
                    Selection.removeSelection(spannable);
                }
            } else {
                // Up, cancel and any other action end the press. The superclass runs only while a
                // span is still pressed, and it fires the span's onClick on up, so touches that
                // started off a link or slid away never click.
                if (mPressedSpan != null) {
                    mPressedSpan.setPressed(false);
                    super.onTouchEvent(textView, spannable, event);
                }
                mPressedSpan = null;
                Selection.removeSelection(spannable);
            }
            // Every touch event is consumed, so the TextView does no other handling of these
            // touches.
            return true;
        }

        private PatephoneClickableSpan getPressedSpan(TextView textView, Spannable spannable, MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Converts view coordinates to layout coordinates by subtracting padding and adding
            // scroll: x = 50 with left padding 16 and no scroll gives 34.
            x -= textView.getTotalPaddingLeft();
            y -= textView.getTotalPaddingTop();
            x += textView.getScrollX();
            y += textView.getScrollY();
            Layout layout = textView.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            // A zero-length range returns the spans that cover that offset, and if several match
            // the first one is used.
            PatephoneClickableSpan[] spans = spannable.getSpans(off, off, PatephoneClickableSpan.class);
            return spans.length > 0 ? spans[0] : null;
        }
    }
}
