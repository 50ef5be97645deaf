/*
 * Fragment that binds a typed listener on attach, taken from the parent fragment when nested and
 * otherwise from the host activity, and drops it on detach.
 */
package co.prisator.common.ui.screens.base;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class BaseFragmentWithListener<LISTENER_TYPE> extends BaseFragment {
    public LISTENER_TYPE _listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented the callback interface
        try {
            Fragment parentFragment = getParentFragment();
            // A nested fragment reports to its parent fragment, not to the activity.
            if(parentFragment != null) {
                _listener = (LISTENER_TYPE) parentFragment;
            }
            else {
                _listener = (LISTENER_TYPE) activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement listener interface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared after detach so the fragment keeps no reference to its old host.
        _listener = null;
    }
}
