/*
 * A LinearLayout that scales its own drawing about its centre by the factor given to setScaleBoth
 * and redraws on each change. Only drawing is scaled; layout bounds and touch areas stay at full
 * size.
 */
package co.prisator.common.marcopolo.ui.screens.groups;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class GroupNameAndIconCarouselCellLayout extends LinearLayout {
    /**
     * 1 draws at full size; the carousel moves it between 0.7 and 1.
     */
    private float _scale = 1f;

    public GroupNameAndIconCarouselCellLayout(Context context) {
        super(context);
    }

    public GroupNameAndIconCarouselCellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleBoth(float scale) {
        _scale = scale;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Example: with 0.7 on a 200x100 view, content is drawn 140x70 around (100, 50). The
        // integer halves round down on odd sizes.
        canvas.scale(_scale, _scale, w / 2, h / 2);
        super.onDraw(canvas);
    }
}
