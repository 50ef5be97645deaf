/*
 * Developer screen that fills in editable invite text, asks the REST API for SMS test numbers,
 * sends client SMS invites to them and shows progress from broadcasts. In onCreate, a background
 * Task registers a test user if nobody is signed in. The same Task gets the default text by
 * posting a throwaway invite to a fixed surrogate number. sendTestInvites saves three send
 * overrides in Preferences before sending. cleanup runs after the completion dialog or on failure;
 * it removes those overrides and deletes the user only if this screen created it.
 */
package co.prisator.common.marcopolo.features;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.invites.InviteUtils;
import co.prisator.common.marcopolo.ui.screens.base.BaseNotificationActionBarActivity;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Invite;
import co.prisator.common.models.User;
import co.prisator.common.ui.screens.base.FlowManager;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.PhoneUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.common.utils.XIDUtils;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.hbmx.mp.CompleteRegistrationResponse;
import co.prisator.hbmx.mp.InviteBatch;
import co.prisator.hbmx.mp.InviteSource;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestClientSmsFeature extends BaseNotificationActionBarActivity implements FlowManager.Feature {
   private static final Logger log = LoggerFactory.getLogger(TestClientSmsFeature.class);
   /**
    * Phone of the signed-in user, set on the background Task in onCreate and returned by the send
    * Task.
    */
   String _testerPhone;
   /**
    * Set only when onCreate registered a test user itself; isTestUser compares it with the current
    * user so cleanup deletes only that account.
    */
   User _userToDelete;
   EditText _msg;
   EditText _delayInSec;
   CheckBox _sentReceipt;
   CheckBox _deliveryReceipt;
   BroadcastReceiver _receiver;

   public String getName() {
      return "Test Client Sms";
   }

   /**
    * FlowManager entry point that only launches this activity; must be called on the main thread.
    */
   public void invoke(Activity activity) {
      DevUtils.AssertMainThread();
      activity.startActivity(new Intent(activity, TestClientSmsFeature.class));
   }

   @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.test_client_sms_feature);
      getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar_solid));
      getSupportActionBar().setTitle("Test Client SMS");
      ActivityUtils.setBackVisible(this, true);

      _msg = (EditText)findViewById(R.id.test_client_sms_feature_message);
      // Runs off the main thread; completeOnMain hands the text back so the EditText is only
      // touched on the main thread.
      new Task<String>() {
         public String access() {
            // Ensure user registered.
            if (User.currentUser() == null) {
               // Auto register running on a test device.
               CompleteRegistrationResponse response = MPHbmx.getUserManager().registerAsTestUser(null);
               _testerPhone = response.getUserRecord().getPhone();
               _userToDelete = User.currentUser();
            } else {
               _testerPhone = User.currentUser().getPhone();
            }

            // Surrogate number conversation.
            User surrogate = User.queryOrCreateByPhone("+15555555555").get();
            surrogate.setFirstName("+15555555555");
            surrogate.setLastName("+15555555555");
            surrogate.setEmail("+15555555555" + "@" + "+15555555555" + ".com");
            surrogate.update().await();
            Conversation conversation = Conversation.queryOrCreateByRecipient(surrogate).get();
            // The invite must be posted before getInviteMessage is read, and the message must be
            // read before delete removes the conversation.
            conversation.post(Invite.InviteType.CLIENT, InviteSource.SELECT_FRIENDS, InviteBatch.SUGGESTED_CLIENT, null);
            String msg = conversation.getInviteMessage();
            // cleanup conversation
            conversation.delete(true);
            return msg;
         }
      }.submit().completeOnMain(new TaskResult<String>() {
         public void onResult(String result) {
            _msg.setText(result);
         }
      });

      findViewById(R.id.test_client_sms_feature_go).setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            sendTestInvites();
         }
      });

      _delayInSec = (EditText)findViewById(R.id.test_client_sms_feature_delay_in_sec);
      // Default of 2 seconds; sendTestInvites multiplies it by 1000, giving 2000 ms.
      _delayInSec.setText("2");

      _sentReceipt = (CheckBox)findViewById(R.id.test_client_sms_feature_sent_receipt);
      _sentReceipt.setChecked(true);

      _deliveryReceipt = (CheckBox)findViewById(R.id.test_client_sms_feature_delivery_receipt);
      _deliveryReceipt.setChecked(false);
   }

   @Override public boolean onPrepareOptionsMenu(Menu menu) {
      // Clearing the menu leaves the home action below as the only item this screen handles
      // itself.
      menu.clear();
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;

      if (item.getItemId() == android.R.id.home) {
         onBackPressed();
         handled = true;
      } else {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   /**
    * Shows progress and registers for progress and completion broadcasts, then fetches test
    * numbers and sends invites on a background Task; must be called on the main thread.
    */
   public void sendTestInvites() {
      DevUtils.AssertMainThread();
      // Seconds become milliseconds, so "2" gives 2000; an empty or non-numeric field is
      // reported here before any request.
      final int inviteDelayMs;
      try {
         inviteDelayMs = Integer.parseInt(_delayInSec.getText().toString())*1000;
      } catch (NumberFormatException e) {
         DialogBuilder.showAlert("Client SMS Test", "Failed to run test. Delay must be a whole number of seconds.");
         return;
      }
      showProgress(R.string.one_moment);
      final BroadcastReceiver receiver = new BroadcastReceiver() {
         public void onReceive(Context context, Intent intent) {
            DevUtils.AssertMainThread();
            // Progress broadcasts carry sent and total counts, which default to 0 when missing; 3
            // of 10 shows "Sent invite 3 of 10".
            if (intent.getAction().equals("INVITES_SENT_PROGRESS_ACTION")) {
               int sent = intent.getIntExtra("NUM_SENT_DATA", 0);
               int total = intent.getIntExtra("NUM_TOTAL_DATA", 0);
               showProgress("Sent invite " + sent + " of " + total);
            } else if (intent.getAction().equals("INVITES_SENT_COMPLETE_ACTION")) {
               // The receiver unregisters itself on completion, so a later press registers a fresh
               // receiver without the old one also firing.
               LocalBroadcastManager.getInstance(TestClientSmsFeature.this).unregisterReceiver(this);
               hideProgress();
               String msg = "Invites finished sending from " + User.currentUser().getPhone();
               // The dialog mentions deletion only when cleanup will actually delete the account.
               if (isTestUser()) {
                  msg += ". Deleting test user.";
               }
               DialogBuilder.showAlert(TestClientSmsFeature.this, "Test SMS", msg, getString(R.string.ok_all_caps), null, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     cleanup();
                  }
               }, null, null, null);
            }
         }
      };
      // One receiver is registered for both actions, and onReceive tells them apart by the action
      // string.
      LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("INVITES_SENT_PROGRESS_ACTION"));
      LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("INVITES_SENT_COMPLETE_ACTION"));
      _receiver = receiver;
      final Task<String> fetch = new Task<String>() {
         public String access() {
            String error = null;
            String message = _msg.getText().toString();
            boolean sentReceipt = _sentReceipt.isChecked();
            boolean deliveryReceipt = _deliveryReceipt.isChecked();
            String senderNum = PhoneUtils.getNormalizedLineNumber(TestClientSmsFeature.this);
            // Sends the new XID, message, receipt flags, delay and this device's line number to
            // the REST API, which returns the numbers to invite.
            List<String> numbers = MPHbmx.getRestApi().getSmsTestNumbers(XIDUtils.createXID(), message, sentReceipt, deliveryReceipt, inviteDelayMs, senderNum);
            if (numbers.size() > 0) {
               List<User> users = new ArrayList<User>();
               for (String number : numbers) {
                  // Each number gets a surrogate user with the number as its name and email, and
                  // the save is awaited before the user joins the send list.
                  User surrogate = User.queryOrCreateByPhone(number).get();
                  surrogate.setFirstName(number);
                  surrogate.setLastName(number);
                  surrogate.setEmail(number + "@" + number + ".com");
                  surrogate.update().await();
                  users.add(surrogate);
               }
               // The receipt flags and delay are stored before the send call, and cleanup removes
               // them afterward.
               PlatformKeyValueStore keyValueStore = Preferences.getInstance();
               keyValueStore.setBoolean("OVERRIDE_REGISTER_FOR_INVITES_SENT", sentReceipt);
               keyValueStore.setBoolean("OVERRIDE_REGISTER_FOR_INVITES_DELIVERED", deliveryReceipt);
               keyValueStore.setInteger("OVERRIDE_INVITE_DELAY_MS", inviteDelayMs);
               InviteUtils.sendClientSmsInvites(users, InviteSource.INVITE_OPT_IN, InviteBatch.INVITE_ALL_CLIENT, message, Invite.InviteUrlType.INCLUDED_IN_OVERRIDE, null);
            } else {
               // An empty number list is the only failure this Task reports; cleanup and the alert
               // then run together on the UI thread.
               error = "No test numbers returned.";
            }
            if (error != null) {
               final String finalError = error;
               ActivityUtils.runOnUiThread(new Runnable() {
                  @Override public void run() {
                     LocalBroadcastManager.getInstance(TestClientSmsFeature.this).unregisterReceiver(receiver);
                     cleanup();
                     hideProgress();
                     DialogBuilder.showAlert("Client SMS Test", "Failed to run test. " + finalError);
                  }
               });
            }
            return _testerPhone;
         }
      };
      fetch.submit();
   }

   final boolean isTestUser() {
      // Compares references, so it is true only while the account this screen registered is still
      // the current user; otherwise cleanup never deletes anyone.
      return _userToDelete != null && _userToDelete == User.currentUser();
   }

   final void cleanup() {
      DevUtils.AssertMainThread();
      if (isTestUser()) {
         MPHbmx.getUserManager().deleteUser();
      }
      // The three override keys are removed whether or not a user was deleted, so they never
      // outlive the test.
      PlatformKeyValueStore keyValueStore = Preferences.getInstance();
      keyValueStore.remove("OVERRIDE_REGISTER_FOR_INVITES_SENT");
      keyValueStore.remove("OVERRIDE_REGISTER_FOR_INVITES_DELIVERED");
      keyValueStore.remove("OVERRIDE_INVITE_DELAY_MS");
   }

   @Override public void onDestroy() {
      if (_receiver != null) {
         LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
      }
      super.onDestroy();
   }
}
