/*
 * Fragment base that turns resume, pause and hidden-state changes into onShown and onHidden
 * callbacks, fired only after the view exists, and tracks a combined hidden-or-paused state. Child
 * fragments registered through setManagedChildFragments are shown and hidden with this fragment
 * through the child fragment manager. Launch helpers add the same slide-up animation as the
 * activity base, and the child fragment manager is reset on detach.
 */
package co.prisator.common.ui.screens.base;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import co.prisator.common.CommonApplication;
import co.prisator.common.R;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.FragmentUtils;

import java.lang.reflect.Field;

import org.a.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseFragment extends Fragment {
    private static final Logger Log = LoggerFactory.getLogger(BaseFragment.class);

    /**
     * Set in onViewCreated and never cleared in this class.
     */
    private boolean _viewCreated;
    /**
     * True while paused when visible, or while hidden; starts false, before any resume.
     */
    private boolean _hiddenOrPaused;
    /**
     * Null until set; when set, these are shown and hidden along with this fragment by
     * onHiddenChanged.
     */
    private BaseFragment[] _managedChildFragments;

    public void setManagedChildFragments(BaseFragment... fragmentList) {
        // Must run on the main thread, the same thread that reads the array in onHiddenChanged.
        DevUtils.AssertMainThread();
        _managedChildFragments = fragmentList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Log.trace(getClass().getSimpleName() + " create view, savedInstanceState=" + savedInstanceState);
        return view;
    }

    @Override
    public void onViewCreated(View viewCreated, Bundle savedInstanceState) {
        super.onViewCreated(viewCreated, savedInstanceState);
        _viewCreated = true;
        Log.trace(getClass().getSimpleName() + " view created, savedInstanceState=" + savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.trace(getClass().getSimpleName() + " attached");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clear the child fragment manager so a re-attached fragment does not reuse a stale one
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        }
        catch(NoSuchFieldException e) {
            // A missing field or denied access fails detach with an unchecked exception instead of
            // leaving the old manager in place.
            throw new RuntimeException(e);
        }
        catch(IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        Log.trace(getClass().getSimpleName() + " detached");
    }

    @Override
    public void onResume() {
        // A hidden fragment stays hidden on resume, so onShown fires only for a visible fragment
        // whose view exists, and before super.onResume.
        if(!isHidden()) {
            _hiddenOrPaused = false;

            if(_viewCreated) {
                onShown();
            }
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        // Mirrors onResume: a hidden fragment was already counted as hidden, so pausing it changes
        // nothing.
        if(!isHidden()) {
            _hiddenOrPaused = true;

            if(_viewCreated) {
                onHidden();
            }
        }

        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.trace(getClass().getSimpleName() + " hidden=" + hidden);

        // Showing clears the flag first, then calls onShown and shows managed children; hiding
        // does the reverse, calling onHidden and hiding children before setting the flag.
        if(!hidden) {
            _hiddenOrPaused = false;

            if(_viewCreated) {
                onShown();

                if(_managedChildFragments != null)
                    showFragments(_managedChildFragments);
            }
        }
        else {
            if(_viewCreated) {
                onHidden();

                if(_managedChildFragments != null)
                    hideFragments(_managedChildFragments);
            }

            _hiddenOrPaused = true;
        }

        super.onHiddenChanged(hidden);
    }

    /**
     * Hooks for subclasses; empty by default.
     */
    public void onShown() {}

    public void onHidden() {}

    public boolean isHiddenOrPaused() {
        DevUtils.AssertMainThread();
        return _hiddenOrPaused;
    }

    public void startActivity(Intent intent, boolean animate) {
        Bundle animationOptions = null;
        if(animate) {
            animationOptions = ActivityOptions.makeCustomAnimation(getContext(), R.anim.slide_up, R.anim.stay).toBundle();
        }
        // Hands the options bundle, or null for no custom animation, to Fragment.startActivity.
        startActivity(intent, animationOptions);
    }

    public void startActivityForResult(Intent intent, int requestCode, boolean animate) {
        Bundle animationOptions = null;
        if(animate) {
            animationOptions = ActivityOptions.makeCustomAnimation(getContext(), R.anim.slide_up, R.anim.stay).toBundle();
        }
        startActivityForResult(intent, requestCode, animationOptions);
    }

    @Override
    public void startActivity(Intent intent) {
        // Plain launches from a fragment are animated by default.
        startActivity(intent, true);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode, true);
    }

    public void addFragments(Pair<Integer, Fragment>... fragmentPairs) {
        // Uses the child fragment manager, so fragments added here are nested in this one rather
        // than in the activity.
        FragmentUtils.addFragments(getChildFragmentManager(), fragmentPairs);
    }

    public void showFragments(Fragment... fragments) {
        FragmentUtils.showFragments(getChildFragmentManager(), fragments);
    }

    public void hideFragments(Fragment... fragments) {
        FragmentUtils.hideFragments(getChildFragmentManager(), fragments);
    }

    public void showToast(int resourceId, int duration) {
        // Uses the application context, so the toast does not depend on this fragment being
        // attached.
        CommonApplication application = CommonApplication.getInstance();
        Context appContext = application.getApplicationContext();
        Toast.makeText(appContext, appContext.getString(resourceId), duration).show();
    }
}
