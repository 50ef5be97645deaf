/*
 * Runs the conversation list screen: it builds HomeFragmentView, sends grid taps to the host
 * listener, offers a long-press menu to delete or leave a chat and to mute groups, and wires the
 * rate-prompt and add-friends buttons. Each time the fragment is shown it recomputes promptToRate
 * from persisted counters, starts the sync and invite services, tries to join an experiment inside
 * a Task and then shows or hides home-screen invites on the main thread, and sends first-home
 * analytics once. HomeActivityView calls showProgress and hideProgress when the connection status
 * changes. Because _activity is set in onCreateView, those two methods need the view to have been
 * created first.
 */
package co.prisator.common.marcopolo.ui.screens.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import co.prisator.common.CommonApplication;
import co.prisator.common.Property;
import co.prisator.common.features.FeatureManager;
import co.prisator.common.logging.Analytics;
import co.prisator.common.marcopolo.MPCommonApplication;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.logging.MPAppseeAnalytics;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.marcopolo.ui.screens.contacts.AddContactsActivity;
import co.prisator.common.marcopolo.ui.screens.invites.HomeInviteController;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.User;
import co.prisator.common.ui.screens.base.BaseActivityLoadIntent;
import co.prisator.common.ui.screens.base.BaseFragmentWithListener;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.hbmx.mp.RecruitingLocation;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type parameter is the listener type that the base class stores in _listener, which receives
 * conversation taps and create-group requests.
 */
public class HomeFragment extends BaseFragmentWithListener<HomeFragment.OnHomeInteractionListener> {
   static final Logger Log = LoggerFactory.getLogger(HomeFragment.class);
   private HomeActivity _activity;

   PopupMenu _conversationMenu;
   HomeFragmentView _view;
   HomeInviteController _inviteController;
   /**
    * Starts false; checkPromptToRate sets it, and both rate-prompt buttons set it back to false.
    */
   final Property<Boolean> promptToRate = new Property<Boolean>(Boolean.valueOf(false));

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      this._view = new HomeFragmentView(this.getActivity(), this);
      final ConversationsGridView conversationsGrid = this._view.getConversationsGrid();
      conversationsGrid.setClickListener(new ConversationsGridView.ClickListener() {
         public void onConversationClicked(View anchor, Conversation conversation) {
            HomeFragment.this._listener.onConversationSelected(conversation);
         }

         public void onConversationLongClicked(View anchor, final Conversation conversation) {
            // A new menu is built on each long press and kept in this field so that onHidden can
            // dismiss it.
            HomeFragment.this._conversationMenu = new PopupMenu(HomeFragment.this.getActivity(), anchor);
            HomeFragment.this._conversationMenu.inflate(R.menu.home_conversation_long_press);
            final boolean isGroup = conversation.isGroup();
            final String menuTitle;
            // The title is chosen once and used both as the menu item's label and as the
            // confirmation dialog's title.
            if(isGroup) {
               menuTitle = HomeFragment.this.getString(R.string.home_conversation_menu_leave_group);
            } else {
               menuTitle = HomeFragment.this.getString(R.string.home_conversation_menu_delete_chat);
            }

            MenuItem deleteItem = HomeFragment.this._conversationMenu.getMenu().findItem(R.id.home_conversation_menu_delete_chat);
            deleteItem.setTitle(menuTitle);
            deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
               public boolean onMenuItemClick(MenuItem item) {
                  String message;
                  String positiveText;
                  if(isGroup) {
                     message = HomeFragment.this.getString(R.string.home_dialog_leave_group);
                     positiveText = HomeFragment.this.getString(R.string.leave_all_caps);
                  } else {
                     message = HomeFragment.this.getString(R.string.home_dialog_delete_chat);
                     positiveText = HomeFragment.this.getString(R.string.delete_all_caps);
                  }

                  AlertDialog.Builder dialog = new AlertDialog.Builder(HomeFragment.this.getActivity());
                  // The conversation is deleted only from the positive button; the negative button
                  // has no listener, so it just closes the dialog.
                  dialog.setTitle(menuTitle).setMessage(message).setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface di, int i) {
                        HomeFragment.Log.info("Deleting conv " + conversation.getXID());
                        conversation.delete(true);
                     }
                  }).setNegativeButton(HomeFragment.this.getString(R.string.cancel_all_caps), (DialogInterface.OnClickListener)null);
                  dialog.create().show();
                  // Returning true consumes the menu click.
                  return true;
               }
            });
            MenuItem muteItem = HomeFragment.this._conversationMenu.getMenu().findItem(R.id.home_conversation_menu_mute_chat);
            MenuItem unmuteItem = HomeFragment.this._conversationMenu.getMenu().findItem(R.id.home_conversation_menu_unmute_chat);
            // Mute options appear only for group chats while the feature flag is on, and only one
            // of the two is visible, matching the current muted state; otherwise both are hidden.
            if(conversation.isGroup() && FeatureManager.muteGroupConversations.get()) {
               if(conversation.isMuted()) {
                  muteItem.setVisible(false);
               } else {
                  unmuteItem.setVisible(false);
               }

               muteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                  public boolean onMenuItemClick(MenuItem item) {
                     conversation.updateMuted(true, Analytics.MuteSource.HOME);
                     return true;
                  }
               });
               unmuteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                  public boolean onMenuItemClick(MenuItem item) {
                     conversation.updateMuted(false, Analytics.MuteSource.HOME);
                     return true;
                  }
               });
            } else {
               muteItem.setVisible(false);
               unmuteItem.setVisible(false);
            }

            HomeFragment.this._conversationMenu.show();
         }

         public void onCreateGroupClicked() {
            HomeFragment.this._listener.onCreateGroup();
         }
      });
      // The grid is fed the active-conversations query here, and onDestroyView sets it back to
      // null.
      conversationsGrid.setQuery(Conversation.getActivePreparedQuery());
      this._view.getPromptToRateButton().setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // Opens the store page for the production package through the market: scheme.
            HomeFragment.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + CommonApplication.getEnvironment().getProductionPackage())));
            // Stores RATING_COMPLETE, the key checkPromptToRate tests, and hides the prompt.
            Preferences.getInstance().setBoolean("RATING_COMPLETE", true);
            HomeFragment.this.promptToRate.set(Boolean.valueOf(false));
         }
      });
      this._view.getPromptToRateHideButton().setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            PlatformKeyValueStore persist = PlatformKeyValueStore.getInstance();
            // The dismissal count is increased and the current video count is saved, so the prompt
            // returns only after ten more videos; for example, dismissing at 23 videos brings it
            // back at 33.
            persist.increment("RATING_DISMISS_COUNT");
            persist.setLong("RATING_VIDEO_COUNT_AT_DISMISSAL", persist.getInteger("RATING_VIDEO_COUNT"));
            HomeFragment.this.promptToRate.set(Boolean.valueOf(false));
         }
      });
      this._view.getAddFriendsButton().setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            HomeFragment.this.startAddContactsActivity();
         }
      });
      this._inviteController = new HomeInviteController(this.getActivity(), this._view.getHomeInvites(), this._view.getAddFriendsButton());
      // 8 is View.GONE; the invites stay hidden until the result handler in onShown decides
      // whether to show them.
      this._view.getHomeInvites().setVisibility(8);
      // The cast requires the host activity to be a HomeActivity; showProgress and hideProgress
      // read this field.
      this._activity = (HomeActivity)this.getActivity();
      this._activity.setSupportActionBar(this._view.getToolbar());
      ActivityUtils.setActionBarVisible(this._activity, true);
      ActivityUtils.setBackVisible(this._activity, false);
      return this._view;
   }

   @Override
   public void onDestroyView() {
      // Clears the query set in onCreateView and destroys the invite controller before the base
      // class tears the view down.
      this._view.getConversationsGrid().setQuery(null);
      if(this._inviteController != null) {
         this._inviteController.destroy();
      }

      super.onDestroyView();
   }

   @Override
   public void onShown() {
      super.onShown();
      // The rating prompt is re-evaluated every time the fragment is shown, not only when it is
      // created.
      this.checkPromptToRate();
      MPCommonApplication.getInstance().runSyncService();
      MPCommonApplication.getInstance().runInviteService();
      (new Task<Void>() {
         public Void access() {
            if(User.currentUser() != null) {
               if(HomeInviteController.signupOlderThanOneDay()) {
                  HomeFragment.Log.info("RecruitingLocation.SECOND_DAY_APP_OPEN experiment join - calling");
                  // The join is attempted only when a user exists and signed up more than a day
                  // ago; a non-null return is logged as a failure, and a null return records the
                  // joinExperiment analytics event.
                  if(MPHbmx.experimentManager().join(RecruitingLocation.SECOND_DAY_APP_OPEN) != null) {
                     HomeFragment.Log.info("RecruitingLocation.SECOND_DAY_APP_OPEN experiment join - call failed");
                  } else {
                     MPCommonAnalytics.getInstance().joinExperiment();
                  }
               }
            } else {
               HomeFragment.Log.warn("User was null!");
            }

            return null;
         }
      }).submit().completeOnMain(new TaskResult<Void>() {
         public void onResult(Void ignored) {
            // With the feature on, the invites are shown only while the fragment still has an
            // activity; with the feature off, they are kept hidden.
            if(FeatureManager.homeScreenInvites.get()) {
               if(HomeFragment.this.getActivity() != null) {
                  MPAppseeAnalytics.track("HS Invite - ENABLED");
                  HomeFragment.this.getActivity().invalidateOptionsMenu();
                  HomeFragment.this._inviteController.show();
               }
            } else {
               HomeFragment.this._view.getHomeInvites().setVisibility(8);
            }

         }
      });

      final PlatformKeyValueStore persist = PlatformKeyValueStore.getInstance();
      // The flag is written inside the background callback after the report is sent, so the report
      // goes out only once after it succeeds.
      if(!persist.getBoolean("FIRST_HOME_SHOWN_COMPLETED")) {
         Conversation.queryActive().completeInBackground(new TaskResult<List<Conversation>>() {
            public void onResult(List<Conversation> conversations) {
               int unread = 0;
               int participantIcons = 0;
               int unpostedMessages = 0;

               // Test-bot conversations are skipped in the three counts but still count in
               // conversations.size(); for example, five conversations including one bot, two of
               // them unread, report unread 2 and total 5.
               for(Conversation conversation : conversations) {
                  if(!conversation.isTestBot()) {
                     if(!conversation.isPosted()) {
                        ++unpostedMessages;
                     }

                     List<User> otherUsers = conversation.getUsers();
                     // A conversation counts toward participantIcons when its first listed user
                     // has an icon id.
                     if(!otherUsers.isEmpty() && otherUsers.get(0).getIconID() != null) {
                        ++participantIcons;
                     }

                     if(conversation.getUnreadMessageCount() > 0) {
                        ++unread;
                     }
                  }
               }

               MPHbmx.getAnalytics().firstHomeShow(true, true, true, unpostedMessages, participantIcons, unread, conversations.size());
               persist.setBoolean("FIRST_HOME_SHOWN_COMPLETED", true);
            }
         });
      }

   }

   @Override
   public void onHidden() {
      // Closes any open long-press menu so that it does not remain over a hidden screen.
      if(this._conversationMenu != null) {
         this._conversationMenu.dismiss();
      }

      super.onHidden();
   }

   /**
    * The title is hidden while the progress view shows; hideProgress turns it back on and also
    * turns off the custom view in the action bar.
    */
   public void showProgress() {
      ActionBar actionBar = this._activity.getSupportActionBar();
      if(actionBar != null) {
         actionBar.setDisplayShowTitleEnabled(false);
      }

      this._view.getProgressView().show();
   }

   public void hideProgress() {
      this._view.getProgressView().hide();
      ActionBar actionBar = this._activity.getSupportActionBar();
      if(actionBar != null) {
         actionBar.setDisplayShowCustomEnabled(false);
         actionBar.setDisplayShowTitleEnabled(true);
      }

   }

   private void checkPromptToRate() {
      PlatformKeyValueStore persist = PlatformKeyValueStore.getInstance();
      // Once RATING_COMPLETE is set, promptToRate is left as it is.
      if(!persist.getBoolean("RATING_COMPLETE")) {
         // The comparison is done in long arithmetic; for example, a count of 15 against a saved
         // value of 0 prompts, while a saved value of 15 needs a count of 25.
         int videoRecordCount = persist.getInteger("RATING_VIDEO_COUNT");
         Log.debug("checking prompt to rate - video record count: " + videoRecordCount);
         long lastVideoRecordCount = persist.getLong("RATING_VIDEO_COUNT_AT_DISMISSAL");
         // Prompt again once ten more videos were recorded since the last dismissal
         this.promptToRate.set(Boolean.valueOf((long)videoRecordCount >= lastVideoRecordCount + 10L));
      }

   }

   final void startAddContactsActivity() {
      Intent intent = new BaseActivityLoadIntent(this.getActivity(), AddContactsActivity.class);
      intent.putExtra("SOURCE", "home");
      // The launch is tagged with SOURCE=home and uses request code 1.
      this.startActivityForResult(intent, 1);
   }

   /**
    * Implemented by the host and reached through _listener for conversation taps and the
    * create-group tile.
    */
   public interface OnHomeInteractionListener {
      void onCreateGroup();

      void onConversationSelected(Conversation conversation);
   }
}
