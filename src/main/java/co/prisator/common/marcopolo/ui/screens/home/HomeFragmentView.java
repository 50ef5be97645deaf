/*
 * Builds the home screen from a layout and exposes its child views to the owning fragment through
 * package-level getters. The constructor subscribes this view to two observables: the connection
 * status drives a connectivity banner, and the fragment's promptToRate flag shows or hides the
 * rating prompt. The banner and the toolbar elevation change together, so the banner sits flush
 * against the bar while it shows. A sequence counter ties each delayed auto-hide to the banner it
 * was scheduled for, so a newer banner is never hidden by an older timer.
 */
package co.prisator.common.marcopolo.ui.screens.home;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import co.prisator.common.CommonApplication;
import co.prisator.common.hbmx.ConnectionManager;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.ui.screens.invites.HomeInviteView;
import co.prisator.common.marcopolo.ui.widgets.ThreeDotProgressView;
import co.prisator.common.observable.ViewObservable;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.hbmx.mp.ConnectionStatus;

import rx.functions.Action1;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeFragmentView extends FrameLayout {

    private static final Logger Log = LoggerFactory.getLogger(HomeFragmentView.class);

    /*Invariant*******/ private final Context _context;

    /*Invariant*******/ private final HomeFragment _fragment;

    /*Invariant*******/ private final ViewObservable _viewObservable;

    /*Invariant*******/ private final ConversationsGridView _conversationsGrid;

    /*Invariant*******/ private final View _connectivityNotificationView;

    /*Invariant*******/ private final TextView _connectivityNotificationTextView;

    /*Invariant*******/ private final ImageButton _promptToRateHideButton;

    /*Invariant*******/ private final View _addFriendsButton;

    /*Invariant*******/ final View _promptToRateView;

    /*Invariant*******/ private final HomeInviteView _homeInviteView;

    /*Invariant*******/ private final ThreeDotProgressView _progressView;

    /*Invariant*******/ private final Toolbar _toolbar;

    /**
     * Counts banner displays so that a pending auto-hide can tell whether its banner has since
     * been replaced.
     */
    private int _connectivityNotificationSeq;

    /*package*/ HomeFragmentView(Context context, HomeFragment fragment) {
        super(context);

        _context = context;
        _fragment = fragment;

        _viewObservable = new ViewObservable(this);

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view puts the inflated children inside it, so the findViewById calls
        // below can resolve them.
        layoutInflater.inflate(R.layout.home_fragment_view, this, true);

        _conversationsGrid = (ConversationsGridView)findViewById(R.id.home_fragment_conversations_grid);
        _connectivityNotificationView = findViewById(R.id.home_fragment_connectivity_notification);
        _connectivityNotificationTextView = (TextView)findViewById(R.id.home_fragment_connectivity_notification_text);
        _promptToRateHideButton = (ImageButton)findViewById(R.id.home_fragment_rating_prompt_hide_button);
        _addFriendsButton = findViewById(R.id.home_fragment_add_friends_button);
        _promptToRateView = findViewById(R.id.home_fragment_rating_prompt);
        _homeInviteView = (HomeInviteView) findViewById(R.id.home_fragment_invite);
        _progressView = (ThreeDotProgressView)findViewById(R.id.home_fragment_progress);
        _toolbar = (Toolbar)findViewById(R.id.home_fragment_toolbar);

        TextView promptToRate = (TextView) findViewById(R.id.home_fragment_rating_prompt_txt);
        String appName = CommonApplication.getEnvironment().getAppName();
        // The rating prompt text is filled with the application name taken from the environment at
        // construction time.
        promptToRate.setText(context.getString(R.string.home_rating_prompt, appName));

        // The subscriptions go to a second ViewObservable created here, separate from the one
        // getViewObservable returns, and both are bound to this view.
        ViewObservable viewObservable = new ViewObservable(this);
        viewObservable.bind(ConnectionManager.getInstance().connectionStatus, new Action1<ConnectionStatus>() {
            @Override
            public void call(ConnectionStatus connectionStatus) {
                applyConnectionStatus(connectionStatus);
            }
        });
        // The rating prompt uses GONE rather than INVISIBLE, so it takes no layout space when
        // hidden.
        viewObservable.bind(fragment.promptToRate, new Action1<Boolean>() {
            @Override
            public void call(Boolean promptToRate) {
                _promptToRateView.setVisibility(promptToRate ? VISIBLE : GONE);
            }
        });
    }

    /*package*/ ConversationsGridView getConversationsGrid() {
        return _conversationsGrid;
    }

    /*package*/ ViewObservable getViewObservable() {
        return _viewObservable;
    }

    /*package*/ View getPromptToRateButton() {
        return _promptToRateView;
    }

    /*package*/ ImageButton getPromptToRateHideButton() {
        return _promptToRateHideButton;
    }

    /*package*/ View getAddFriendsButton() {
        return _addFriendsButton;
    }

    /*package*/ HomeInviteView getHomeInvites() {
        return _homeInviteView;
    }

    /*package*/ Toolbar getToolbar() {
        return _toolbar;
    }

    /*package*/ ThreeDotProgressView getProgressView() {
        return _progressView;
    }

    /**
     * Maps each connection status to a banner action. Statuses not listed in the switch leave the
     * banner unchanged.
     */
    final void applyConnectionStatus(ConnectionStatus status) {
        switch (status) {
            case CONNECTED:
                // The "connected" banner appears only if a banner is already showing, for example
                // after OFFLINE. A connection that was never lost shows nothing.
                if (_connectivityNotificationView.getVisibility() == View.VISIBLE) {
                    // Show the connected notification for 2 seconds before hiding.
                    showConnectivityNotification(
                            _context.getString(R.string.conversation_internet_connected),
                            _context.getResources().getColor(R.color.connection_status_connected),
                            true);
                }
                break;

            // The offline banner is shown without auto-hide. It stays up until a CONNECTED
            // banner's timer or a STUCK or SLOW_PROGRESS status removes it.
            case OFFLINE:
                showConnectivityNotification(
                        _context.getString(R.string.conversation_internet_not_connected),
                        _context.getResources().getColor(android.R.color.holo_red_light),
                        false);
                break;

            case STUCK:
            case SLOW_PROGRESS:
                hideConnectivityNotification();
                break;
        }
    }

    /**
     * Shows the banner with the given text and background, and flattens the toolbar beneath it.
     * Each call takes a new sequence number.
     */
    private void showConnectivityNotification(String text, int color, boolean autohide) {
        _connectivityNotificationTextView.setText(text);
        _connectivityNotificationView.setBackgroundColor(color);
        _connectivityNotificationView.setVisibility(VISIBLE);

        // Example: a CONNECTED banner takes seq 3 and schedules a hide. An OFFLINE banner then
        // arrives within 2 seconds and takes seq 4. When the timer fires it sees 3 != 4 and leaves
        // the offline banner showing.
        final int seq = ++_connectivityNotificationSeq;
        if (autohide) {
            // Auto-hide runs after 2000 ms, unless a newer banner has been shown in the
            // meantime.
            ActivityUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (seq == _connectivityNotificationSeq) {
                        hideConnectivityNotification();
                    }
                }
            }, 2000L);
        }

        // When the connectivity notification will be visible, we want the
        // toolbar elevation to be 0f. Changes the elevation of the toolbar to 0f
        // when the connectivity notification view is visible.
        AppCompatActivity activity = (AppCompatActivity)_fragment.getActivity();
        // The fragment may not be attached to an activity, and in that case the elevation is left
        // untouched.
        if (activity != null) {
            activity.getSupportActionBar().setElevation(0f);
        }
    }

    /**
     * Hides the banner and restores the toolbar shadow. Calling it while the banner is already
     * hidden just sets the same state again.
     */
    final void hideConnectivityNotification() {
        _connectivityNotificationView.setVisibility(GONE);

        // When the connectivity notification won't be visible, we want the
        // toolbar elevation to have a positive value. Changes the elevation of the toolbar to 4dp
        // when the connectivity notification view is hidden.
        AppCompatActivity activity = (AppCompatActivity)_fragment.getActivity();
        if (activity != null) {
            final float elevationDP = 4f;
            // Converts 4dp to pixels for the current screen density. At density 2.0 this gives 8
            // pixels.
            float elevationPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    elevationDP,
                    getResources().getDisplayMetrics());
            activity.getSupportActionBar().setElevation(elevationPixels);
        }
    }

}
