/*
 * One page of the tile carousel. Its arguments bundle holds an image index, a starting scale and
 * the full image array. onCreateView loads the chosen image with Fresco and applies the starting
 * scale to the cell's root layout. The pager adapter later uses that root to rescale the cell
 * while scrolling.
 */
package co.prisator.common.marcopolo.ui.screens.groups;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import co.prisator.common.marcopolo.R;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class GroupNameAndIconCarouselCell extends Fragment {
    private SimpleDraweeView _imageView;
    private GroupNameAndIconCarouselCellLayout _layoutRoot;

    /**
     * Arguments go into a Bundle through Fragment.instantiate, so the fragment manager can rebuild
     * the cell with the same values. pos arrives already reduced modulo the array length by the
     * adapter.
     */
    public static Fragment newInstance(Context context, int pos, float scale, int[] imageIds) {
        Bundle b = new Bundle();
        b.putInt("pos", pos);
        b.putFloat("scale", scale);
        b.putIntArray("imageIds", imageIds);

        return Fragment.instantiate(context, GroupNameAndIconCarouselCell.class.getName(), b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container, no view is created and _layoutRoot stays null.
        if (container == null) {
            return null;
        }

        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.group_name_and_icon_carousel_cell, container, false);

        _imageView = (SimpleDraweeView) rootView.findViewById(R.id.group_name_and_icon_carousel_cell_content);
        _layoutRoot = (GroupNameAndIconCarouselCellLayout) rootView.findViewById(R.id.group_name_and_icon_carousel_cell_root);

        // Retrieve arguments
        int pos = getArguments().getInt("pos");

        // Set display image
        ImageRequest imageRequest = ImageRequestBuilder
            .newBuilderWithResourceId(getArguments().getIntArray("imageIds")[pos])
            .build();

        // Animated resources start playing as soon as they load.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
            .setImageRequest(imageRequest)
            .setAutoPlayAnimations(true)
            .build();

        _imageView.setController(controller);

        float scale = getArguments().getFloat("scale");
        // Starting scale from the adapter: 1 for the page shown, 0.7 for the others; scrolling
        // then changes it live.
        _layoutRoot.setScaleBoth(scale);

        return rootView;
    }

    /**
     * Null until onCreateView has run with a container; the adapter's lookup passes that null
     * through.
     */
    GroupNameAndIconCarouselCellLayout getLayoutRoot() {
        return _layoutRoot;
    }
}
