/*
 * A strip of three voice-effect buttons (robot, macho, helium) built in the constructor, with at
 * most one selected at a time. Each button view is tagged with its AudioEffect, and selection is
 * found again with findViewWithTag. Tapping a button toggles it: a second tap on the selected
 * button clears the selection. Every change, including a clear, sends the resulting effect to the
 * listener, with NONE meaning nothing is selected. The orientation set at construction picks each
 * button's layout and decides whether its name label appears when selected.
 */
package co.prisator.common.ui.screens.recorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.prisator.common.CommonApplication;
import co.prisator.common.R;
import co.prisator.common.logging.Analytics;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.hbmx.AudioEffect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoiceFilterControls extends LinearLayout {
    private static final Logger Log = LoggerFactory.getLogger(VoiceFilterControls.class);
    /**
     * These IDs are generated once, when the class loads, and all instances share them; each is
     * assigned to a button's container at construction.
     */
    public static final int ROBOT_FILTER_ID = ActivityUtils.generateViewId();
    public static final int MACHO_FILTER_ID = ActivityUtils.generateViewId();
    public static final int HELIUM_FILTER_ID = ActivityUtils.generateViewId();
    private OnVoiceFiltersListener _listener;
    private View _selected;
    /**
     * The array order sets the order of the buttons on screen.
     */
    private VoiceFilter[] _filters = new VoiceFilter[]{
            new VoiceFilter(ROBOT_FILTER_ID,
                    R.drawable.ic_robot_normal,
                    R.string.voice_robot,
                    AudioEffect.ROBOT),
            new VoiceFilter(MACHO_FILTER_ID,
                    R.drawable.ic_macho_normal,
                    R.string.voice_macho,
                    AudioEffect.MACHO),
            new VoiceFilter(HELIUM_FILTER_ID,
                    R.drawable.ic_helium_normal,
                    R.string.voice_helium,
                    AudioEffect.HELIUM)
    };

    public VoiceFilterControls(Context context, AttributeSet attrs) {
        super(context, attrs);

        for (VoiceFilter voiceFilter : _filters) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;

            // The orientation comes from the XML attributes that the super constructor has already
            // applied.
            if (getOrientation() == LinearLayout.HORIZONTAL) {
                // The button is inflated without attaching, so this layout's params are used;
                // addView below attaches it.
                view = vi.inflate(R.layout.voice_filter_controls_button, this, false);
            } else {
                view = vi.inflate(R.layout.voice_filter_controls_button_vertical, this, false);
            }

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag set at construction holds this button's effect, and setSelected
                    // decides whether the tap selects the button or clears it.
                    AudioEffect profile = (AudioEffect) v.getTag();
                    setSelected(profile);
                    Analytics.getInstance().voiceFilterEnable(getSelected() != AudioEffect.NONE, CommonApplication.getInstance().isRecording(), profile);
                }
            });

            TextView filterName = (TextView) view.findViewById(R.id.voice_filter_controls_button_name);
            filterName.setText(context.getString(voiceFilter._nameResource));

            ImageButton filterButton = (ImageButton) view.findViewById(R.id.voice_filter_controls_button_img);
            filterButton.setImageResource(voiceFilter._buttonResource);
            filterButton.setBackgroundResource(R.drawable.voice_filter_background_normal);

            // The container gets the public filter ID, so callers can find each button by
            // ROBOT_FILTER_ID and the like.
            view.findViewById(R.id.voice_filter_controls_button_container).setId(voiceFilter._id);

            // All buttons start unselected, with their name labels hidden.
            setButtonEnabled(view, false);
            view.setTag(voiceFilter._voiceProfile);
            addView(view);
        }
    }

    public void setListener(OnVoiceFiltersListener listener) {
        _listener = listener;
    }

    public void setVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
        // Showing or hiding always clears the selection and notifies the listener with NONE.
        setSelected(AudioEffect.NONE);
    }

    public void reset() {
        setVisible(false);
        // setVisible has already cleared the selection, so the listener hears NONE twice.
        setSelected(AudioEffect.NONE);
    }

    private AudioEffect getSelected() {
        return _selected == null ? AudioEffect.NONE : (AudioEffect) _selected.getTag();
    }

    private void setSelected(AudioEffect profile) {
        // No button is tagged NONE, so passing NONE finds nothing and the selection is cleared.
        View buttonControl = findViewWithTag(profile);
        // The old selection always loses its highlight first.
        if (_selected != null) {
            setButtonEnabled(_selected, false);
        }
        // This branch does the toggling. Say robot is selected: tapping robot finds the same view,
        // so the selection becomes null and the listener gets NONE. Tapping macho instead removes
        // robot's highlight and selects macho.
        if (_selected != buttonControl && buttonControl != null && profile != null) {
            setButtonEnabled(buttonControl, true);
            _selected = buttonControl;
        } else {
            _selected = null;
        }

        if (_listener != null) {
            _listener.onVoiceFilterChanged(getSelected());
        }
    }

    private void setButtonEnabled(View view, boolean enabled) {
        ImageButton button = (ImageButton) view.findViewById(R.id.voice_filter_controls_button_img);
        TextView buttonName = (TextView) view.findViewById(R.id.voice_filter_controls_button_name);
        if (enabled) {
            button.setBackgroundResource(R.drawable.voice_filter_background_active);
            // The name label appears for a selected button only in vertical layouts; in horizontal
            // ones it stays hidden.
            if (getOrientation() == LinearLayout.VERTICAL) {
                buttonName.setVisibility(VISIBLE);
            }
        } else {
            button.setBackgroundResource(R.drawable.voice_filter_background_normal);
            buttonName.setVisibility(GONE);
        }
    }

    public interface OnVoiceFiltersListener {
        void onVoiceFilterChanged(AudioEffect voiceProfile);
    }

    /**
     * Holds the fixed description of one filter, used only while the buttons are built.
     */
    private class VoiceFilter {
        final int _buttonResource;
        final int _nameResource;
        final int _id;
        final AudioEffect _voiceProfile;

        VoiceFilter(int id, int buttonResource, int nameResource, AudioEffect voiceProfile) {
            _id = id;
            _buttonResource = buttonResource;
            _nameResource = nameResource;
            _voiceProfile = voiceProfile;
        }
    }
}
