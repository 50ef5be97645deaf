/*
 * Base chip layout: the constructor inflates chip_view into this RelativeLayout and keeps its text
 * view and image container, which subclasses fill through the protected methods. A subclass adds
 * its image view once, then sets the text and shows or hides the container as its model changes.
 */
package co.prisator.common.ui.widgets.chips;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.prisator.common.R;
import co.prisator.common.utils.DevUtils;

public class ChipView extends RelativeLayout {

    private final TextView _textView;
    private final FrameLayout _imageContainer;

    public ChipView(final Context context) {
        super(context);

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this chip and the
        // findViewById calls below can reach them.
        layoutInflater.inflate(R.layout.chip_view, this, true);

        _textView = (TextView) findViewById(R.id.adapter_view_chip_text_view);
        _imageContainer = (FrameLayout) findViewById(R.id.adapter_view_chip_image_container);
    }

    protected void setImageView(final View imageView) {
        _imageContainer.addView(imageView);
    }

    protected void setImageVisible(final boolean visible) {
        _imageContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected TextView getTextView() {
        DevUtils.AssertMainThread();

        return _textView;
    }
}
