/*
 * Builds the record-and-send screen. It inflates one layout, looks up its buttons and areas, and
 * hands two areas to the owning fragment to host the recorder and player fragments. It then binds
 * the fragment's observable configuration so that every new value redraws the screen through
 * applyConfiguration. A second binding combines the fragment's unread flag with the configuration
 * to drive the unread indicator. The fragment reads the buttons back through the package-private
 * getters.
 */
package co.prisator.common.marcopolo.ui.screens.recordAndSend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.ui.screens.player.MPCommonPlayerFragment;
import co.prisator.common.marcopolo.ui.screens.recordAndSend.RecordAndSendFragment.Configuration;
import co.prisator.common.marcopolo.ui.screens.recorder.MPCommonRecorderFragment;
import co.prisator.common.marcopolo.ui.widgets.RecordButtonView;
import co.prisator.common.observable.ViewObservable;

import rx.functions.Action1;

import org.a.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordAndSendFragmentView extends FrameLayout {

    /**
     * Declared but not used by any code in this class.
     */
    private static final Logger Log = LoggerFactory.getLogger(RecordAndSendFragmentView.class);

    private final RecordAndSendFragment _fragment;
    private final ImageButton _replayButton;
    private final ImageButton _homeButton;
    /**
     * Package-private, unlike the other views; its visibility is set only by the unread binding in
     * the constructor, never by applyConfiguration.
     */
    final ImageView _unreadConversations;
    private final TextView _titleTextView;
    private final ImageButton _closeButton;
    private final TextView _promptTextView;
    private final View _buttonsView;
    private final Button _retakeButton;
    private final Button _sendButton;
    private final RecordButtonView _recordButton;
    private final View _recorder;
    private final View _player;

    /**
     * Needs a fragment whose configuration and unreadConversations observables already exist,
     * since both are bound before the constructor returns.
     */
    RecordAndSendFragmentView(
            final Context context,
            final RecordAndSendFragment fragment,
            MPCommonRecorderFragment recorderFragment,
            MPCommonPlayerFragment playerFragment) {
        super(context);
        _fragment = fragment;
        // Called on the recorder fragment before it is handed to the fragment to be added.
        recorderFragment.shouldDisplayFlash(false);
        final LayoutInflater inflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated children become children of this FrameLayout and
        // the findViewById calls below can find them on this view.
        inflater.inflate(R.layout.record_and_send_fragment, this, true);

        _replayButton = (ImageButton)findViewById(R.id.record_and_send_replay);
        _homeButton = (ImageButton)findViewById(R.id.record_and_send_home_button);
        _unreadConversations = (ImageView) findViewById(R.id.record_and_send_unviewed);
        _titleTextView = (TextView)findViewById(R.id.record_and_send_title_text);
        _closeButton = (ImageButton)findViewById(R.id.record_and_send_close_button);
        _promptTextView = (TextView)findViewById(R.id.record_and_send_prompt);
        _buttonsView = findViewById(R.id.record_and_send_buttons);
        _retakeButton = (Button)findViewById(R.id.record_and_send_retake_button);
        _sendButton = (Button)findViewById(R.id.record_and_send_send_button);
        _recordButton = (RecordButtonView)findViewById(R.id.fragment_record_and_send_record_button);
        // These two container views receive the recorder and player fragments below;
        // applyConfiguration shows exactly one of them at a time.
        _recorder = findViewById(R.id.record_and_send_stub_recorder);
        _player = findViewById(R.id.record_and_send_stub_player);

        // Add the recorder and player fragments.
        _fragment.addFragments(new Pair<>(R.id.record_and_send_stub_recorder, recorderFragment), new Pair<>(R.id.record_and_send_stub_player, playerFragment));

        // Both bindings go through this one ViewObservable built on this view. Each configuration
        // value reaches applyConfiguration and the unread callback separately.
        ViewObservable viewObservable = new ViewObservable(this);
        viewObservable.bind(
                fragment.configuration,
                new Action1<Configuration>() {
                    @Override
                    public void call(final Configuration configuration) {
                        applyConfiguration(configuration);
                    }
                });

        // The callback receives a pair of the unread flag and the current configuration, so the
        // indicator is re-evaluated when either of them changes.
        viewObservable.bind(
                _fragment.unreadConversations.combine(_fragment.configuration),
                new Action1<Pair<Boolean, Configuration>>() {
                    @Override
                    public void call(Pair<Boolean, Configuration> valueAndConfig) {
                        final boolean unreadFeatureEnabled = valueAndConfig.first;
                        final Configuration configuration = valueAndConfig.second;

                        // The indicator shows only on the preview screen. For example, true with
                        // PREVIEW gives VISIBLE, while true with RECORDING, or false with PREVIEW,
                        // gives GONE.
                        int visibility = (unreadFeatureEnabled && configuration.equals(Configuration.PREVIEW)) ? View.VISIBLE : View.GONE;
                        _unreadConversations.setVisibility(visibility);
                    }
                });
    }

    // Getters

    ImageButton getReplayButton() { return _replayButton; }
    /**
     * Returned as ImageView although the field is an ImageButton, which is a subclass of
     * ImageView; the close button getter below does the same.
     */
    ImageView getHomeButton() { return _homeButton; }
    ImageView getCloseButton() { return _closeButton; }
    Button getRetakeButton() { return _retakeButton; }
    Button getSendButton() { return _sendButton; }
    RecordButtonView getRecordButton() { return _recordButton; }

    /**
     * Sets each view's visibility for one screen state. The three recording states and PREVIEW
     * show the recorder, while PLAYING and SEND show the player. INVISIBLE keeps a view's layout
     * space and GONE gives it up, so the home and close buttons keep their place when hidden. Any
     * configuration without a case leaves every view unchanged.
     */
    final void applyConfiguration(Configuration configuration) {
        switch (configuration) {
            case PREVIEW:
                _recorder.setVisibility(View.VISIBLE);
                _player.setVisibility(View.GONE);
                // The record button is driven through its own configuration value rather than
                // through setVisibility, and in PLAYING and SEND it is set to its GONE state.
                _recordButton.configuration.set(RecordButtonView.Configuration.START);
                _replayButton.setVisibility(View.GONE);
                _homeButton.setVisibility(View.VISIBLE);
                _titleTextView.setVisibility(View.VISIBLE);
                _closeButton.setVisibility(View.INVISIBLE);
                _promptTextView.setVisibility(View.VISIBLE);
                _buttonsView.setVisibility(View.GONE);
                break;

            // Unlike every other case, this one never sets the prompt, so it keeps whatever
            // visibility the previous configuration gave it.
            case PRERECORD:
                _recorder.setVisibility(View.VISIBLE);
                _player.setVisibility(View.GONE);
                _recordButton.configuration.set(RecordButtonView.Configuration.START_DISABLED);
                _replayButton.setVisibility(View.GONE);
                _homeButton.setVisibility(View.VISIBLE);
                _titleTextView.setVisibility(View.VISIBLE);
                _closeButton.setVisibility(View.INVISIBLE);
                _buttonsView.setVisibility(View.GONE);
                break;

            case RECORDING:
                _recorder.setVisibility(View.VISIBLE);
                _player.setVisibility(View.GONE);
                _recordButton.configuration.set(RecordButtonView.Configuration.STOP);
                _replayButton.setVisibility(View.GONE);
                _homeButton.setVisibility(View.INVISIBLE);
                _titleTextView.setVisibility(View.VISIBLE);
                _closeButton.setVisibility(View.INVISIBLE);
                _promptTextView.setVisibility(View.GONE);
                _buttonsView.setVisibility(View.GONE);
                break;

            case POSTRECORD:
                _recorder.setVisibility(View.VISIBLE);
                _player.setVisibility(View.GONE);
                _recordButton.configuration.set(RecordButtonView.Configuration.COMPLETE);
                _replayButton.setVisibility(View.GONE);
                _homeButton.setVisibility(View.VISIBLE);
                _titleTextView.setVisibility(View.VISIBLE);
                _closeButton.setVisibility(View.INVISIBLE);
                _promptTextView.setVisibility(View.GONE);
                _buttonsView.setVisibility(View.GONE);
                break;

            case PLAYING:
                _recorder.setVisibility(View.GONE);
                _player.setVisibility(View.VISIBLE);
                _recordButton.configuration.set(RecordButtonView.Configuration.GONE);
                _replayButton.setVisibility(View.GONE);
                _homeButton.setVisibility(View.INVISIBLE);
                _titleTextView.setVisibility(View.VISIBLE);
                _closeButton.setVisibility(View.VISIBLE);
                _promptTextView.setVisibility(View.GONE);
                _buttonsView.setVisibility(View.VISIBLE);
                break;

            // Matches PLAYING except that the replay button becomes visible.
            case SEND:
                _recorder.setVisibility(View.GONE);
                _player.setVisibility(View.VISIBLE);
                _recordButton.configuration.set(RecordButtonView.Configuration.GONE);
                _replayButton.setVisibility(View.VISIBLE);
                _homeButton.setVisibility(View.INVISIBLE);
                _titleTextView.setVisibility(View.VISIBLE);
                _closeButton.setVisibility(View.VISIBLE);
                _promptTextView.setVisibility(View.GONE);
                _buttonsView.setVisibility(View.VISIBLE);
                break;
        }
    }
}
