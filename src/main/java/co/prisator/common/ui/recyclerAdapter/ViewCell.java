package co.prisator.common.ui.recyclerAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for View with coalesced adapter.  Use to set FrameLayout wrapper around your view,
 * if needed
 */
public class ViewCell extends FrameLayout {
    private static final Logger Log = LoggerFactory.getLogger(ViewCell.class);

    /**
     * Inflates the given layout resource directly into this FrameLayout, so the inflated view
     * becomes its only child wrapped by this cell.
     */
    public ViewCell(Context context, int resource) {
        super(context);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        li.inflate(resource, this, true);
    }
}
