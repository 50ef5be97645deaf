/*
 * Builds the screen for a conversation with an invited contact: it inflates a layout, hosts
 * recorder, player and storyline fragments in its containers, and switches which controls show as
 * the owning fragment's state changes. The constructor looks up the child views, hands the three
 * fragments to the fragment for placement, then binds three of the fragment's observables through
 * a ViewObservable. The main configuration drives applyConfiguration, the unread flag combined
 * with the configuration drives the unread badge, and the prompt configuration toggles the record
 * and reinvite guides. The fragment reaches buttons and text views through package-private
 * getters, and calls updateTitle to refresh the header from its current conversation.
 */
package co.prisator.common.marcopolo.ui.screens.conversation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import co.prisator.common.features.FeatureManager;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.ui.screens.player.MPCommonPlayerFragment;
import co.prisator.common.marcopolo.ui.screens.recorder.MPCommonRecorderFragment;
import co.prisator.common.marcopolo.ui.widgets.RecordButtonView;
import co.prisator.common.marcopolo.ui.widgets.RecordingBannerView;
import co.prisator.common.marcopolo.ui.widgets.VideoPlaybackProgressView;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.User;
import co.prisator.common.observable.ViewObservable;
import co.prisator.common.utils.StringUtils;

import rx.functions.Action1;

import org.a.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvitedConversationFragmentView extends FrameLayout {
    private final static Logger Log = LoggerFactory.getLogger(InvitedConversationFragmentView.class);

    /**
     * Kept for updateTitle, which needs a Context to build the title and the last-invited text.
     */
    private final Context _context;
    private final InvitedConversationFragment _fragment;

    /**
     * Created with this view as its owner; every binding in the constructor goes through it, and
     * the fragment can reach it through getViewObservable.
     */
    private final ViewObservable _viewObservable;

    /**
     * Kept only so applyConfiguration can switch the storyline's thumb animation on or off per
     * state.
     */
    private final StorylineFragment _storylineFragment;

    private final ImageButton _homeButton;
    /**
     * Package-private, unlike most fields, so code in the same package can read it directly.
     */
    final ImageView _unreadConversationsView;
    private final TextView _titleTextView;
    private final TextView _lastInvitedAtTextView;
    private final ImageButton _closeButton;

    private final View _recordingHeaderView;
    private final RecordingBannerView _recordingBannerView;

    private final RecordButtonView _recordButton;

    /**
     * The recorder and player containers; applyConfiguration swaps their visibility so only one of
     * them shows at a time.
     */
    private final View _recorder;
    private final View _player;

    private final VideoPlaybackProgressView _playbackProgress;

    /**
     * Record guide and touch prompt are shown and hidden together by the prompt binding.
     */
    final View _recordGuideView;
    final View _touchRecordPromptView;

    final View _reinviteGuideView;

    private final TextView _recordMessageTextView;

    private final Button _reinviteButton;
    private final Button _reinviteCancelButton;
    private final TextView _reinviteMessageTextView;


    InvitedConversationFragmentView(Context context,
                            InvitedConversationFragment fragment,
                            MPCommonRecorderFragment recorderFragment,
                            MPCommonPlayerFragment playerFragment,
                            StorylineFragment storylineFragment) {
        super(context);
        _context = context;
        _fragment = fragment;
        _storylineFragment = storylineFragment;
        _viewObservable = new ViewObservable(this);


        // The recorder fragment is told not to display its flash on this screen, before it is
        // placed in its container.
        recorderFragment.shouldDisplayFlash(false);

        // View.
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes the layout's views children of this FrameLayout,
        // so every findViewById call below depends on this line running first.
        layoutInflater.inflate(R.layout.invited_conversation_fragment_view, this, true);

        _homeButton = (ImageButton)findViewById(R.id.fragment_conversation_home_button);

        _unreadConversationsView = (ImageView)findViewById(R.id.fragment_conversation_unviewed);

        _titleTextView = (TextView)findViewById(R.id.fragment_conversation_title_text);
        _lastInvitedAtTextView = (TextView)findViewById(R.id.fragment_conversation_presence_text);
        _closeButton = (ImageButton)findViewById(R.id.fragment_conversation_close_button);

        _recordingHeaderView = findViewById(R.id.fragment_conversation_recording_header);
        _recordingBannerView = (RecordingBannerView)findViewById(R.id.fragment_conversation_recording_banner);


        _recordButton = (RecordButtonView)findViewById(R.id.fragment_invited_conversation_record_button);

        // These ids are the same containers passed to addFragments below, so toggling these views
        // shows or hides the hosted recorder and player fragments.
        _recorder = findViewById(R.id.fragment_invited_conversation_stub_recorder);
        _player = findViewById(R.id.fragment_invited_conversation_stub_player);

        _playbackProgress = (VideoPlaybackProgressView)findViewById(R.id.fragment_invited_conversation_playback_progress);
        _recordGuideView = findViewById(R.id.fragment_invited_conversation_record_guide);
        _touchRecordPromptView = findViewById(R.id.fragment_invited_conversation_touch_record_prompt);

        _reinviteGuideView = findViewById(R.id.fragment_invited_conversation_reinvite_guide);


        _recordMessageTextView = (TextView)findViewById(R.id.fragment_invited_conversation_record_guide_msg);

        // The reinvite buttons get no listeners here; the fragment fetches them through the
        // getters to attach its own handlers.
        _reinviteButton = ((Button)findViewById(R.id.fragment_invited_conversation_reinvite_button));
        _reinviteCancelButton = ((Button)findViewById(R.id.fragment_invited_conversation_reinvite_cancel_button));
        _reinviteMessageTextView = ((TextView)findViewById(R.id.fragment_invited_conversation_reinvite_guide_msg));

        // Configure the recording banner.
        _recordingBannerView.configure(_recordingHeaderView);

        // Fragments.
        _fragment.addFragments(new Pair<>(R.id.fragment_invited_conversation_stub_recorder, recorderFragment),
                new Pair<>(R.id.fragment_invited_conversation_stub_player, playerFragment),
                new Pair<>(R.id.fragment_invited_conversation_stub_storyline, storylineFragment));

        // Bindings.
        // General configuration.
        _viewObservable.bind(fragment.configuration, new Action1<InvitedConversationFragment.Configuration>() {
            @Override
            public void call(InvitedConversationFragment.Configuration configuration) {
                // Each configuration emitted by the fragment re-applies the full layout state for
                // that configuration.
                applyConfiguration(configuration);
            }
        });
        // General unviewed.
        _viewObservable.bind(_fragment.unreadConversations.combine(_fragment.configuration), new Action1<Pair<Boolean, InvitedConversationFragment.Configuration>>() {
            @Override
            public void call(Pair<Boolean, InvitedConversationFragment.Configuration> pair) {

                boolean hasUnreadConversations = pair.first;
                InvitedConversationFragment.Configuration config = pair.second;

                // The badge shows only when there are unread conversations and the screen is in
                // PREVIEW; for example unread true while RECORDING gives INVISIBLE, which keeps
                // the badge's space in the layout.
                if (hasUnreadConversations && config == InvitedConversationFragment.Configuration.PREVIEW)
                    _unreadConversationsView.setVisibility(View.VISIBLE);
                else
                    _unreadConversationsView.setVisibility(View.INVISIBLE);
            }
        });

        // prompt configuration.
        _viewObservable.bind(_fragment.promptConfiguration, new Action1<InvitedConversationFragment.GuideConfiguration>() {
            @Override
            public void call(InvitedConversationFragment.GuideConfiguration configuration) {


                // Each listed case sets all three guide views, so the result does not depend on
                // the previous prompt; a value not listed here leaves the views as they were.
                switch (configuration) {
                    case NONE:
                        _recordGuideView.setVisibility(View.GONE);
                        _touchRecordPromptView.setVisibility(View.GONE);
                        _reinviteGuideView.setVisibility(View.GONE);
                        break;

                    // RECORD shows the guide together with the touch prompt and hides the reinvite
                    // guide, so the two guides never show at once.
                    case RECORD:
                        _recordGuideView.setVisibility(View.VISIBLE);
                        _touchRecordPromptView.setVisibility(View.VISIBLE);
                        _reinviteGuideView.setVisibility(View.GONE);

                        break;

                    // REINVITE is the mirror of RECORD: only the reinvite guide is visible.
                    case REINVITE:
                        _recordGuideView.setVisibility(View.GONE);
                        _touchRecordPromptView.setVisibility(View.GONE);
                        _reinviteGuideView.setVisibility(View.VISIBLE);

                        break;

                }

            }
        });

    }

    // View management.
    ViewObservable getViewObservable() {
        return _viewObservable;
    }

    ImageView getHomeButton() {
        return _homeButton;
    }

    /**
     * The ImageButton is returned as an ImageView, so callers see only the ImageView interface.
     */
    ImageView getCloseButton() {
        return _closeButton;
    }

    RecordButtonView getRecordButton() { return _recordButton; }

    VideoPlaybackProgressView getPlaybackProgress() { return _playbackProgress; }


    Button getReinviteButton()
    {
        return _reinviteButton;
    }

    Button getReinviteCancelButton()
    {
        return _reinviteCancelButton;
    }

    TextView getReinviteMessageTextView()
    {
        return _reinviteMessageTextView;
    }


    TextView getRecordMessageTextView()
    {
        return _recordMessageTextView;
    }

    /**
     * Does nothing when the fragment has no conversation yet, leaving the header text unchanged.
     */
    void updateTitle() {
        Conversation conversation = _fragment.getConversation();

        if (conversation != null)
        {
            // The false argument is passed through to buildFullTitle as given.
            _titleTextView.setText(conversation.buildFullTitle(_context, false));

            // Expects the conversation to have at least one user; only the first user's invite
            // time feeds the subtitle.
            User user =  conversation.getUsers().get(0);

            // The invite time is read in seconds and passed as is to createLastSeenText, which
            // picks between the two string resources given to it.
            long left = user.getInviteSentAtSec();

            String lastInvitedAtText = StringUtils.createLastSeenText(_context, left, R.string.add_contacts_pending_since_now, R.string.add_contacts_pending_since_ago);
            _lastInvitedAtTextView.setText(lastInvitedAtText);
        }
    }

    /**
     * Each handled case sets the banner, the recorder and player visibility, the record button
     * state, the home and close buttons and the storyline thumb animation, so a state can be
     * applied from any previous state.
     */
    final void applyConfiguration(final InvitedConversationFragment.Configuration configuration) {
        Conversation conversation = _fragment.getConversation();
        // The conversation may be null here; the id is only used for the log line, so null is
        // logged instead.
        String conversationId = conversation != null ? conversation.getXID() : null;
        Log.info("Configuration " + configuration.name() + " " + conversationId);

        // General configuration.

        switch (configuration) {
            // PREVIEW: recorder visible with an enabled start button, home button available and
            // thumb animation on.
            case PREVIEW:
                // Header presentation.
                _recordingBannerView.hide();
                _recorder.setVisibility(View.VISIBLE);
                _player.setVisibility(View.GONE);
                _playbackProgress.hide();

                _recordButton.configuration.set(RecordButtonView.Configuration.START);

                _homeButton.setVisibility(View.VISIBLE);
                _closeButton.setVisibility(View.INVISIBLE);

                // Storyline.
                _storylineFragment.thumbAnimationEnabled.set(true);

                break;

            // PRERECORD matches PREVIEW except the start button is disabled and the thumb
            // animation is off.
            case PRERECORD:
                // Header presentation.
                _recordingBannerView.hide();
                _recorder.setVisibility(View.VISIBLE);
                _player.setVisibility(View.GONE);
                _playbackProgress.hide();

                _recordButton.configuration.set(RecordButtonView.Configuration.START_DISABLED);

                _homeButton.setVisibility(View.VISIBLE);
                _closeButton.setVisibility(View.INVISIBLE);

                // Storyline.
                _storylineFragment.thumbAnimationEnabled.set(false);

                break;

            // While recording the banner depends on the mechanics101Onboarding feature flag, read
            // each time this state is applied.
            case RECORDING:
                // Header presentation.

                if (FeatureManager.mechanics101Onboarding.get()) {
                    _recordingBannerView.show();
                }
                else {
                    _recordingBannerView.hide();
                }

                _recorder.setVisibility(View.VISIBLE);
                _player.setVisibility(View.GONE);
                _playbackProgress.hide();

                // The record button switches to its stop state for the length of the recording.
                _recordButton.configuration.set(RecordButtonView.Configuration.STOP);

                // GONE rather than INVISIBLE here, so the home button also gives up its layout
                // space while recording; the close button stays INVISIBLE and keeps its space.
                _homeButton.setVisibility(View.GONE);
                _closeButton.setVisibility(View.INVISIBLE);

                // Storyline.
                _storylineFragment.thumbAnimationEnabled.set(false);

                break;

            // POSTRECORD shows the complete state on the record button and turns thumb animation
            // back on, like PREVIEW.
            case POSTRECORD:
                // Header presentation.
                _recordingBannerView.hide();
                _recorder.setVisibility(View.VISIBLE);
                _player.setVisibility(View.GONE);
                _playbackProgress.hide();

                _recordButton.configuration.set(RecordButtonView.Configuration.COMPLETE);

                _homeButton.setVisibility(View.VISIBLE);
                _closeButton.setVisibility(View.INVISIBLE);

                // Storyline.
                _storylineFragment.thumbAnimationEnabled.set(true);

                break;

            // PLAYING and BUFFERING share one layout: player shown, recorder and record button
            // gone, close button in place of home.
            case PLAYING:
            case BUFFERING:
                // Header presentation.
                _recordingBannerView.hide();
                _recorder.setVisibility(View.GONE);
                _player.setVisibility(View.VISIBLE);

                // Unlike the other cases, playback progress is not hidden here, so it keeps
                // whatever visibility it already had.
                _recordButton.configuration.set(RecordButtonView.Configuration.GONE);

                _homeButton.setVisibility(View.GONE);
                _closeButton.setVisibility(View.VISIBLE);

                // Storyline.
                _storylineFragment.thumbAnimationEnabled.set(false);

                break;

            // Any other configuration leaves every view as the previous configuration set it.
            default:
                // Nothing yet.

                break;
        }
    }
}
