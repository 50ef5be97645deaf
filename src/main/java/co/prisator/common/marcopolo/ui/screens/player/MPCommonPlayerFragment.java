/*
 * Adds skip and rewind controls, swipe gestures and tap reporting on top of the base player, and
 * marks a message viewed once it starts playing. onCreateView looks up the feedback overlays and
 * buttons, wires the buttons and a gesture detector on the video surface, and must run before any
 * skip, rewind or fast-forward callback, since those use the views it stores. skipForward and
 * rewind call the base behavior and then flash their overlay. The fast-forward toggle both drives
 * and mirrors the base fast-forward state. Single taps go to an optional OnPlayerTouchedListener.
 */
package co.prisator.common.marcopolo.ui.screens.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.ui.AnimationAdapter;
import co.prisator.common.ui.screens.player.PlayerFragment;
import co.prisator.common.ui.widgets.ViewGestureDetector;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.hbmx.VideoPlaybackState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPCommonPlayerFragment extends PlayerFragment {
    private static final Logger Log = LoggerFactory.getLogger(MPCommonPlayerFragment.class);

    /**
     * Overlays flashed after a rewind or skip; they are shown fully opaque and faded to GONE by
     * rewind and skipForward.
     */
    View _rewindFeedback;
    View _skipForwardFeedback;

    ToggleButton _fastForward;
    private ImageButton _rewind;

    private ViewGestureDetector _gestureDetector;

    /**
     * Optional receiver of single taps on the video; null means taps are consumed and ignored.
     */
    OnPlayerTouchedListener _listener;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        _rewindFeedback = view.findViewById(R.id.player_fragment_skip_back_feedback);
        _skipForwardFeedback = view.findViewById(R.id.player_fragment_skip_forward_feedback);

        _rewind = (ImageButton) view.findViewById(R.id.player_fragment_rewind);
        _fastForward = (ToggleButton) view.findViewById(R.id.player_fragment_fast_forward);



        _rewind.setVisibility(View.VISIBLE);
        // The button routes through this class's rewind, so a click shows the same overlay
        // feedback as a right swipe.
        _rewind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                rewind();
            }
        });

        _fastForward.setVisibility(View.VISIBLE);
        _fastForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The toggle's checked state drives the fast forward state.
                fastForward(_fastForward.isChecked());
            }
        });

        // Swiping left skips forward and swiping right rewinds, both with overlay feedback; double
        // tap, pinch and long press are left empty.
        _gestureDetector = new ViewGestureDetector(_textureView, new ViewGestureDetector.GestureListener() {
            public void onLeftSwipe() {
                skipForward();
            }

            @Override
            public void onRightSwipe() {
                rewind();
            }

            @Override
            public void onDoubleTap() {
            }

            @Override
            public void onPinchIn() {
            }

            @Override
            public void onPinchOut() {
            }

            @Override
            public boolean onSingleTapUp() {
                // Always returns true, so the tap counts as handled even when no listener is set.
                if(_listener!=null) _listener.onPlayerTouched();
                return true;
            }

            @Override
            public void onLongPress() {
            }
        });

        return view;
    }

    @Override
    protected void onPlayStateChanged(final VideoPlaybackState state) {
        DevUtils.AssertMainThread();
        super.onPlayStateChanged(state);

        // The viewed mark is applied on every change into PLAYING, including replays; the bot
        // analytics fires only for test-bot conversations with a loaded video and records whether
        // the current user made the message.
        Message message = this.message.get();
        if(state == VideoPlaybackState.PLAYING && message != null) {
            message.markAsViewed();

            Conversation c = message.getConversation();

            if(c != null && c.isTestBot() && _video != null) {

                User creator = message.getCreator();
                boolean isUser = creator != null && creator.isCurrentUser();

                MPCommonAnalytics.getInstance().botVideoPlay(isUser, _video.getXID());
            }
        }
    }

    @Override
    protected void onFastForwardStateChanged(boolean fastForward) {
        DevUtils.AssertMainThread();

        // Keeps the toggle in step when fast forward is changed elsewhere; setChecked does not
        // fire the click listener, so this does not call fastForward again.
        _fastForward.setChecked(fastForward);

        super.onFastForwardStateChanged(fastForward);
    }

    @Override
    public void skipForward() {
        super.skipForward();

        // The overlay is reset to full alpha and shown at once, then a 500 ms fade from 1 to 0 is
        // handed to ActivityUtils.runOnUiThread with 1000 as its second argument, and the overlay
        // goes GONE when the fade ends.
        _skipForwardFeedback.setAlpha(1.0f);
        _skipForwardFeedback.setVisibility(View.VISIBLE);

        ActivityUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Animation alpha = new AlphaAnimation(1.0f, 0.0f);
                alpha.setDuration(500);
                alpha.setAnimationListener(new AnimationAdapter() {
                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        _skipForwardFeedback.setVisibility(View.GONE);
                    }
                });

                _skipForwardFeedback.startAnimation(alpha);
            }
        }, 1000);
    }

    @Override
    public void rewind() {
        super.rewind();

        // Same show-then-fade sequence as skipForward, on the rewind overlay.
        _rewindFeedback.setAlpha(1.0f);
        _rewindFeedback.setVisibility(View.VISIBLE);

        ActivityUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Animation alpha = new AlphaAnimation(1.0f, 0.0f);
                alpha.setDuration(500);
                alpha.setAnimationListener(new AnimationAdapter() {
                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        _rewindFeedback.setVisibility(View.GONE);
                    }
                });

                _rewindFeedback.startAnimation(alpha);
            }
        }, 1000);
    }

    /**
     * Replaces any earlier listener; pass null to stop tap callbacks.
     */
    public void setOnPlayerTouchedListener(OnPlayerTouchedListener listener) {
        _listener = listener;
    }

    public interface OnPlayerTouchedListener {
        void onPlayerTouched();
    }
}
