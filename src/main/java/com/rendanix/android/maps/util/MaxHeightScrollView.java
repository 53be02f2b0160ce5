/*
 * A ScrollView whose measured height is capped at maxHeight. When the view is built from XML
 * outside the layout editor, maxHeight is read in pixels from the first MaxHeightScrollView
 * styleable attribute. If that attribute is missing, it falls back to defaultHeight, 200 px.
 */
package com.rendanix.android.maps.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.rendanix.android.maps.R;

public class MaxHeightScrollView extends ScrollView {

    private final int defaultHeight = 200;
    private int maxHeight;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        if (!isInEditMode()) {
            init(context, attrs);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray styledAttributes = context.obtainStyledAttributes(
                    attrs, R.styleable.MaxHeightScrollView);
            // first attribute of the MaxHeightScrollView styleable
            maxHeight = styledAttributes.getDimensionPixelSize(
                    0, defaultHeight);
            // The TypedArray must be recycled once read so the framework can reuse it.
            styledAttributes.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is replaced, not combined, so the cap holds even under an
        // EXACTLY spec, and shorter content still measures below it.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
