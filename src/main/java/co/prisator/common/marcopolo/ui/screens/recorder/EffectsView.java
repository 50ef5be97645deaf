/*
 * Shows the recording effect controls and reports the user's choices to one listener. At
 * construction it checks whether video effects are supported. If they are, it uses the horizontal
 * voice filter controls and wires the captions and doodles toggles; if not, it uses only the
 * vertical voice filter controls. Toggle clicks go to the handle methods, voice filter picks come
 * back from the controls through onVoiceFilterChanged, and both are passed on to the listener when
 * one is set. The doodle and voice FX tips are each shown once, tracked by boolean flags in
 * Preferences. Every method except the constructor asserts that it runs on the main thread.
 */
package co.prisator.common.marcopolo.ui.screens.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.ui.screens.recorder.VoiceFilterControls;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.common.video.camera.CameraPreviewRenderer;
import co.prisator.hbmx.AudioEffect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EffectsView extends LinearLayout implements VoiceFilterControls.OnVoiceFiltersListener {

    private static final Logger Log = LoggerFactory.getLogger(EffectsView.class);
    final ToggleButton _captionsToggleButton;
    final ToggleButton _doodlesToggleButton;
    private final VoiceFilterControls _voiceFilterControls;
    final ToggleButton _voiceFilterToggleButton;
    /**
     * Null until setListener is called, and every call through it is null-checked, so events
     * before then are dropped.
     */
    private OnEffectsChangedListener _listener;

    public EffectsView(
            Context context,
            AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.effects_view, this, true);

        _captionsToggleButton = (ToggleButton) findViewById(R.id.view_effects_caption_toggle_btn);
        _doodlesToggleButton = (ToggleButton) findViewById(R.id.view_effects_doodle_toggle_btn);

        // The branch fixes which set of voice filter views is used for this instance's lifetime.
        // Without video effects, the captions and doodles toggles are neither made visible nor
        // given click listeners here.
        if(CameraPreviewRenderer.isVideoEffectsSupported()) {
            _voiceFilterControls = (VoiceFilterControls) findViewById(R.id.view_effects_voice_filter_controls);
            findViewById(R.id.view_effects_voice_filter_container).setVisibility(View.VISIBLE);
            _voiceFilterToggleButton = (ToggleButton) findViewById(R.id.view_effects_voice_filter_toggle_btn);
            _captionsToggleButton.setVisibility(View.VISIBLE);
            _doodlesToggleButton.setVisibility(View.VISIBLE);

            _captionsToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleCaptionsButtonClicked(_captionsToggleButton.isChecked());
                }
            });

            _doodlesToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleDoodlesButtonClicked(_doodlesToggleButton.isChecked());
                }
            });
        } else {
            // Without video effects only the vertical voice filter controls are shown.
            _voiceFilterControls = (VoiceFilterControls) findViewById(R.id.view_effects_voice_filter_controls_vertical);
            findViewById(R.id.view_effects_voice_filter_container_vertical).setVisibility(View.VISIBLE);
            _voiceFilterToggleButton = (ToggleButton) findViewById(R.id.view_effects_voice_filter_toggle_btn_vertical);
        }
        // The chosen controls report filter picks back to this view, which passes them on through
        // onVoiceFilterChanged below.
        _voiceFilterControls.setListener(this);

        _voiceFilterToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleVoiceFilterButtonClicked(_voiceFilterToggleButton.isChecked());
            }
        });
    }

    @Override
    public void onVoiceFilterChanged(AudioEffect audioEffect) {
        DevUtils.AssertMainThread();
        if(_listener != null) {
            _listener.onVoiceFilterChanged(audioEffect);
        }
    }

    /**
     * onCaptionsEnabled and onDoodlesEnable come from the toggle clicks, and onVoiceFilterChanged
     * comes from the voice filter controls.
     */
    public interface OnEffectsChangedListener {
        void onCaptionsEnabled(boolean enabled);
        void onVoiceFilterChanged(AudioEffect audioEffect);
        void onDoodlesEnable(boolean enabled);
    }

    public void setListener(OnEffectsChangedListener listener) {
        DevUtils.AssertMainThread();
        _listener = listener;
    }

    /**
     * setChecked does not fire the OnClickListeners, so resetting the toggles does not notify the
     * listener or run handleVoiceFilterButtonClicked.
     */
    public void reset() {
        DevUtils.AssertMainThread();
        _captionsToggleButton.setChecked(false);
        _doodlesToggleButton.setChecked(false);
        _voiceFilterToggleButton.setChecked(false);
        _voiceFilterControls.reset();
    }

    final void handleCaptionsButtonClicked(boolean checked) {
        DevUtils.AssertMainThread();

        if(_listener != null) {
            _listener.onCaptionsEnabled(checked);
        }
    }

    final void handleDoodlesButtonClicked(boolean checked) {
        DevUtils.AssertMainThread();

        // The tip appears only when doodles are switched on and the flag is unset. The alert is
        // shown first and the flag is set afterwards, so switching off never shows it.
        if(checked && !Preferences.getInstance().getBoolean("DOODLE_TIP_SHOWN")) {
            DialogBuilder.showAlert(getContext().getString(R.string.effects_view_doodle_tip_title), getContext().getString(R.string.effects_view_doodle_tip_msg));
            Preferences.getInstance().setBoolean("DOODLE_TIP_SHOWN", true);
        }

        if(_listener != null) {
            _listener.onDoodlesEnable(checked);
        }
    }

    /**
     * This toggle only shows or hides the filter controls and logs the change; the listener hears
     * about a filter only when one is picked in the controls.
     */
    final void handleVoiceFilterButtonClicked(boolean checked) {
        DevUtils.AssertMainThread();

        _voiceFilterControls.setVisible(checked);
        // Logged on both expand and collapse, with the checked state as the value.
        MPCommonAnalytics.getInstance().voiceFXExpand(checked);

        // In this handler the flag is stored before the alert is shown, the reverse of the doodle
        // handler.
        if(checked && !Preferences.getInstance().getBoolean("VOICE_FX_TIP_SHOWN")) {
            Preferences.getInstance().setBoolean("VOICE_FX_TIP_SHOWN", true);
            DialogBuilder.showAlert(getContext().getString(R.string.effects_view_voice_fx_tip_title), getContext().getString(R.string.effects_view_voice_fx_tip_msg));
        }
    }
}
