/*
 * Guards the match between layouts and the code that reads them. For each listed screen, it
 * inflates one layout into a fresh FrameLayout under that screen's manifest theme. It then looks
 * up every listed id and checks the found view's class by its name. Failures from all layouts go
 * into one list and are reported together, so a single run names every missing view, wrong class
 * and layout that fails to inflate.
 */
package co.prisator.common;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import co.prisator.common.marcopolo.features.TestClientSmsFeature;
import co.prisator.common.marcopolo.ui.screens.chatInfo.ChatInfoActivity;
import co.prisator.common.marcopolo.ui.screens.contacts.AddContactsActivity;
import co.prisator.common.marcopolo.ui.screens.contacts.ContactsExportNotificationActivity;
import co.prisator.common.marcopolo.ui.screens.contacts.SuggestedFriendsActivity;
import co.prisator.common.marcopolo.ui.screens.conversationArchive.ConversationArchiveActivity;
import co.prisator.common.marcopolo.ui.screens.forwardMessage.ForwardMessageActivity;
import co.prisator.common.marcopolo.ui.screens.groupInfo.GroupAddPeopleActivity;
import co.prisator.common.marcopolo.ui.screens.groupInfo.GroupInfoActivity;
import co.prisator.common.marcopolo.ui.screens.groups.GroupCreateActivity;
import co.prisator.common.marcopolo.ui.screens.onboardingPlayer.OnboardingPlayerActivity;
import co.prisator.common.marcopolo.ui.screens.signup.SignupUserInfoActivity;
import co.prisator.common.marcopolo.ui.screens.userProfile.UserProfileActivity;
import co.prisator.marcopolo.kik.ui.screens.home.MPKHomeActivity;
import co.prisator.marcopolo.kik.ui.screens.signup.MPKSignupActivity;
import co.prisator.marcopolo.kik.ui.screens.splash.MPKSplashActivity;
import co.prisator.stubs.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Inflates, under the app's theme, each layout a screen of the main version sets as its content (or
 * fragment) view, and finds in it each view id that screen looks up, as the class the code casts to.
 * Screens set the layouts of their fragments and views too, so each layout names the screen it shows in.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesLayoutTest {
    // Views such as the effects bar and the image views need the app initialised (codecs, Fresco).
    @Rule
    public StandInRule standIn = new StandInRule();

    /**
     * Each check is independent: a layout that fails to inflate adds only its own entry, and the
     * remaining checks still run.
     */
    @Test
    public void screenLayoutsHoldTheViewsTheirScreensLookUp() {
        // Shared by every check; each failure is one line that begins with the layout name and the
        // view id.
        List<String> failures = new ArrayList<>();
        // The phone field is listed twice because it is looked up both as an EditText and as a
        // TextView; one EditText passes both, since isInstance accepts subclasses. The splash logo
        // id is expected here as well as in the splash layout.
        check(failures, MPKSignupActivity.class, R.layout.signup_activity,
                R.id.mp_splash_logo, "android.widget.ImageView",
                R.id.signup_activity_container, "android.view.View",
                R.id.signup_activity_country_spinner, "android.widget.Spinner",
                R.id.signup_activity_export_videos_text_view, "android.widget.TextView",
                R.id.signup_activity_phone_edit_text, "android.widget.EditText",
                R.id.signup_activity_phone_edit_text, "android.widget.TextView",
                R.id.signup_activity_privacy_text_view, "android.widget.TextView",
                R.id.signup_activity_webview, "android.webkit.WebView",
                R.id.signup_activity_welcome_go_button, "android.view.View");
        // The recorder fragment's layout is inflated under the home screen's theme, the screen it
        // shows in. Its custom views are named by full class name, and a name that fails to load
        // is reported as a missing class rather than stopping the run.
        check(failures, MPKHomeActivity.class, R.layout.mp_common_recorder_fragment,
                R.id.mp_common_recorder_fragment_effects, "co.prisator.common.marcopolo.ui.screens.recorder.EffectsView",
                R.id.recorder_fragment_caption_text, "co.prisator.common.ui.screens.recorder.CaptionTextView",
                R.id.recorder_fragment_doodle_view, "co.prisator.common.ui.screens.recorder.DoodleView",
                R.id.recorder_fragment_filter_toast, "co.prisator.common.ui.widgets.ToastView",
                R.id.recorder_fragment_flash_button, "android.widget.ImageButton",
                R.id.recorder_fragment_flip_button, "android.widget.ImageButton",
                R.id.recorder_fragment_texture_view, "co.prisator.common.ui.widgets.GLTextureView");
        // Fast forward must be a ToggleButton while rewind is an ImageButton, and the buffering
        // spinner is a custom progress view.
        check(failures, MPKHomeActivity.class, R.layout.player_fragment,
                R.id.player_fragment_buffering_overlay, "android.view.View",
                R.id.player_fragment_buffering_spinner, "co.prisator.common.ui.widgets.SmileyProgressView",
                R.id.player_fragment_buffering_text_view, "android.widget.TextView",
                R.id.player_fragment_fast_forward, "android.widget.ToggleButton",
                R.id.player_fragment_rewind, "android.widget.ImageButton",
                R.id.player_fragment_skip_back_feedback, "android.view.View",
                R.id.player_fragment_skip_forward_feedback, "android.view.View",
                R.id.player_fragment_texture_view, "co.prisator.common.ui.widgets.GLTextureView");
        // Most onboarding controls only need to be views. The player stub must be a ViewGroup, and
        // the two progress labels must be TextViews.
        check(failures, OnboardingPlayerActivity.class, R.layout.onboarding_player_activity_view,
                R.id.onboarding_player_activity_paused_play, "android.view.View",
                R.id.onboarding_player_activity_playback_control_overlay, "android.view.View",
                R.id.onboarding_player_activity_playback_pause, "android.view.View",
                R.id.onboarding_player_activity_playback_progress, "android.view.View",
                R.id.onboarding_player_activity_playback_progress_bar_left_weight, "android.view.View",
                R.id.onboarding_player_activity_playback_progress_bar_right_weight, "android.view.View",
                R.id.onboarding_player_activity_playback_progress_current, "android.widget.TextView",
                R.id.onboarding_player_activity_playback_progress_remaining, "android.widget.TextView",
                R.id.onboarding_player_activity_playback_skip, "android.view.View",
                R.id.onboarding_player_activity_player_stub, "android.view.ViewGroup",
                R.id.onboarding_player_activity_post_playback_continue, "android.view.View",
                R.id.onboarding_player_activity_post_playback_control_overlay, "android.view.View",
                R.id.onboarding_player_activity_post_playback_replay, "android.view.View",
                R.id.onboarding_player_activity_pre_playback_control_overlay, "android.view.View",
                R.id.onboarding_player_activity_pre_playback_play, "android.view.View",
                R.id.onboarding_player_activity_pre_playback_skip, "android.view.View");
        // Only the logo is looked up in the splash layout.
        check(failures, MPKSplashActivity.class, R.layout.mp_splash_activity,
                R.id.mp_splash_logo, "android.widget.ImageView");
        // The add-people screen looks up a single custom view for selecting users.
        check(failures, GroupAddPeopleActivity.class, R.layout.group_add_people_activity_view,
                R.id.group_add_people_select_users, "co.prisator.common.marcopolo.ui.screens.groups.GroupSelectUsersView");
        // The notifications switch must be the support-library SwitchCompat, the icon a
        // ConversationImageView and the title an EditText.
        check(failures, GroupInfoActivity.class, R.layout.group_info_activity_view,
                R.id.group_info_activity_notifications, "android.view.View",
                R.id.group_info_activity_notifications_img, "android.widget.ImageView",
                R.id.group_info_activity_notifications_switch, "android.support.v7.widget.SwitchCompat",
                R.id.group_info_add_button, "android.view.View",
                R.id.group_info_edit_title, "android.view.View",
                R.id.group_info_icon, "co.prisator.common.ui.widgets.imageviews.ConversationImageView",
                R.id.group_info_leave_button, "android.view.View",
                R.id.group_info_members_list, "co.prisator.common.marcopolo.ui.screens.groupInfo.GroupInfoMemberListView",
                R.id.group_info_title, "android.widget.EditText");
        // Email and name must be EditTexts, while the phone only needs to be a TextView.
        check(failures, UserProfileActivity.class, R.layout.user_profile_activity,
                R.id.user_profile_activity_avatar, "co.prisator.common.ui.widgets.imageviews.UserImageView",
                R.id.user_profile_activity_email, "android.widget.EditText",
                R.id.user_profile_activity_name, "android.widget.EditText",
                R.id.user_profile_activity_phone, "android.widget.TextView");
        // Most chat-info rows only need to be views; their texts and images are typed so that the
        // casts in the screen hold.
        check(failures, ChatInfoActivity.class, R.layout.chat_info_activity,
                R.id.chat_info_activity_avatar, "co.prisator.common.ui.widgets.imageviews.UserImageView",
                R.id.chat_info_activity_block_user, "android.view.View",
                R.id.chat_info_activity_block_user_layout, "android.view.View",
                R.id.chat_info_activity_block_user_text, "android.widget.TextView",
                R.id.chat_info_activity_delete_chat, "android.view.View",
                R.id.chat_info_activity_delete_chat_image, "android.widget.ImageView",
                R.id.chat_info_activity_delete_chat_text, "android.widget.TextView",
                R.id.chat_info_activity_name, "android.widget.TextView",
                R.id.chat_info_activity_start_chat, "android.view.View",
                R.id.chat_info_activity_start_chat_text, "android.widget.TextView",
                R.id.chat_info_unregistered_msg, "android.widget.TextView");
        // All five invite targets share the custom MessengerView class, and the user list is its
        // own list view.
        check(failures, AddContactsActivity.class, R.layout.add_contacts_activity_view,
                R.id.add_contacts_activity_invite_via, "android.view.View",
                R.id.add_contacts_activity_invite_via_fbm, "co.prisator.common.marcopolo.ui.screens.contacts.MessengerView",
                R.id.add_contacts_activity_invite_via_gmail, "co.prisator.common.marcopolo.ui.screens.contacts.MessengerView",
                R.id.add_contacts_activity_invite_via_hangouts, "co.prisator.common.marcopolo.ui.screens.contacts.MessengerView",
                R.id.add_contacts_activity_invite_via_kik, "co.prisator.common.marcopolo.ui.screens.contacts.MessengerView",
                R.id.add_contacts_activity_invite_via_whatsapp, "co.prisator.common.marcopolo.ui.screens.contacts.MessengerView",
                R.id.add_contacts_activity_users_list, "co.prisator.common.marcopolo.ui.screens.contacts.AddContactsUserListView");
        // The invite button must be a real Button, not only a view.
        check(failures, SuggestedFriendsActivity.class, R.layout.suggested_friends_activity,
                R.id.suggested_friends_invite_friends_button, "android.widget.Button",
                R.id.suggested_friends_user_list, "co.prisator.common.marcopolo.ui.screens.contacts.SuggestedFriendsListView");
        // Both the next control and the privacy text are typed, as a Button and a TextView.
        check(failures, ContactsExportNotificationActivity.class, R.layout.contacts_export_notification_activity,
                R.id.contacts_export_notification_activity_next, "android.widget.Button",
                R.id.contacts_export_notification_activity_privacy, "android.widget.TextView");
        // onboarding_prompt appears again in the conversation fragment. The two lookups cannot
        // clash, since each check searches only its own freshly inflated parent.
        check(failures, MPKHomeActivity.class, R.layout.record_and_send_fragment,
                R.id.fragment_record_and_send_record_button, "co.prisator.common.marcopolo.ui.widgets.RecordButtonView",
                R.id.onboarding_prompt, "co.prisator.common.ui.widgets.OnboardingPromptView",
                R.id.record_and_send_buttons, "android.view.View",
                R.id.record_and_send_close_button, "android.widget.ImageButton",
                R.id.record_and_send_home_button, "android.widget.ImageButton",
                R.id.record_and_send_prompt, "android.widget.TextView",
                R.id.record_and_send_replay, "android.widget.ImageButton",
                R.id.record_and_send_retake_button, "android.widget.Button",
                R.id.record_and_send_send_button, "android.widget.Button",
                R.id.record_and_send_stub_player, "android.view.ViewGroup",
                R.id.record_and_send_stub_recorder, "android.view.ViewGroup",
                R.id.record_and_send_title_text, "android.widget.TextView",
                R.id.record_and_send_unviewed, "android.widget.ImageView");
        // The forward screen needs the chips text view and the conversation list view, both custom
        // classes.
        check(failures, ForwardMessageActivity.class, R.layout.forward_message_activity_view,
                R.id.forward_message_chips_view, "co.prisator.common.ui.widgets.chips.ConversationChipsTextView",
                R.id.forward_message_conversation_list, "co.prisator.common.marcopolo.ui.screens.forwardMessage.ForwardMessageConversationListView");
        // The three fields are checked as TextView only, so an EditText or any other TextView
        // subclass passes.
        check(failures, SignupUserInfoActivity.class, R.layout.signup_user_info_activity,
                R.id.signup_user_info_activity_email_edit_text, "android.widget.TextView",
                R.id.signup_user_info_activity_first_name_edit_text, "android.widget.TextView",
                R.id.signup_user_info_activity_last_name_edit_text, "android.widget.TextView");
        // The toolbar must be the support-library Toolbar, and the grid, invite, progress and
        // rating views have their own classes.
        check(failures, MPKHomeActivity.class, R.layout.home_fragment_view,
                R.id.home_fragment_add_friends_button, "android.view.View",
                R.id.home_fragment_connectivity_notification, "android.view.View",
                R.id.home_fragment_connectivity_notification_text, "android.widget.TextView",
                R.id.home_fragment_conversations_grid, "co.prisator.common.marcopolo.ui.screens.home.ConversationsGridView",
                R.id.home_fragment_invite, "co.prisator.common.marcopolo.ui.screens.invites.HomeInviteView",
                R.id.home_fragment_progress, "co.prisator.common.marcopolo.ui.widgets.ThreeDotProgressView",
                R.id.home_fragment_rating_prompt, "android.view.View",
                R.id.home_fragment_rating_prompt_hide_button, "android.widget.ImageButton",
                R.id.home_fragment_rating_prompt_txt, "android.widget.TextView",
                R.id.home_fragment_toolbar, "android.support.v7.widget.Toolbar");
        // The four fragment stubs must be ViewGroups.
        check(failures, MPKHomeActivity.class, R.layout.home_activity_view,
                R.id.home_activity_conversation_fragment_stub, "android.view.ViewGroup",
                R.id.home_activity_home_fragment_stub, "android.view.ViewGroup",
                R.id.home_activity_invited_conversation_fragment_stub, "android.view.ViewGroup",
                R.id.home_activity_record_and_send_fragment_stub, "android.view.ViewGroup");
        // The archive screen's close button, grid, player stub and player header.
        check(failures, ConversationArchiveActivity.class, R.layout.conversation_archive_activity_view,
                R.id.conversation_archive_activity_close_button, "android.widget.ImageButton",
                R.id.conversation_archive_activity_grid, "co.prisator.common.marcopolo.ui.screens.conversationArchive.ConversationArchiveGridView",
                R.id.conversation_archive_activity_player_fragment_stub, "android.view.ViewGroup",
                R.id.conversation_archive_activity_player_header, "android.view.View");
        // The storyline needs the custom messages list and an empty-state TextView.
        check(failures, MPKHomeActivity.class, R.layout.storyline_fragment,
                R.id.fragment_storyline_messages_list, "co.prisator.common.marcopolo.ui.screens.conversation.MessagesListView",
                R.id.storyline_fragment_empty_text_view, "android.widget.TextView");
        // This layout shares several fragment_conversation ids with conversation_fragment_view.
        // Here stub_player only needs to be a View, while the full conversation layout requires a
        // ViewGroup for the same id.
        check(failures, MPKHomeActivity.class, R.layout.invited_conversation_fragment_view,
                R.id.fragment_conversation_close_button, "android.widget.ImageButton",
                R.id.fragment_conversation_home_button, "android.widget.ImageButton",
                R.id.fragment_conversation_presence_text, "android.widget.TextView",
                R.id.fragment_conversation_recording_banner, "co.prisator.common.marcopolo.ui.widgets.RecordingBannerView",
                R.id.fragment_conversation_recording_header, "android.view.View",
                R.id.fragment_conversation_title_text, "android.widget.TextView",
                R.id.fragment_conversation_unviewed, "android.widget.ImageView",
                R.id.fragment_invited_conversation_playback_progress, "co.prisator.common.marcopolo.ui.widgets.VideoPlaybackProgressView",
                R.id.fragment_invited_conversation_record_button, "co.prisator.common.marcopolo.ui.widgets.RecordButtonView",
                R.id.fragment_invited_conversation_record_guide, "android.view.View",
                R.id.fragment_invited_conversation_record_guide_msg, "android.widget.TextView",
                R.id.fragment_invited_conversation_reinvite_button, "android.widget.Button",
                R.id.fragment_invited_conversation_reinvite_cancel_button, "android.widget.Button",
                R.id.fragment_invited_conversation_reinvite_guide, "android.view.View",
                R.id.fragment_invited_conversation_reinvite_guide_msg, "android.widget.TextView",
                R.id.fragment_invited_conversation_stub_player, "android.view.View",
                R.id.fragment_invited_conversation_stub_recorder, "android.view.ViewGroup",
                R.id.fragment_invited_conversation_touch_record_prompt, "android.view.View");
        // The largest list covers the reactions, onboarding prompts and stubs of the full
        // conversation fragment. The title layout must be a RelativeLayout specifically, not
        // merely a view.
        check(failures, MPKHomeActivity.class, R.layout.conversation_fragment_view,
                R.id.fragment_conversation_add_people_button, "android.widget.ImageButton",
                R.id.fragment_conversation_close_button, "android.widget.ImageButton",
                R.id.fragment_conversation_connectivity_notification, "android.view.View",
                R.id.fragment_conversation_connectivity_notification_text, "android.widget.TextView",
                R.id.fragment_conversation_group_notification, "android.view.View",
                R.id.fragment_conversation_group_notification_dismiss_button, "android.widget.ImageButton",
                R.id.fragment_conversation_group_notification_text, "android.widget.TextView",
                R.id.fragment_conversation_home_button, "android.widget.ImageButton",
                R.id.fragment_conversation_info_button, "android.widget.ImageButton",
                R.id.fragment_conversation_is_watching, "android.view.View",
                R.id.fragment_conversation_is_watching_user, "co.prisator.common.ui.widgets.imageviews.UserImageView",
                R.id.fragment_conversation_muted, "android.view.View",
                R.id.fragment_conversation_playback_live, "android.view.View",
                R.id.fragment_conversation_playback_progress, "co.prisator.common.marcopolo.ui.widgets.VideoPlaybackProgressView",
                R.id.fragment_conversation_presence_text, "android.widget.TextView",
                R.id.fragment_conversation_record_button, "co.prisator.common.marcopolo.ui.widgets.RecordButtonView",
                R.id.fragment_conversation_record_guide, "android.view.View",
                R.id.fragment_conversation_record_guide_msg, "android.widget.TextView",
                R.id.fragment_conversation_record_guide_not_sure_button, "android.widget.Button",
                R.id.fragment_conversation_record_guide_title, "android.widget.TextView",
                R.id.fragment_conversation_recording_banner, "co.prisator.common.marcopolo.ui.widgets.RecordingBannerView",
                R.id.fragment_conversation_recording_guide, "android.view.View",
                R.id.fragment_conversation_recording_header, "android.view.View",
                R.id.fragment_conversation_stub_player, "android.view.ViewGroup",
                R.id.fragment_conversation_stub_recorder, "android.view.ViewGroup",
                R.id.fragment_conversation_stub_storyline, "android.view.ViewGroup",
                R.id.fragment_conversation_talking_live_view, "co.prisator.common.marcopolo.ui.widgets.TalkingLiveView",
                R.id.fragment_conversation_title_layout, "android.widget.RelativeLayout",
                R.id.fragment_conversation_title_text, "android.widget.TextView",
                R.id.fragment_conversation_touch_record_prompt, "android.view.View",
                R.id.fragment_conversation_unviewed, "android.widget.ImageView",
                R.id.onboarding_prompt, "co.prisator.common.ui.widgets.OnboardingPromptView",
                R.id.onboarding_prompt_above_first_message, "co.prisator.common.ui.widgets.OnboardingPromptView",
                R.id.onboarding_prompt_above_messages, "co.prisator.common.ui.widgets.OnboardingPromptView",
                R.id.onboarding_prompt_below_record_button, "co.prisator.common.ui.widgets.OnboardingPromptView",
                R.id.player_reaction_frown, "android.view.View",
                R.id.player_reaction_heart, "android.view.View",
                R.id.player_reaction_laugh, "android.view.View",
                R.id.player_reaction_raise_hand, "android.view.View",
                R.id.player_reaction_smile, "android.view.View",
                R.id.player_reaction_surprise, "android.view.View",
                R.id.player_reactions, "android.view.View",
                R.id.presence_image, "android.widget.ImageView");
        // The group creation screen uses the same select-users view as the add-people screen.
        check(failures, GroupCreateActivity.class, R.layout.group_create_activity_view,
                R.id.group_create_select_users, "co.prisator.common.marcopolo.ui.screens.groups.GroupSelectUsersView");
        // A feature class rather than a screen. The parameter type requires it to be an Activity,
        // and it must be in the manifest, because check reads the theme from there and reports it
        // otherwise.
        check(failures, TestClientSmsFeature.class, R.layout.test_client_sms_feature,
                R.id.test_client_sms_feature_delay_in_sec, "android.widget.EditText",
                R.id.test_client_sms_feature_delivery_receipt, "android.widget.CheckBox",
                R.id.test_client_sms_feature_go, "android.view.View",
                R.id.test_client_sms_feature_message, "android.widget.EditText",
                R.id.test_client_sms_feature_sent_receipt, "android.widget.CheckBox");
        // The joined list becomes the assertion message, one failure per line; an empty list
        // passes.
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    /**
     * Inflates the layout in its screen (attached, not created: list views cast their context to it) under the
     * screen's theme from the manifest. idsAndClasses: pairs of a view id and the name of the class it must be.
     */
    private static void check(List<String> failures, Class<? extends Activity> screen, int layout,
            Object... idsAndClasses) {
        // The activity is built but its lifecycle is not driven, so onCreate never runs. The
        // screen's own content view is therefore never set, and only the layout under test is
        // inflated.
        Activity context = Robolectric.buildActivity(screen).get();
        try {
            // The theme comes from the activity's manifest entry, so theme attributes in the
            // layout resolve under that screen's theme.
            context.setTheme(context.getPackageManager().getActivityInfo(context.getComponentName(), 0).getThemeResource());
        } catch (PackageManager.NameNotFoundException e) {
            // A screen missing from the manifest is reported, and its layout is not inflated.
            failures.add(screen.getName() + ": not in the manifest");
            return;
        }
        // Prefixes every message for this layout, for example signup_activity.
        String layoutName = context.getResources().getResourceEntryName(layout);
        // Inflating into a parent with attach set lets layouts whose root is a merge tag inflate,
        // and it gives the inflated root its layout params.
        FrameLayout parent = new FrameLayout(context);
        try {
            LayoutInflater.from(context).inflate(layout, parent, true);
        } catch (RuntimeException e) {
            // Inflation errors wrap the exception from the view constructor one or more levels
            // deep, so the deepest cause and its first stack frame are reported.
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            failures.add(layoutName + ": does not inflate: " + cause + " at " + cause.getStackTrace()[0]);
            return;
        }
        // The varargs must alternate an Integer id and a String class name; an odd count or a
        // wrong type throws instead of being recorded.
        for (int i = 0; i < idsAndClasses.length; i += 2) {
            int id = (Integer) idsAndClasses[i];
            String className = (String) idsAndClasses[i + 1];
            // Searches only this layout's tree; if an id occurs more than once, the first view
            // found is the one checked.
            View view = parent.findViewById(id);
            // For example signup_activity/signup_activity_phone_edit_text.
            String where = layoutName + "/" + context.getResources().getResourceEntryName(id);
            try {
                if (view == null) {
                    failures.add(where + ": missing");
                } else if (!Class.forName(className).isInstance(view)) {
                    failures.add(where + ": " + view.getClass().getName() + " is no " + className);
                }
            } catch (ClassNotFoundException e) {
                // A class name that does not load is reported for that id, and the loop goes on
                // with the next pair.
                failures.add(where + ": no class " + className);
            }
        }
    }
}
