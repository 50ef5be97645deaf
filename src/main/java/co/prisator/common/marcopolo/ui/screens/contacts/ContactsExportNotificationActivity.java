/*
 * Shows a screen asking the user to accept contact export terms, with tappable terms-of-service
 * and privacy-policy phrases inside one text view. Next, from either the button or the action-bar
 * menu, runs handleNext. handleNext records acceptance in preferences and submits a background
 * task that refreshes unregistered users and, unless the existing-user flag is set, creates
 * one-to-one conversations with registered contacts. It then starts the next onboarding screen and
 * finishes with RESULT_OK. Analytics events fire on show, on Next and on each link tap, and an
 * Appsee session starts when enabled.
 */
package co.prisator.common.marcopolo.ui.screens.contacts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.prisator.common.CommonApplication;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.invites.InviteUtils;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.marcopolo.ui.screens.onboardingPlayer.OnboardingPlayerActivity;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.User;
import co.prisator.common.ui.screens.base.BaseActionBarActivity;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.common.utils.StringUtils;
import co.prisator.hbmx.tasks.Task;

import com.appsee.Appsee;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactsExportNotificationActivity extends BaseActionBarActivity {
    static final Logger Log = LoggerFactory.getLogger(ContactsExportNotificationActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar_solid));
        getSupportActionBar().setTitle(R.string.contacts_export_title);
        ActivityUtils.setBackVisible(this, false);

        setContentView(R.layout.contacts_export_notification_activity);

        TextView privacySpan = (TextView)findViewById(R.id.contacts_export_notification_activity_privacy);

        String privacyPolicy = getString(R.string.signup_privacy_policy);
        String termsOfService = getString(R.string.signup_privacy_terms);

        // Terms go into the format first and policy second; the same two strings are then passed
        // to clickifyTextView as the text to make clickable, which ties each span to the words it
        // opens.
        String privacyText = getString(R.string.contacts_export_privacy, new Object[] { termsOfService, privacyPolicy });
        privacySpan.setText(privacyText);
        // Opens the privacy policy through whatever app handles an ACTION_VIEW intent, then logs
        // the analytics event.
        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Log.debug("Policy clicked!");
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-site.example/privacy.html"));
                startActivity(i);
                MPCommonAnalytics.getInstance().viewPrivacyPolicy();
            }
        };
        StringUtils.clickifyTextView(privacySpan, cs, privacyPolicy);

        ClickableSpan cs2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Log.debug("Terms clicked!");
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-site.example/terms.html"));
                startActivity(i);
                MPCommonAnalytics.getInstance().viewTermsOfService();
            }
        };
        StringUtils.clickifyTextView(privacySpan, cs2, termsOfService);

        final Button nextButton = (Button)findViewById(R.id.contacts_export_notification_activity_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before navigating so a second tap cannot run handleNext
                // again while this activity is finishing.
                nextButton.setEnabled(false);
                handleNext();
            }
        });

        MPCommonAnalytics.getInstance().findFriendsShow();

        // Each Appsee start uses the current user's XID as its user id and adds one to a session
        // counter kept in preferences.
        if (CommonApplication.getInstance().isAppseeEnabled()) {
            Appsee.start(CommonApplication.getEnvironment().getAppseeToken());
            Appsee.setUserId(User.currentUser().getXID());
            PlatformKeyValueStore preferences = Preferences.getInstance();
            preferences.increment("APPSEE_SESSION_COUNT");
            CommonApplication.getInstance().setAppseeStarted();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu can run many times, so the menu is cleared first to keep a single
        // Next item.
        menu.clear();
        getMenuInflater().inflate(R.menu.next, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        // The menu's Next item takes the same path as the on-screen button.
        if (menuItemId == R.id.next_menu_next) {
            handleNext();
        }
        return super.onOptionsItemSelected(item);
    }

    public void handleNext() {
        MPCommonAnalytics.getInstance().findFriendsNext();

        // Acceptance is stored before the background work starts, so it is recorded even though
        // navigation below does not wait for the task.
        Preferences.getInstance().setBoolean("ACCEPTED_EXPORT_CONTACTS_TERMS", true);
        // The task is submitted and never awaited; this screen navigates away and finishes while
        // the task runs.
        new Task<Void>() {
            @Override
            public Void access() {

                InviteUtils.updateUnregisteredUsers();

                // if existing user, do not initialize 1-1 conversations
                if (!Preferences.getInstance().getBoolean("EXISTING_USER")) {
                    // init conversations with all registered contacts not yet in a 1-1 conversation
                    List<User> registeredContactsNotIn1on1Conversations = (List<User>) (List) User.runQuery(User.getRegisteredContactsNotIn1On1ConversationsPreparedQuery(null)).get();
                    for (User user : registeredContactsNotIn1on1Conversations) {
                        Log.info("Autocreating conversation for: " + user.getFullName());
                        // Whether the conversation was found or newly created, its modified
                        // timestamp is forced to 0 and saved.
                        Conversation conversation = Conversation.queryOrCreateByRecipient(user).get();
                        conversation.setModifiedAtMs(0L);
                        conversation.update();
                    }
                }
                return null;
            }
        }.submit();

        // Next screen: suggested friends when SMS is supported, otherwise the onboarding player at
        // its LOGIN location if that experience is enabled, else the flow's home activity.
        if (CommonApplication.getEnvironment().isSmsSupported()) {
            Intent suggestedFriendsIntent = new Intent(this, SuggestedFriendsActivity.class);
            startActivity(suggestedFriendsIntent);
        } else {
            if (OnboardingPlayerActivity.experienceEnabled()) {
                Intent intent = OnboardingPlayerActivity.buildStartIntent(this, null, OnboardingPlayerActivity.Location.LOGIN);
                startActivity(intent);
            } else {
                startActivity(new Intent(this, getFlow().getHomeActivity()));
            }
        }

        // The result is set before finish so a caller that started this screen for a result sees
        // success.
        setResult(RESULT_OK);
        finish();
    }
}
