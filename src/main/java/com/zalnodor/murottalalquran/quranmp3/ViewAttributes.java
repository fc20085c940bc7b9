/*
 * Holds attribute arrays laid out like R.styleable: a view passes the array to
 * obtainStyledAttributes and reads each value at its index.
 */
package com.zalnodor.murottalalquran.quranmp3;

/**
 * Attribute sets read by the app's custom views.
 */
public final class ViewAttributes {

    private ViewAttributes() {
    }

    public static final class Styleable {

        /** Index 0: the scrim drawable painted over the insets. */
        public static final int[] ScrimInsetsFrameLayout = { R.attr.insetForeground };

        private Styleable() {
        }
    }
}
