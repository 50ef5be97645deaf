/*
 * Builds the archive screen's layout and embeds the activity's player fragment into a stub. It
 * binds to the activity's configuration property so that each change toggles between the grid and
 * the player header. ARCHIVE shows the grid and the action bar, PLAYER hides both and shows the
 * player header, and NONE changes no views. The activity reaches the grid and the close button
 * through getters and sets the title through setActionBarTitle.
 */
package co.prisator.common.marcopolo.ui.screens.conversationArchive;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import co.prisator.common.marcopolo.MPCommonApplication;
import co.prisator.common.marcopolo.R;
import co.prisator.common.observable.ViewObservable;
import co.prisator.common.ui.screens.player.PlayerFragment;
import co.prisator.common.utils.ActivityUtils;

import com.appsee.Appsee;

import rx.functions.Action1;

import org.a.FragmentStub;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversationArchiveActivityView extends FrameLayout {
    private static final Logger Log = LoggerFactory.getLogger(ConversationArchiveActivityView.class);
    private final ConversationArchiveActivity _activity;
    private final PlayerFragment _playerFragment;
    private final ConversationArchiveGridView _archiveGridView;
    private final ImageButton _closeButton;
    private final View _playerHeader;

    ConversationArchiveActivityView(ConversationArchiveActivity activity, PlayerFragment playerFragment) {
        super(activity);
        _activity = activity;
        _playerFragment = playerFragment;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this frame makes the layout's children its own, so the findViewById calls
        // below resolve. It also puts the player's stub in place before the fragment is
        // registered.
        inflater.inflate(R.layout.conversation_archive_activity_view, this, true);

        _activity.addFragments(new FragmentStub<PlayerFragment>(R.id.conversation_archive_activity_player_fragment_stub, _playerFragment));
        _activity.showFragment(_playerFragment);

        _archiveGridView = (ConversationArchiveGridView) findViewById(R.id.conversation_archive_activity_grid);
        _playerHeader = findViewById(R.id.conversation_archive_activity_player_header);

        _closeButton = (ImageButton) findViewById(R.id.conversation_archive_activity_close_button);

        // Each new configuration value is handed to applyConfiguration, so the activity never
        // changes visibility directly.
        new ViewObservable(this).bind(activity.configuration, new Action1<ConversationArchiveActivity.Configuration>() {
            @Override
            public void call(final ConversationArchiveActivity.Configuration configuration) {
                applyConfiguration(configuration);
            }
        });
    }

    public ConversationArchiveGridView getArchiveGridView() {
        return _archiveGridView;
    }

    public ImageButton getCloseButton() {
        return _closeButton;
    }

    public void setActionBarTitle(String title) {
        // The title goes to the activity's support action bar, not to any view in this layout.
        _activity.getSupportActionBar().setTitle(title);
    }

    final void applyConfiguration(ConversationArchiveActivity.Configuration configuration) {
        Log.info("applyConfiguration " + configuration.name());

        switch (configuration) {
            case ARCHIVE:
                _archiveGridView.setVisibility(VISIBLE);
                _playerHeader.setVisibility(GONE);
                showActionBar();
                break;
            case PLAYER:
                _archiveGridView.setVisibility(GONE);
                _playerHeader.setVisibility(VISIBLE);
                hideActionBar();
                break;
            default:
                break;
        }

        // Screen names are "HomeActivity: " plus the state, for example "HomeActivity: PLAYER".
        // NONE is never reported.
        if (MPCommonApplication.getInstance().isAppseeEnabled() && (configuration != ConversationArchiveActivity.Configuration.NONE)) {
            String screenName = "HomeActivity: " + configuration.name();
            Appsee.startScreen(screenName);
        }
    }

    private void showActionBar() {
        // The solid background and back arrow are set again each time the grid returns, because
        // the player state hides the bar.
        _activity.getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar_solid));
        ActivityUtils.setBackVisible(_activity, true);
        ActivityUtils.setActionBarVisible(_activity, true);
    }

    private void hideActionBar() {
        // Only hides the bar; showActionBar restores its background and back arrow.
        ActivityUtils.setActionBarVisible(_activity, false);
    }
}
