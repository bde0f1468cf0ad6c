package com.elnenex;

/**
 * Styleable arrays of the app's custom views (res/values/attrs.xml). aapt sorts each array by
 * attribute id, as obtainStyledAttributes needs; the ids follow the declaration order, so
 * TipImageView's indexes are 0 drawable, 1 show, 2 text, 3 color, 4 size, 5 width, 6 height.
 */
public final class AppStyleable {
    public static final int[] TipImageView = R.styleable.TipImageView;
}
