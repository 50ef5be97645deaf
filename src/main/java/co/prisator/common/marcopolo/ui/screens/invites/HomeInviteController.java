/*
 * Decides whether the home screen shows invite suggestions or an "add friends" banner, and when it
 * shows suggestions, feeds users to a HomeInviteView one at a time. The controller registers
 * itself as the view's callback: a skip adds the shown user's ID to a skip list, and an invite
 * sends the invite first; both then query the next suggestion. The skip list is loaded from
 * preferences in the constructor, grows in memory, and is written back only by destroy(). Every
 * public entry point asserts the main thread, and query results come back on main before any view
 * is touched.
 */
package co.prisator.common.marcopolo.ui.screens.invites;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.view.View;

import co.prisator.common.features.FeatureManager;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.invites.InviteUtils;
import co.prisator.common.marcopolo.logging.MPAppseeAnalytics;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.User;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.PhoneUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.hbmx.mp.InviteBatch;
import co.prisator.hbmx.mp.InviteSource;
import co.prisator.hbmx.tasks.TaskResult;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeInviteController implements HomeInviteView.Callback {

    private static final Logger Log = LoggerFactory.getLogger(HomeInviteController.class);

    @VisibleForTesting
    static final long DELAY_BETWEEN_INVITES_SECONDS = TimeUnit.DAYS.toSeconds(1);

    // invariant
    @NonNull private final View _addFriendsBanner;
    // invariant
    @NonNull final HomeInviteView _view;
    // invariant at destroy
    @NonNull ArrayList<Integer> _skipList;
    // invariant at destroy
    @NonNull private final Activity _activity;

    @VisibleForTesting @Nullable User _user;

    public HomeInviteController(@NonNull Activity activity, @NonNull HomeInviteView inviteView, @NonNull View addFriendsBanner) {
        _activity = activity;
        _view = inviteView;
        _view.setCallback(this);
        _addFriendsBanner = addFriendsBanner;
        // The unchecked cast assumes that the stored object, when present, is the list that
        // destroy() saved.
        _skipList = (ArrayList<Integer>)Preferences.getInstance().getObject("HOME_SCREEN_INVITE_SKIP_LIST");
        if (_skipList == null) {
            _skipList = new ArrayList<Integer>();
        }
    }

    @Override
    public void skip() {
        DevUtils.AssertMainThread();

        MPAppseeAnalytics.track("HS Invite - SKIPPING");

        // invite ids should always be non-null at this point.
        //noinspection ConstantConditions
        _skipList.add(_user.getID());

        loadNextUser();
    }

    @Override
    public void invite(@NonNull User user) {
        DevUtils.AssertMainThread();

        MPAppseeAnalytics.track("HS Invite - INVITING");

        // Continue loading the next user after invite has been sent.
        InviteUtils.sendInviteSingleImmediate(user, InviteSource.HOME_SCREEN, InviteBatch.HOME_CLIENT, null, false).completeOnMain(new TaskResult<Conversation>() {
            @Override
            public void onResult(Conversation value) {
                loadNextUser();
            }
        });
    }

    /**
     * Example: a user who signed up three hours ago and skipped the signup suggestions gets
     * invites only when the dayZeroHSInvites feature is on. Otherwise the add-friends banner
     * shows. Devices without telephony always get the banner.
     */
    public void show() {
        DevUtils.AssertMainThread();

        boolean olderThanOneDay = signupOlderThanOneDay();

        final boolean skippedSignupSuggestions = Preferences.getInstance().getBoolean("SKIPPED_SIGNUP_SUGGESTIONS");
        boolean inDayZeroHSInvites = false;
        if (FeatureManager.dayZeroHSInvites.get()) {
            inDayZeroHSInvites = skippedSignupSuggestions;
        }

        final boolean supportsTelephony = PhoneUtils.supportsTelephony(_activity);
        if (supportsTelephony && (olderThanOneDay || inDayZeroHSInvites)) {
            _addFriendsBanner.setVisibility(View.GONE);
            loadNextUser();
        } else {
            Log.info("Skipping HS invites because - supportsTelephony: " + supportsTelephony + " olderThanOneDay: " + olderThanOneDay + " inDayZeroHSInvites: " + inDayZeroHSInvites);
            _addFriendsBanner.setVisibility(View.VISIBLE);
        }
    }

    public void destroy() {
        DevUtils.AssertMainThread();
        // Persists skips under the same key the constructor reads, so skipped users stay excluded
        // across screen instances.
        Preferences.getInstance().setObject("HOME_SCREEN_INVITE_SKIP_LIST", _skipList);
    }

    @VisibleForTesting
    final void loadNextUser() {
        DevUtils.AssertMainThread();

        // Sets the user that appears in the view.
        final int userInviteHomeCap = MPHbmx.getUserManager().getInviteHomeInvitesCap();
        // The query receives the per-user home invite cap, the one-day delay and the current skip
        // list. The callback gets null when no suggestion remains.
        User.queryInviteSuggestion(userInviteHomeCap, DELAY_BETWEEN_INVITES_SECONDS, _skipList).completeOnMain(new TaskResult<User>() {
            @Override
            public void onResult(User user) {
                DevUtils.AssertMainThread();
                _user = user;
                if (_user != null) {
                    _view.setUser(_user);

                    // Log an event we have a user to show.
                    if (_view.getVisibility() == View.GONE) {
                        User.countInviteSuggestions(userInviteHomeCap, DELAY_BETWEEN_INVITES_SECONDS, _skipList).completeInBackground(new TaskResult<Long>() {
                            @Override
                            public void onResult(final Long numSuggestions) {
                                Conversation.queryCount().completeInBackground(new TaskResult<Long>()
                                {
                                    @Override
                                    public void onResult(final Long numConversations) {
                                        MPCommonAnalytics.getInstance().homeScreenInviteShow(numSuggestions, numConversations);
                                    }
                                });
                            }
                        });
                    }

                    _view.setVisibility(View.VISIBLE);

                    // Restores the collapsed or expanded state saved by the view. Since expand and
                    // collapse both write the preference, this also rewrites the same value.
                    if(Preferences.getInstance().getBoolean("HOME_SCREEN_INVITE_COLLAPSED")) {
                        _view.collapse();
                    } else {
                        _view.expand();
                    }
                } else {
                    // User is null, we wrapped.
                    // CountInviteSuggestions to see if any contacts left. If there are, FAtrack Home Screen Invites - Wrap
                    User.countInviteSuggestions(userInviteHomeCap, DELAY_BETWEEN_INVITES_SECONDS, _skipList).completeInBackground(new TaskResult<Long>() {
                        @Override
                        public void onResult(Long numSuggestions) {
                            if (numSuggestions > 0) {
                                MPCommonAnalytics.getInstance().homeScreenInviteWrap(numSuggestions);
                            }
                        }
                    });
                    _view.setVisibility(View.GONE);
                }
            }
        });
    }

    public static boolean signupOlderThanOneDay() {
        User currentUser = User.currentUser();
        long signupDateSec = currentUser.getSignupDateSec();
        // Compares in whole seconds. With signup at T, a time of T+86400 gives false, because the
        // test is strictly greater; T+86401 gives true.
        long secondsNow = System.currentTimeMillis()/1000L;
        long secondsSinceSignUp = secondsNow - signupDateSec;
        long secondsPerDay = TimeUnit.DAYS.toSeconds(1);
        return secondsSinceSignUp > secondsPerDay;
    }
}
