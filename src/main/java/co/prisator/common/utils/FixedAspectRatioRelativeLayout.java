/*
 * A RelativeLayout that sizes itself to the largest box with a fixed width:height ratio that fits
 * the space offered. The ratio is read from XML attributes at construction, defaulting to 4:3.
 * onMeasure applies it by passing exact measure specs on to RelativeLayout.
 */
package co.prisator.common.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import co.prisator.common.R;

public class FixedAspectRatioRelativeLayout extends RelativeLayout {

    /**
     * Both ratio terms serve as divisors in onMeasure.
     */
    private int mAspectRatioWidth;
    private int mAspectRatioHeight;

    /**
     * This constructor has no XML attributes, so the default ratio is used.
     */
    public FixedAspectRatioRelativeLayout(Context context) {
        super(context);
        init(context, null);
    }

    public FixedAspectRatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // attrs is null for the one-argument constructor, and then the defaults 4 and 3 apply;
        // recycle hands the TypedArray back once both values are read.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectRatioRelativeLayout);
        mAspectRatioWidth = attributes.getInt(R.styleable.FixedAspectRatioRelativeLayout_aspectRatioWidth, 4);
        mAspectRatioHeight = attributes.getInt(R.styleable.FixedAspectRatioRelativeLayout_aspectRatioHeight, 3);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getSize ignores the spec's mode, so the offered sizes are used as limits whatever the
        // mode.
        int originalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        // Worked example at 4:3: with 1080×1920 offered, the height is 1080*3/4 = 810, which fits,
        // giving 1080×810. With 1920×1000 offered, 1440 exceeds 1000, so the width becomes
        // 1000*4/3 = 1333 (integer division truncates) and the height 1000.
        int calculatedHeight = originalWidth * mAspectRatioHeight / mAspectRatioWidth;

        int finalWidth, finalHeight;
        if (calculatedHeight > originalHeight) {
            finalWidth = originalHeight * mAspectRatioWidth / mAspectRatioHeight;
            finalHeight = originalHeight;
        } else {
            finalWidth = originalWidth;
            finalHeight = calculatedHeight;
        }
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(finalWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(finalHeight, View.MeasureSpec.EXACTLY));
    }
}
