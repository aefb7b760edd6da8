/*
 * A seek bar that gives finer control when the finger drifts vertically away from the bar. Touches
 * within two bar heights pass through unchanged. Farther touches have their horizontal movement
 * scaled down by a divisor that grows with the distance, and a rebuilt MotionEvent carrying the
 * scaled x goes to the normal SeekBar handling. lastXPosition and lastXPositionCorrected carry
 * state from one event to the next, so the result of each touch depends on the ones before it.
 */
package com.zenvivex.patephone.ui.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.zenvivex.patephone.infrastructure.utils.Logger;

public class AccurateSeekBar extends AppCompatSeekBar {
    public AccurateSeekBar(Context context) {
        super(context);
    }

    public AccurateSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccurateSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Raw x of the previous event, from which each event's drag delta is measured.
     */
    private float lastXPosition;
    /**
     * Virtual x handed to the base class: it tracks the finger near the bar and grows only by
     * scaled deltas when the finger is far away.
     */
    private float lastXPositionCorrected;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        MotionEvent motionEvent;
        // getY is relative to the view and goes negative above it, so abs treats touches above and
        // below the bar the same way.
        if (Math.abs(event.getY()) < 2 * getHeight()) {
            motionEvent = event;
            // Resyncs the virtual x to the last raw x, so scaled movement starts from where the
            // finger was last tracked directly once it leaves the near zone.
            lastXPositionCorrected = lastXPosition;
        } else {
            // Slow down seekbar control the farther the touch is from the bar.
            float delta = event.getX() - lastXPosition;
            // E.g. bar height 40, touch y 120: division 3, divisor 4, so a 20 px drag moves the
            // thumb 5 px.
            float division = Math.abs(event.getY()) / getHeight();
            float divisor;
            if (division < 2) {
                divisor = 2;
            } else if (division < 4) {
                divisor = 4;
            } else if (division < 8) {
                divisor = 8;
            } else {
                int max = getMax();
                // Past eight heights the divisor is max/width, so each pixel of drag moves one
                // progress unit. E.g. max 10000, width 500 gives divisor 20. Never below 8.
                divisor = (float) max / getWidth();
                if (divisor < 8) {
                    divisor = 8;
                }
            }
            // The offset is accumulated rather than recomputed from the raw x, so the thumb moves
            // by a fraction of each step; with divisor 4, drags of 8 and 12 px add 2 and 3.
            lastXPositionCorrected += delta / divisor;
            // Copies every field of the incoming event except the pointer x coordinates, which
            // take the corrected value.
            motionEvent = MotionEvent.obtain(event.getDownTime(),
                    event.getEventTime(),
                    event.getAction(),
                    event.getPointerCount(),
                    copyPointerProperties(event),
                    copyPointerCoords(event, lastXPositionCorrected),
                    event.getMetaState(),
                    event.getButtonState(),
                    event.getXPrecision(),
                    event.getYPrecision(),
                    event.getDeviceId(),
                    event.getEdgeFlags(),
                    event.getSource(),
                    event.getFlags());
            Logger.infoLog(this, "new event: " + motionEvent);
        }
        // Stored after both branches, so the next delta is measured from this event's real x
        // rather than the corrected one.
        lastXPosition = event.getX();
        return super.onTouchEvent(motionEvent);
    }

    /**
     * Every pointer gets the same newX, so in a multi-touch event all pointers share one x.
     */
    private PointerCoords[] copyPointerCoords(MotionEvent event, float newX) {
        PointerCoords pointerCoords[] = new PointerCoords[event.getPointerCount()];
        for (int i = 0; i < event.getPointerCount(); i++) {
            PointerCoords pointerCoord = new PointerCoords();
            event.getPointerCoords(i, pointerCoord);
            pointerCoords[i] = pointerCoord;
            pointerCoord.x = newX;
        }
        return pointerCoords;
    }

    /**
     * Pointer ids and tool types are copied unchanged, because obtain needs them alongside the
     * coordinates.
     */
    private PointerProperties[] copyPointerProperties(MotionEvent event) {
        PointerProperties pointerPropertieses[] = new PointerProperties[event.getPointerCount()];
        for (int i = 0; i < event.getPointerCount(); i++) {
            PointerProperties pointerProperties = new PointerProperties();
            event.getPointerProperties(i, pointerProperties);
            pointerPropertieses[i] = pointerProperties;
        }
        return pointerPropertieses;
    }


}
