/*
 * Paints a scrim drawable over the system-window insets above the RelativeLayout children. The
 * drawable is read from the ScrimInsetsFrameLayout styleable. Drawing begins only after
 * fitSystemWindows records insets and a scrim exists, and each draw covers the top, bottom, left
 * and right bands.
 */
package com.ValraDex.modakeraMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    public interface InsetsCallback {
    }

    private Drawable scrim;
    /**
     * A single Rect is reset for each band on every draw, so painting does not allocate.
     */
    private Rect scrimBounds = new Rect();
    private Rect systemInsets;
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * This layout reuses the ScrimInsetsFrameLayout styleable, taking the drawable at index 0.
     * Drawing is disabled here, and fitSystemWindows switches it back on when a scrim exists.
     */
    private void readAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null)
            return;

        scrim = a.getDrawable(0);

        a.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        // The canvas is shifted by the scroll offset so the bands stay at the visible edges, and
        // the saved count restores it. For a 1080 by 2160 view with insets left 0, top 72, right 0
        // and bottom 144, the bands are (0,0,1080,72) and (0,2016,1080,2160). Both side bands are
        // zero wide and span y 72 to 2016, so they do not overlap the top and bottom bands.
        if (systemInsets != null && scrim != null) {
            final int sc = canvas.save();
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, systemInsets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - systemInsets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - systemInsets.right, systemInsets.top,
                    width, height - systemInsets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // A new Rect copies the insets so the caller's object can change without affecting them.
        // The post schedules a repaint for the next animation frame, and returning true consumes
        // the insets.
        systemInsets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(ScrimInsetsRelativeLayout.this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // While attached, the scrim uses this view as its callback to request redraws. The
        // callback is removed on detach.
        if (scrim != null)
            scrim.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrim != null)
            scrim.setCallback(null);
    }

    public void setOnInsetsCallback(final InsetsCallback callback) {
        insetsCallback = callback;
    }

}
