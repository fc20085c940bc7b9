/*
 * A RelativeLayout that paints a scrim drawable over the system-window insets, on top of its
 * children. The scrim comes from a styled attribute when the view is built. fitSystemWindows
 * stores the insets and turns drawing on, and draw() paints four edge strips after the normal
 * pass. The scrim is bound to the view only while attached.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrim;
    private Rect insets;
    private Rect tempRect = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // The scrim is read from index 0 of the ScrimInsetsFrameLayout styleable. Drawing stays
        // off until insets arrive.
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, ViewAttributes.Styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null) {
            return;
        }
        scrim = typedArray.getDrawable(0);
        typedArray.recycle();
        setWillNotDraw( true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Runs first so the strips cover the children.
        super.draw( canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Shifts by the scroll offset so the strips stay on the visible edges.
            canvas.translate( getScrollX(), getScrollY());
            // For a 1080×1920 view with insets top 63 and bottom 126, the strips are (0,0,1080,63)
            // and (0,1794,1080,1920). The side strips span only rows 63 to 1794 so corners are not
            // painted twice; a zero left or right inset gives an empty strip.
            tempRect.set( 0, 0, width, insets.top);
            scrim.setBounds (tempRect);
            scrim.draw( canvas);
            tempRect.set( 0, height - insets.bottom, width, height);
            scrim.setBounds( tempRect);
            scrim.draw( canvas);
            tempRect.set( 0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw( canvas);
            tempRect.set( width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds( tempRect);
            scrim.draw( canvas);
            // Undoes the translate so later drawing is not shifted.
            canvas.restoreToCount( sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied, so later changes to the caller's Rect do not change the stored insets.
        this.insets = new Rect( insets);
        setWillNotDraw( scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation( this);
        // Returning true marks the insets as consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets an animated or stateful scrim ask this view to redraw; the callback is cleared
            // on detach.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrim != null) {
            scrim.setCallback( null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
