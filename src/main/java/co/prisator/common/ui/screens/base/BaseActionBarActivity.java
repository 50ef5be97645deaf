/*
 * Base activity that registers itself as the application's current activity while resumed and
 * posts LeavingKnownActvitiesEvent on pause unless the user is moving to another activity of this
 * family. A move stays inside the family when a BaseActivityLoadIntent is launched, or when an
 * activity opened by one finishes. Launches default to a slide-up animation, and finish slides
 * down only for activities opened from a known activity. Fragment helpers delegate to
 * FragmentUtils with the support fragment manager.
 */
package co.prisator.common.ui.screens.base;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import co.prisator.common.CommonApplication;
import co.prisator.common.EventBus;
import co.prisator.common.R;
import co.prisator.common.utils.FragmentUtils;

import org.a.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Template activity for apps that depend on BaseActionBar. Fragment management, navigation, and
 * event handling are handled by this class.
 */
public class BaseActionBarActivity extends AppCompatActivity {
    private static final Logger Log = LoggerFactory.getLogger(BaseActionBarActivity.class);

    private boolean _destroyed = false;
    /**
     * True when the launching intent carried the LOADED_FROM_BASE_ACTIVITY extra, which
     * BaseActivityLoadIntent adds when started from a BaseActionBarActivity.
     */
    private boolean _loadedFromKnownActivity = false;
    /**
     * Set just before leaving for a known activity and cleared in onResume; while true, onPause
     * posts no leaving event.
     */
    private boolean _loadingKnownActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the application is initialized before the framework
        // restores any saved state.
        initializeAppOnCreate();
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("LOADED_FROM_BASE_ACTIVITY", false)) {
            _loadedFromKnownActivity = true;
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.info(getClass().getSimpleName() + " onResume");
        _loadingKnownActivity = false;
        // Paired with the null set in onPause.
        CommonApplication.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        CommonApplication.getInstance().setCurrentActivity(null);
        Log.info(getClass().getSimpleName() + " onPause");
        // Example: starting B with a BaseActivityLoadIntent sets the flag, so this pause posts
        // nothing; starting B with a plain Intent, or going to the background, posts the event.
        if (!_loadingKnownActivity) {
            EventBus.getInstance().post(new LeavingKnownActvitiesEvent());
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        _destroyed = true;
        super.onDestroy();
    }

    public void startActivity(Intent i, boolean animated) {
        Bundle animationOptions = null;
        if (animated) {
            animationOptions = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_up, R.anim.stay)
                                              .toBundle();
        }
        if (i instanceof BaseActivityLoadIntent) {
            _loadingKnownActivity = true;
        }
        // A request code of -1 makes this a plain launch with no result delivered back.
        super.startActivityForResult(i, -1, animationOptions);
    }

    public void startActivityForResult(Intent i, int requestCode, boolean animated) {
        Bundle animationOptions = null;
        if (animated) {
            animationOptions = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.slide_up, R.anim.stay)
                                              .toBundle();
        }
        if (i instanceof BaseActivityLoadIntent) {
            _loadingKnownActivity = true;
        }
        super.startActivityForResult(i, requestCode, animationOptions);
    }

    public void finishAnimated(boolean animated) {
        // Finishing an activity opened by a known activity returns to a known one, so the flag is
        // set before finish leads to onPause.
        if (_loadedFromKnownActivity) {
            _loadingKnownActivity = true;
        }
        super.finish();
        if (animated) {
            // The screen underneath stays while this one slides down; it is called right after
            // finish so the transition applies to this exit.
            overridePendingTransition(R.anim.stay, R.anim.slide_down);
        }
    }

    @Override
    public void startActivity(Intent i) {
        startActivity(i, true);
    }

    @Override
    public void startActivityForResult(Intent i, int requestCode) {
        startActivityForResult(i, requestCode, true);
    }

    @Override
    public void finish() {
        // Finish is animated only when this activity was opened from a known activity.
        finishAnimated(_loadedFromKnownActivity);
    }

    public FlowManager getFlow() {
        return CommonApplication.getInstance().getFlow();
    }

    public boolean isActivityDestroyed() {
        return _destroyed;
    }

    public String describeUIConfiguration() {
        return "none";
    }

    public void addFragments(Pair<Integer, Fragment>... fragmentPairs) {
        FragmentUtils.addFragments(getSupportFragmentManager(), fragmentPairs);
    }

    public void showFragment(Fragment fragment, Fragment... additionalFragments) {
        FragmentUtils.showFragment(getSupportFragmentManager(), fragment, additionalFragments);
    }

    public void showFragments(Fragment... fragments) {
        FragmentUtils.showFragments(getSupportFragmentManager(), fragments);
    }

    public void hideFragments(Fragment... fragments) {
        FragmentUtils.hideFragments(getSupportFragmentManager(), fragments);
    }

    public static class LeavingKnownActvitiesEvent {
    }

    protected void initializeAppOnCreate() {
        CommonApplication.getInstance().initialize();
    }
}
