package co.prisator.common.marcopolo.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.ui.screens.chatInfo.ChatInfoActivity;
import co.prisator.common.marcopolo.ui.screens.contacts.AddContactsActivity;
import co.prisator.common.marcopolo.ui.screens.contacts.AddContactsRegisteredUserCell;
import co.prisator.common.marcopolo.ui.screens.contacts.AddContactsUnregisteredUserCell;
import co.prisator.common.marcopolo.ui.screens.contacts.SuggestedFriendsActivity;
import co.prisator.common.marcopolo.ui.screens.groupInfo.GroupAddPeopleActivity;
import co.prisator.common.marcopolo.ui.screens.groupInfo.GroupInfoActivity;
import co.prisator.common.marcopolo.ui.screens.groups.GroupCreateActivity;
import co.prisator.common.marcopolo.ui.screens.groups.GroupNameAndIconActivity;
import co.prisator.common.marcopolo.ui.screens.groups.GroupSelectUsersCell;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.User;
import co.prisator.common.utils.PhoneUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.marcopolo.kik.ui.screens.home.MPKHomeActivity;
import co.prisator.standin.start.PhoneContacts;
import co.prisator.stubs.StandInRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Groups, group info, adding people, chat info and adding friends, through the app's screens; and the
 * suggested contacts, which are the ones the phone is most in touch with.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsAndFriendsTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    /**
     * Phones signed up through account during the current test; contacts waits for a server XID
     * only on these phones.
     */
    private final List<String> _registered = new ArrayList<>();

    @Before
    public void signUp() throws Exception {
        standIn.background(() -> MPHbmx.getUserManager().registerAsTestUser("Ann Lee"));
        // With the export-terms preference accepted, the app may import the address book without
        // first asking.
        Preferences.getInstance().setBoolean("ACCEPTED_EXPORT_CONTACTS_TERMS", true);
        // ROWS is static, so rows from an earlier test are cleared before the provider is
        // registered again.
        PhoneContacts.ROWS.clear();
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }


    /** Signs up someone else on the server (code read from the SMS): their secret and user id. */
    String[] account(String phone, String firstName) throws Exception {
        // The phone is recorded before signing up, so a later contacts call knows to wait for its
        // server id.
        _registered.add(phone);
        // A one-element array lets the anonymous receiver hand the code back to this method.
        final String[] code = new String[1];
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The code is the last four characters of the first PDU's body; for example, a
                // body ending in "… 4821" yields "4821".
                String body = SmsMessage.createFromPdu((byte[]) ((Object[]) intent.getSerializableExtra("pdus"))[0]).getMessageBody();
                code[0] = body.substring(body.length() - 4);
                // The receiver unregisters after its first SMS, so each account call reads only
                // its own code.
                context.unregisterReceiver(this);
            }
        }, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        // Starting registration needs no secret; the server answers by sending the SMS caught
        // above.
        standIn.http("POST", "registration/start", new JSONObject().put("phone", phone).toString(), null);
        assertTrue(standIn.await(() -> code[0] != null));
        // Verifying the phone and code returns the new account's secret and its user object, and
        // the secret then authorises the completing call.
        JSONObject verified = new JSONObject(standIn.http("POST", "registration/verify",
                new JSONObject().put("phone", phone).put("code", code[0]).toString(), null));
        String secret = verified.getString("secret");
        standIn.http("POST", "registration/complete", new JSONObject().put("first_name", firstName).toString(), secret);
        // Callers take index 0 as the secret for onServer and index 1 as the user id for the
        // block-list check.
        return new String[] {secret, verified.getJSONObject("user").getString("user_id")};
    }

    /** Puts the people in the phone's contacts and runs the contacts import the app started. */
    List<User> contacts(String... nameAndPhone) throws Exception {
        List<User> users = new ArrayList<>();
        // Arguments alternate name and phone, so even indexes are names and odd indexes are
        // phones.
        for (int i = 0; i < nameAndPhone.length; i += 2) {
            PhoneContacts.ROWS.add(new String[] {nameAndPhone[i], nameAndPhone[i + 1]});
        }
        // The app watches the address book: a change starts its contacts import.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        for (int i = 1; i < nameAndPhone.length; i += 2) {
            // The phone is normalized before lookup; createsAGroupOfTwoContacts passes "(415)
            // 555-0102" and expects Cy to be found.
            String phone = PhoneUtils.getNormalizedNumber(nameAndPhone[i]);
            // Those signed up get their server id from the app's user search.
            assertTrue(standIn.await(() -> User.queryByPhone(phone).get() != null
                    && (User.queryByPhone(phone).get().getXID() != null || !_registered.contains(phone))));
            users.add(standIn.background(() -> User.queryByPhone(phone).get()));
        }
        return users;
    }

    /**
     * Depth-first and pre-order, with the root included, so cells come back in layout order and an
     * empty list means none are shown yet.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    @Test
    public void createsAGroupOfTwoContacts() throws Exception {
        String bob = account("+14155550101", "Bob")[0];
        String cy = account("+14155550102", "Cy")[0];
        contacts("Bob Stone", "+14155550101", "Cy Hall", "(415) 555-0102");

        Intent start = new Intent(RuntimeEnvironment.getApplication(), GroupCreateActivity.class).putExtra("SOURCE", "MENU");
        GroupCreateActivity create = Robolectric.buildActivity(GroupCreateActivity.class, start).setup().get();
        // The list loads asynchronously, so the test waits until cells for Bob and Cy are both
        // shown before selecting them.
        assertTrue(standIn.await(() -> find(create.getWindow().getDecorView(), GroupSelectUsersCell.class).size() == 2));
        for (GroupSelectUsersCell cell : find(create.getWindow().getDecorView(), GroupSelectUsersCell.class)) {
            cell.performClick();
        }
        // With two people selected, Next starts the name-and-icon screen instead of showing the
        // too-few alert.
        Shadows.shadowOf(create).clickMenuItem(R.id.next_menu_next);
        Intent next = Shadows.shadowOf(create).getNextStartedActivity();
        assertEquals(GroupNameAndIconActivity.class.getName(), next.getComponent().getClassName());

        GroupNameAndIconActivity name = Robolectric.buildActivity(GroupNameAndIconActivity.class, next).setup().get();
        ((TextView) name.findViewById(R.id.group_name_and_icon_name)).setText("Hikers");
        Shadows.shadowOf(name).clickMenuItem(R.id.group_create_name_and_icon_menu_done);
        assertTrue(standIn.await(name::isFinishing));
        // The finished screen returns result code 1001 and the new conversation's local id; -1
        // would mean the extra is missing.
        int id = Shadows.shadowOf(name).getResultIntent().getIntExtra("RESULT_OK_SHOW_CONVERSATION_ID", -1);
        assertEquals(1001, Shadows.shadowOf(name).getResultCode());

        // The home list shows the active conversations of the database.
        Conversation group = standIn.background(() -> Conversation.queryById(id).get());
        assertEquals("Hikers", group.getTitle());
        assertTrue(group.isGroup());
        assertTrue(standIn.background(() -> Conversation.queryActive().get()).contains(group));
        // The XID is filled in only once the server has created the group, so the checks against
        // the server come after this wait.
        assertTrue(standIn.await(() -> Conversation.queryById(id).get().getXID() != null));
        // On the server the group has its name and the three members, and both friends have it.
        assertEquals("Hikers", onServer(bob).getString("title"));
        // Three members: Ann, who created the group, plus Bob and Cy.
        assertEquals(3, onServer(bob).getJSONArray("members").length());
        // onServer reads the first conversation in Cy's sync, and this group is the only one Cy
        // has.
        assertEquals(standIn.background(() -> Conversation.queryById(id).get().getXID()), onServer(cy).getString("conversation_id"));
    }

    static String latestAlert() {
        // Reads the message text of the most recent dialog shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void refusesAGroupOfFewerThanTwoOrWithoutAName() throws Exception {
        account("+14155550101", "Bob");
        List<User> bob = contacts("Bob Stone", "+14155550101");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GroupCreateActivity.class).putExtra("SOURCE", "MENU");
        GroupCreateActivity create = Robolectric.buildActivity(GroupCreateActivity.class, start).setup().get();
        assertTrue(standIn.await(() -> find(create.getWindow().getDecorView(), GroupSelectUsersCell.class).size() == 1));
        find(create.getWindow().getDecorView(), GroupSelectUsersCell.class).get(0).performClick();
        Shadows.shadowOf(create).clickMenuItem(R.id.next_menu_next);
        // With only Bob selected, Next shows the minimum-of-two alert and starts no activity.
        assertEquals(create.getString(R.string.group_create_min_two_in_group_msg), latestAlert());
        assertEquals(null, Shadows.shadowOf(create).getNextStartedActivity());

        // The name screen is started directly with two valid member ids, so only the name check is
        // tested here.
        Intent named = new Intent(RuntimeEnvironment.getApplication(), GroupNameAndIconActivity.class)
                .putIntegerArrayListExtra("SELECTED_USER_IDS", new ArrayList<>(Arrays.asList(bob.get(0).getID(), User.currentUser().getID())));
        GroupNameAndIconActivity name = Robolectric.buildActivity(GroupNameAndIconActivity.class, named).setup().get();
        ((TextView) name.findViewById(R.id.group_name_and_icon_name)).setText("   ");
        Shadows.shadowOf(name).clickMenuItem(R.id.group_create_name_and_icon_menu_done);
        assertEquals(name.getString(R.string.group_name_and_icon_msg), latestAlert());
        // Idling lets any posted work run, so a wrongly accepted name would show up as a finished
        // screen or a saved conversation.
        standIn.idle();
        assertFalse(name.isFinishing());
        assertEquals(0L, (long) standIn.background(() -> Conversation.queryCount().get()));
    }

    JSONObject onServer(String secret) throws Exception {
        // Returns the first conversation in the given account's sync; in these tests that is the
        // only one.
        return new JSONObject(standIn.http("GET", "conversations/sync", null, secret)).getJSONArray("conversations").getJSONObject(0);
    }

    Conversation group(List<User> members, String title) throws Exception {
        // Creates the group through the model rather than the screens, then waits for its server
        // XID so group-info tests start from a synced group.
        Conversation group = standIn.background(() -> Conversation.createGroup(members, title, null).get());
        assertTrue(standIn.await(() -> Conversation.queryById(group.getID()).get().getXID() != null));
        return group;
    }

    static void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void renamesAndLeavesAGroup() throws Exception {
        String bob = account("+14155550101", "Bob")[0];
        account("+14155550102", "Cy");
        Conversation group = group(contacts("Bob Stone", "+14155550101", "Cy Hall", "+14155550102"), "Hikers");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GroupInfoActivity.class).putExtra("CONVERSATION_ID", group.getID());

        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, start).setup().get();
        assertTrue(standIn.await(() -> "Hikers".equals(((TextView) info.findViewById(R.id.group_info_title)).getText().toString())));
        TextView title = (TextView) info.findViewById(R.id.group_info_title);
        title.setText("Climbers");
        // The IME done action submits the new title, and leaving the screen with back must not
        // lose the rename on the server.
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        info.onBackPressed();
        assertTrue(standIn.await(() -> onServer(bob).optString("title").equals("Climbers")));

        GroupInfoActivity again = Robolectric.buildActivity(GroupInfoActivity.class, start).setup().get();
        assertTrue(standIn.await(() -> "Climbers".equals(((TextView) again.findViewById(R.id.group_info_title)).getText().toString())));
        // Leaving asks for confirmation, then finishes with result code 1002.
        again.findViewById(R.id.group_info_leave_button).performClick();
        confirm();
        assertTrue(standIn.await(again::isFinishing));
        assertEquals(1002, Shadows.shadowOf(again).getResultCode());
        // Bob's server copy drops from three members to two, and the local conversation is marked
        // deleted rather than removed.
        assertTrue(standIn.await(() -> onServer(bob).getJSONArray("members").length() == 2));
        assertTrue(standIn.background(() -> Conversation.queryById(group.getID()).get()).isDeleted());
    }

    @Test
    public void groupInfoIsRecreatedWithItsNotificationsSwitchOn() throws Exception {
        account("+14155550101", "Bob");
        account("+14155550102", "Cy");
        Conversation group = group(contacts("Bob Stone", "+14155550101", "Cy Hall", "+14155550102"), "Hikers");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GroupInfoActivity.class).putExtra("CONVERSATION_ID", group.getID());
        ActivityController<GroupInfoActivity> controller = Robolectric.buildActivity(GroupInfoActivity.class, start).setup();
        // A new group starts with notifications on, so the switch is checked.
        assertTrue(standIn.await(() -> ((CompoundButton) controller.get().findViewById(R.id.group_info_activity_notifications_switch)).isChecked()));

        // Recreating the activity, as on a configuration change, must not change the stored mute
        // state as the switch is rebuilt.
        controller.recreate();
        assertTrue(standIn.await(() -> "Hikers".equals(((TextView) controller.get().findViewById(R.id.group_info_title)).getText().toString())));
        assertFalse(standIn.background(() -> Conversation.queryById(group.getID()).get()).isMuted());
    }

    @Test
    public void addsAPersonToAGroup() throws Exception {
        String bob = account("+14155550101", "Bob")[0];
        account("+14155550102", "Cy");
        account("+14155550103", "Dee");
        List<User> people = contacts("Bob Stone", "+14155550101", "Cy Hall", "+14155550102", "Dee Ray", "+14155550103");
        // The group holds Ann, Bob and Cy; Dee is left out so she can be added.
        Conversation group = group(people.subList(0, 2), "Hikers");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GroupAddPeopleActivity.class).putExtra("CONVERSATION_ID", group.getID());

        GroupAddPeopleActivity add = Robolectric.buildActivity(GroupAddPeopleActivity.class, start).setup().get();
        // All three contacts are listed, so only Dee is picked by first name.
        assertTrue(standIn.await(() -> find(add.getWindow().getDecorView(), GroupSelectUsersCell.class).size() == 3));
        for (GroupSelectUsersCell cell : find(add.getWindow().getDecorView(), GroupSelectUsersCell.class)) {
            if (cell.getUser().getFirstName().equals("Dee")) cell.performClick();
        }
        Shadows.shadowOf(add).clickMenuItem(R.id.done_menu_done);
        assertTrue(standIn.await(add::isFinishing));
        // Four members on the server: Ann, Bob, Cy and Dee.
        assertTrue(standIn.await(() -> onServer(bob).getJSONArray("members").length() == 4));
    }

    @Test
    public void blocksAndUnblocksAPerson() throws Exception {
        String[] bob = account("+14155550101", "Bob");
        User user = contacts("Bob Stone", "+14155550101").get(0);
        Conversation chat = standIn.background(() -> Conversation.queryOrCreateByRecipient(user).get());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ChatInfoActivity.class)
                .putExtra("USER_ID", user.getID()).putExtra("CONVERSATION_ID", chat.getID());
        ChatInfoActivity info = Robolectric.buildActivity(ChatInfoActivity.class, start).setup().get();
        standIn.await(() -> true);

        // Block asks for confirmation, then must set the local flag and put Bob's server user id
        // in the server's block list, shown as "[id]".
        info.findViewById(R.id.chat_info_activity_block_user).performClick();
        confirm();
        assertTrue(standIn.await(() -> User.queryById(user.getID()).get().isBlocked()));
        assertEquals("[" + bob[1] + "]", blocked());

        // The same button unblocks, which empties the server list to "[]".
        info.findViewById(R.id.chat_info_activity_block_user).performClick();
        confirm();
        assertTrue(standIn.await(() -> !User.queryById(user.getID()).get().isBlocked()));
        assertEquals("[]", blocked());
    }

    /** The server's block list of the signed-up user, read through the app's REST API. */
    String blocked() throws Exception {
        // Reads the list through the app's own REST client with the signed-up user's session, off
        // the main thread.
        return standIn.background(() -> ApplicationIntf.getRestApi().getBlockedUsers().getBlockedUsers()).toString();
    }

    @Test
    public void addsARegisteredContactAndInvitesAnUnregisteredOneBySms() throws Exception {
        String bob = account("+14155550101", "Bob")[0];
        contacts("Bob Stone", "+14155550101", "Eve Moss", "+14155550104");
        // An invite delay of 0 ms lets the SMS invite go out within the await.
        Preferences.getInstance().setInteger("OVERRIDE_INVITE_DELAY_MS", 0);
        AddContactsActivity add = Robolectric.buildActivity(AddContactsActivity.class).setup().get();
        // Bob is registered and appears as a registered cell, while Eve is not and must appear as
        // at least one unregistered cell.
        assertTrue(standIn.await(() -> find(add.getWindow().getDecorView(), AddContactsRegisteredUserCell.class).size() == 1
                && !find(add.getWindow().getDecorView(), AddContactsUnregisteredUserCell.class).isEmpty()));

        // Adding a registered contact must create a one-to-one conversation with him.
        find(add.getWindow().getDecorView(), AddContactsRegisteredUserCell.class).get(0)
                .findViewById(R.id.add_contacts_registered_user_cell_action).performClick();
        User bobUser = standIn.background(() -> User.queryByPhone("+14155550101").get());
        assertTrue(standIn.await(() -> Conversation.queryByRecipient(bobUser).get() != null));

        // Inviting an unregistered contact records when the invite was sent and sends an SMS to
        // her number.
        find(add.getWindow().getDecorView(), AddContactsUnregisteredUserCell.class).get(0)
                .findViewById(R.id.add_contacts_unregistered_user_cell_action).performClick();
        assertTrue(standIn.await(() -> User.queryByPhone("+14155550104").get().getInviteSentAtSec() > 0));
        assertTrue(standIn.await(() -> Shadows.shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null));
        assertEquals("+14155550104", Shadows.shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void aTouchOnASuggestedFriendsCheckboxSelectsItsRow() throws Exception {
        contacts("Eve Moss", "+14155550104");
        SuggestedFriendsActivity friends = Robolectric.buildActivity(SuggestedFriendsActivity.class).setup().get();
        assertTrue(standIn.await(() -> find(friends.getWindow().getDecorView(), CheckBox.class).size() == 1));

        CheckBox box = find(friends.getWindow().getDecorView(), CheckBox.class).get(0);
        // The touch is sent to the activity at the checkbox's centre in window coordinates, so it
        // passes through the row's touch handling rather than calling the box directly.
        int[] at = new int[2];
        box.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            friends.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + box.getWidth() / 2f, at[1] + box.getHeight() / 2f, 0));
        }
        standIn.idle();
        assertTrue(box.isChecked());
        // One selected friend makes the title read the with-count string for 1.
        assertEquals(friends.getString(R.string.suggested_friends_title_with_count, 1), friends.getSupportActionBar().getTitle());
    }

    @Test
    public void theSearchOnSuggestedFriendsClosesByItsCloseButton() throws Exception {
        SuggestedFriendsActivity friends = Robolectric.buildActivity(SuggestedFriendsActivity.class).setup().get();
        View invite = friends.findViewById(R.id.suggested_friends_invite_friends_button);
        // Opening the search hides the invite button, and closing it through the view whose
        // content description is "Close search" shows the button again.
        Shadows.shadowOf(friends).clickMenuItem(R.id.suggested_friends_menu_search);
        standIn.idle();
        assertFalse(invite.isShown());

        ArrayList<View> close = new ArrayList<>();
        friends.getWindow().getDecorView().findViewsWithText(close, "Close search", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        close.get(0).performClick();
        standIn.idle();
        assertTrue(invite.isShown());
    }

    /** Eve and Finn, whom the phone's owner contacts, and Gus, of whom the address book knows nothing. */
    void threeUnregisteredContacts() throws Exception {
        // These rows carry four more columns than the two-column rows contacts adds, and Eve's row
        // must give her a contact quality above zero.
        PhoneContacts.ROWS.add(new String[] {"Finn Gray", "+14155550105", "3", "40", "no", "no"});
        PhoneContacts.ROWS.add(new String[] {"Eve Moss", "+14155550104", "14", "2", "yes", "no"});
        // Adding Gus through contacts fires the change notification that also imports the two rows
        // added above.
        contacts("Gus Lind", "+14155550106");
        assertTrue(standIn.await(() -> User.queryByPhone("+14155550104").get().getContactQuality() > 0));
    }

    @Test
    public void importsAContactSavedOnThePhoneOnlyAndThoseAfterIt() throws Exception {
        // Dan's row has a single null extra column; importing Gus must still bring Dan in.
        PhoneContacts.ROWS.add(new String[] {"Dan Park", "+14155550107", null});
        contacts("Gus Lind", "+14155550106");
        assertNotNull(standIn.background(() -> User.queryByPhone("+14155550107").get()));
    }

    @Test
    public void suggestedFriendsPreselectsTheContactsInTouch() throws Exception {
        threeUnregisteredContacts();
        SuggestedFriendsActivity suggested = Robolectric.buildActivity(SuggestedFriendsActivity.class).setup().get();
        // Two preselected people, Eve and Finn per this class's helper, make the title read the
        // with-count string for 2.
        String twoSelected = suggested.getString(R.string.suggested_friends_title_with_count, 2);
        assertTrue(standIn.await(() -> twoSelected.equals(String.valueOf(suggested.getSupportActionBar().getTitle()))));
    }

    @Test
    public void homeOffersTheClosestContactToInvite() throws Exception {
        threeUnregisteredContacts();
        // Skipping the sign-up suggestions and giving the phone a line-1 number let the home
        // screen show its invite card, which must name Eve.
        Preferences.getInstance().setBoolean("SKIPPED_SIGNUP_SUGGESTIONS", true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number("+14155550123");
        MPKHomeActivity home = Robolectric.buildActivity(MPKHomeActivity.class).setup().get();
        assertTrue(standIn.await(() -> home.findViewById(R.id.home_fragment_invite).getVisibility() == View.VISIBLE));
        assertEquals("Eve Moss", ((TextView) home.findViewById(R.id.home_invites_user_name)).getText().toString());
    }
}
