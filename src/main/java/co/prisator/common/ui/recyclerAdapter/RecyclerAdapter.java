/*
 * Base RecyclerView adapter that keeps the hosting activity and pairs each full refresh with an
 * overridable hook: notifyChanged and notifyInvalidated both call notifyDataSetChanged, then
 * onChanged or onInvalidated. Its ViewHolder hands back the row view typed as ViewType.
 */
package co.prisator.common.ui.recyclerAdapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RecyclerAdapter<ViewType extends View> extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder<ViewType>>
{
    private static final Logger Log = LoggerFactory.getLogger(RecyclerAdapter.class);

    protected final FragmentActivity _activity;

    public RecyclerAdapter(FragmentActivity activity) {
        _activity = activity;
    }

    public FragmentActivity getActivity() {
        return _activity;
    }

    public void onChanged() { }
    public void onInvalidated() { }

    void notifyChanged() {
        notifyDataSetChanged();
        onChanged();
    }

    void notifyInvalidated() {
        notifyDataSetChanged();
        onInvalidated();
    }

    public static class ViewHolder<ViewType extends View> extends RecyclerView.ViewHolder {
        public ViewHolder(ViewType view) {
            super(view);
        }

        @SuppressWarnings("unchecked")
        public ViewType getView() {
            // Unchecked cast; a holder built from a view that is not a ViewType fails with
            // ClassCastException where the result is used.
            return (ViewType) itemView;
        }
    }
}
