/*
 * Builds the home screen's root layout and gives the activity the home, conversation and
 * invited-conversation fragments to place in its stubs. It then reacts to two streams through one
 * ViewObservable: configuration values from the activity go to applyConfiguration, and connection
 * status values toggle the home fragment's progress indicator. applyConfiguration picks the
 * fragment to show, releases the recorders of fragments being left, adds the record-and-send
 * fragment the first time it is needed, toggles a window flag and reports the screen to Appsee.
 * The record-and-send fragment may be null, and every use of it checks for that.
 */
package co.prisator.common.marcopolo.ui.screens.home;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.FrameLayout;

import co.prisator.common.hbmx.ConnectionManager;
import co.prisator.common.marcopolo.MPCommonApplication;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.ui.screens.conversation.ConversationFragment;
import co.prisator.common.marcopolo.ui.screens.conversation.InvitedConversationFragment;
import co.prisator.common.marcopolo.ui.screens.recordAndSend.RecordAndSendFragment;
import co.prisator.common.observable.ViewObservable;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.hbmx.mp.ConnectionStatus;

import com.appsee.Appsee;

import rx.functions.Action1;

import org.a.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeActivityView extends FrameLayout {
   private static final Logger Log = LoggerFactory.getLogger(HomeActivityView.class);

   private final HomeActivity _activity;
   final HomeFragment _homeFragment;
   private final ConversationFragment _conversationFragment;
   private final InvitedConversationFragment _invitedConversationFragment;
   private final RecordAndSendFragment _recordAndSendFragment;
   private final ViewObservable _viewObservable;

   HomeActivityView(HomeActivity activity, HomeFragment homeFragment, ConversationFragment conversationFragment, InvitedConversationFragment invitedConversationFragment, RecordAndSendFragment recordAndSendFragment) {
      super(activity);
      this._activity = activity;
      this._homeFragment = homeFragment;
      this._conversationFragment = conversationFragment;
      this._invitedConversationFragment = invitedConversationFragment;
      this._recordAndSendFragment = recordAndSendFragment;
      // Both bindings below go through this single ViewObservable, and getViewObservable hands the
      // same instance to callers.
      this._viewObservable = new ViewObservable(this);
      // "layout_inflater" is the system service name for LayoutInflater; inflating with
      // attachToRoot true makes the layout this FrameLayout's children, so the stub ids exist
      // before addFragments looks them up.
      LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService("layout_inflater");
      layoutInflater.inflate(R.layout.home_activity_view, this, true);
      // The record-and-send fragment is left out here; applyConfiguration adds it when
      // RECORD_AND_SEND is first applied.
      this._activity.addFragments(new Pair<>(R.id.home_activity_home_fragment_stub, this._homeFragment), new Pair<>(R.id.home_activity_conversation_fragment_stub, this._conversationFragment), new Pair<>(R.id.home_activity_invited_conversation_fragment_stub, this._invitedConversationFragment));
      this._viewObservable.bind(activity.configuration, new Action1<HomeActivity.Configuration>() {
         @Override
         public void call(HomeActivity.Configuration configuration) {
            HomeActivityView.this.applyConfiguration(configuration);
         }
      });
      this._viewObservable.bind(ConnectionManager.getInstance().connectionStatus, new Action1<ConnectionStatus>() {
         @Override
         public void call(ConnectionStatus status) {
            // Only SLOW_PROGRESS and STUCK show the progress indicator; every other status hides
            // it.
            if(status != ConnectionStatus.SLOW_PROGRESS && status != ConnectionStatus.STUCK) {
               HomeActivityView.this._homeFragment.hideProgress();
            } else {
               HomeActivityView.this._homeFragment.showProgress();
            }

         }
      });

   }

   public ViewObservable getViewObservable() {
      return this._viewObservable;
   }

   final void applyConfiguration(HomeActivity.Configuration configuration) {
      // The keyboard is hidden on every configuration change, NONE included.
      ActivityUtils.hideKeyboard(this.getRootView());
      Log.info("applyConfiguration " + configuration.name());
      switch(configuration) {
      case HOME:
         // In each case the target fragment is passed first, then the others; record-and-send is
         // included only once it has been added, so HOME before any recording omits it.
         if(this._recordAndSendFragment != null && this._recordAndSendFragment.isAdded()) {
            this._activity.showFragment(this._homeFragment, this._conversationFragment, this._invitedConversationFragment, this._recordAndSendFragment);
         } else {
            this._activity.showFragment(this._homeFragment, this._conversationFragment, this._invitedConversationFragment);
         }
         break;
      case CONVERSATION:
         // Entering a conversation releases the recorders of the invited conversation and, if it
         // was added, record-and-send.
         this._invitedConversationFragment.releaseRecorder();
         if(this._recordAndSendFragment != null && this._recordAndSendFragment.isAdded()) {
            this._recordAndSendFragment.releaseRecorder();
            this._activity.showFragment(this._conversationFragment, this._homeFragment, this._recordAndSendFragment, this._invitedConversationFragment);
         } else {
            this._activity.showFragment(this._conversationFragment, this._homeFragment, this._invitedConversationFragment);
         }
         break;
      case INVITED_CONVERSATION:
         this._conversationFragment.releaseRecorder();
         if(this._recordAndSendFragment != null && this._recordAndSendFragment.isAdded()) {
            this._recordAndSendFragment.releaseRecorder();
            this._activity.showFragment(this._invitedConversationFragment, this._homeFragment, this._recordAndSendFragment, this._conversationFragment);
         } else {
            this._activity.showFragment(this._invitedConversationFragment, this._homeFragment, this._conversationFragment);
         }
         break;
      case RECORD_AND_SEND:
         this._conversationFragment.releaseRecorder();
         this._invitedConversationFragment.releaseRecorder();
         // With a null record-and-send fragment this case only releases the two recorders and
         // changes no visible fragment.
         if(this._recordAndSendFragment != null) {
            if(!this._recordAndSendFragment.isAdded()) {
               this._activity.addFragments(new Pair<>(R.id.home_activity_record_and_send_fragment_stub, this._recordAndSendFragment));
            }

            this._activity.showFragment(this._recordAndSendFragment, this._homeFragment, this._conversationFragment, this._invitedConversationFragment);
         }
         break;
      // NONE lands here and leaves the fragments as they are.
      default:
         break;
      }

      if(Build.VERSION.SDK_INT >= 21) {
         Window window = this._activity.getWindow();
         // Integer.MIN_VALUE is the FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS window flag
         if(configuration == HomeActivity.Configuration.HOME) {
            // Only HOME sets the flag; every other configuration except NONE clears it, and NONE
            // leaves the window unchanged.
            window.addFlags(Integer.MIN_VALUE);
         } else if(configuration != HomeActivity.Configuration.NONE) {
            window.clearFlags(Integer.MIN_VALUE);
         }
      }

      // The screen is reported by name, for example "HomeActivity: CONVERSATION"; NONE is never
      // reported.
      if(MPCommonApplication.getInstance().isAppseeEnabled() && configuration != HomeActivity.Configuration.NONE) {
         Appsee.startScreen("HomeActivity: " + configuration.name());
      }

   }
}
