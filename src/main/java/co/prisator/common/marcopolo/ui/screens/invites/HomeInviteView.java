/*
 * Shows a single invite suggestion as a card that can collapse and expand, with buttons to skip or
 * invite the shown user. Each button press disables both buttons, shows a "skipped" or "sent"
 * overlay, and calls the registered Callback 500 ms later. The controller then answers by calling
 * setUser, which clears the overlay and enables the buttons again. The collapsed state is stored
 * in preferences, so the controller can restore it when it shows the next user. Each action also
 * reports an analytics event.
 */
package co.prisator.common.marcopolo.ui.screens.invites;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.prisator.common.CommonApplication;
import co.prisator.common.features.FeatureManager;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.models.User;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.common.ui.widgets.imageviews.UserImageView;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeInviteView extends RelativeLayout {

    /**
     * Receives the user's choices, each delivered 500 ms after the button press. invite is given
     * the user that is current when the delay ends.
     */
    public interface Callback {
        void skip();

        void invite(User user);
    }

    private static final Logger Log = LoggerFactory.getLogger(HomeInviteView.class);

    // mutable on UiThread
    User _currentUser;
    // invariant
    private View _collapseButton;
    // invariant
    private View _collapsedContainer;
    // invariant
    private View _expandedContainer;
    // invariant
    private TextView _contactScoreView;
    // invariant at destroy
    private UserImageView _userImageView;
    // invariant at destroy
    Callback _callback;
    // invariant at destroy
    View _inviteButton;
    // invariant at destroy
    View _skipButton;
    // invariant at destroy
    private TextView _userName;
    // invariant at destroy
    View _invitesSent;
    // invariant at destroy
    View _invitesSkipped;
    // invariant at destroy
    private View _infoButton;

    public HomeInviteView(@NonNull Context context) {
        super(context);

        init(context);
    }

    public HomeInviteView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public HomeInviteView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    /**
     * Runs from every constructor, so views built in code and views inflated from XML get the same
     * children and listeners.
     */
    private void init(@NonNull Context context) {
        DevUtils.AssertMainThread();

        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(R.layout.home_invites_view, this, true);

        _expandedContainer = v.findViewById(R.id.home_invites_expanded);

        _collapsedContainer = v.findViewById(R.id.home_invites_collapsed);

        _userImageView = (UserImageView)v.findViewById(R.id.home_invites_user_img);

        _userName = (TextView)v.findViewById(R.id.home_invites_user_name);

        _skipButton = v.findViewById(R.id.home_invites_skip);

        _inviteButton = v.findViewById(R.id.home_invites_invite);

        _infoButton = v.findViewById(R.id.home_invites_info);

        _collapseButton = v.findViewById(R.id.home_invites_collapse);

        _invitesSkipped = v.findViewById(R.id.home_invites_skipped);

        _invitesSent = v.findViewById(R.id.home_invites_sent);

        _contactScoreView = (TextView) v.findViewById(R.id.home_invites_contact_score);

        // View elevation exists only from API 21, so older devices get flat buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _inviteButton.setElevation(10.0F);
            _skipButton.setElevation(10.0F);
        }

        _collapseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MPCommonAnalytics.getInstance().homeScreenInviteCollapse();
                collapse();
            }
        });

        _collapsedContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MPCommonAnalytics.getInstance().homeScreenInviteExpand();
                expand();
            }
        });

        _skipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                MPCommonAnalytics.getInstance().homeScreenInviteSkip();

                // Disabling both buttons blocks repeat taps until setUser enables them again for
                // the next user. If no callback is set, they stay disabled.
                _skipButton.setEnabled(false);
                _inviteButton.setEnabled(false);
                _invitesSkipped.setVisibility(View.VISIBLE);

                // Give the user 500 millis to see the invite animation
                ActivityUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (_callback != null) {
                            _callback.skip();
                        }
                    }
                }, 500);
            }
        });

        _inviteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                MPCommonAnalytics.getInstance().homeScreenInviteSend();

                _skipButton.setEnabled(false);
                _inviteButton.setEnabled(false);
                _invitesSent.setVisibility(View.VISIBLE);

                // Give the user 500 millis to see the invite animation
                ActivityUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (_callback != null) {
                            // Passes _currentUser as it stands when the runnable runs, not as it
                            // was when the button was tapped.
                            _callback.invite(_currentUser);
                        }
                    }
                }, 500);
            }
        });

        _infoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                MPCommonAnalytics.getInstance().homeScreenInviteInfo();

                String infoTitle = CommonApplication.getInstance().getString(R.string.home_invite_info_title);
                // The dialog message is formatted with the application name.
                String infoMessage = CommonApplication.getInstance().getString(R.string.home_invite_info_message, CommonApplication.getEnvironment().getAppName());
                DialogBuilder.showAlert(infoTitle, infoMessage);
            }
        });

        _userImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                MPCommonAnalytics.getInstance().homeScreenInvitePhoto();
            }
        });
    }

    public void expand(){
        DevUtils.AssertMainThread();

        _collapsedContainer.setVisibility(View.GONE);
        _expandedContainer.setVisibility(View.VISIBLE);

        // Saves the expanded state under the key that HomeInviteController reads to restore the
        // card.
        Preferences.getInstance().setBoolean("HOME_SCREEN_INVITE_COLLAPSED", false);
    }

    public void collapse(){
        DevUtils.AssertMainThread();

        _collapsedContainer.setVisibility(View.VISIBLE);
        _expandedContainer.setVisibility(View.GONE);

        Preferences.getInstance().setBoolean("HOME_SCREEN_INVITE_COLLAPSED", true);
    }

    /**
     * Always clears both overlays and enables both buttons, even for null. A null user keeps the
     * previous name and image on screen and hides the score.
     */
    public void setUser(@Nullable User user){
        DevUtils.AssertMainThread();

        _invitesSkipped.setVisibility(View.GONE);
        _invitesSent.setVisibility(View.GONE);
        _skipButton.setEnabled(true);
        _inviteButton.setEnabled(true);
        if (user != null) {
            _currentUser = user;
            _userName.setText(user.getFullName());
            _userImageView.setUser(user);
        }

        // Only show score if we're actually showing a user
        if (user != null && FeatureManager.showContactScores.get()) {
            _contactScoreView.setVisibility(View.VISIBLE);
            _contactScoreView.setText(String.valueOf(user.getContactQuality()));
        } else {
            _contactScoreView.setVisibility(View.GONE);
        }
    }

    public void setCallback(Callback callback){
        DevUtils.AssertMainThread();

        _callback = callback;
    }
}
