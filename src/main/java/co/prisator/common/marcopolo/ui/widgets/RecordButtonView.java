/*
 * A record control that shows exactly one of three child buttons (start, stop or done) according
 * to an observable configuration value. It forwards their presses to a single listener. Callers
 * drive it by setting configuration, and the bound callback maps each value to container and child
 * visibility. Presses are ignored while no listener is set. In the layout editor the binding is
 * skipped, so the preview shows the inflated layout unchanged.
 */
package co.prisator.common.marcopolo.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import co.prisator.common.Property;
import co.prisator.common.features.FeatureManager;
import co.prisator.common.marcopolo.R;
import co.prisator.common.observable.ViewObservable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.functions.Action1;

public class RecordButtonView extends RelativeLayout {

    /**
     * START_DISABLED shows the start button but disabled. GONE hides the whole view and leaves the
     * children as they last were.
     */
    public enum Configuration {START, START_DISABLED, STOP, COMPLETE, GONE}

    static final Logger Log = LoggerFactory.getLogger(RecordButtonView.class);

    View _startView;
    View _stopView;
    View _doneView;

    /**
     * Starts at GONE. Setting it is the only way shown here to change which button appears.
     */
    public final Property<Configuration> configuration = new Property<Configuration>(Configuration.GONE);

    public RecordButtonView(Context context) {
        super(context);
        init(context, null);
    }

    public RecordButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RecordButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        int res;
        // The editor preview always uses the newer layout. At runtime a feature flag picks between
        // the two layouts, and both must define the start, stop and done ids.
        if (isInEditMode() || FeatureManager.mechanics101Onboarding.get()) {
            res = R.layout.record_button_view;
        } else {
            res = R.layout.record_button_view_old;
        }

        final View v = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(res, this, true);
        _startView = v.findViewById(R.id.record_button_view_start);
        _stopView = v.findViewById(R.id.record_button_view_stop);
        _doneView = v.findViewById(R.id.record_button_view_done);

        _startView.setOnLongClickListener(
                new OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                Log.trace("Record button long press began");
                // Returning false, either because there is no listener or because the listener
                // declines, leaves the press unconsumed. Android may then still deliver the
                // ordinary click to the start button on release.
                return _listener != null && _listener.onStartLongPress(view);
            }
        });

        _startView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if(_listener != null) {
                    Log.trace("Record button pressed");
                    // The boolean returned by onStart is ignored here, and so is the one from
                    // onStop below. Only the result of onStartLongPress is used.
                    _listener.onStart();
                }
            }
        });

        _stopView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if(_listener != null) {
                    Log.trace("Stop button pressed");
                    _listener.onStop();
                }
            }
        });

        if(!isInEditMode()) {
            ViewObservable binder = new ViewObservable(this);
            binder.bind(configuration, new Action1<Configuration>() {
                @Override
                public void call(final Configuration configuration) {
                    // Each visible case sets all three children, so the result does not depend on
                    // the previous configuration. The one exception is the start button's enabled
                    // state, which only the two start cases touch.
                    switch (configuration) {
                        case START:
                            setVisibility(View.VISIBLE);
                            _startView.setVisibility(View.VISIBLE);
                            _startView.setEnabled(true);
                            _stopView.setVisibility(View.GONE);
                            _doneView.setVisibility(View.GONE);
                            break;
                        case START_DISABLED:
                            setVisibility(View.VISIBLE);
                            _startView.setVisibility(View.VISIBLE);
                            _startView.setEnabled(false);
                            _stopView.setVisibility(View.GONE);
                            _doneView.setVisibility(View.GONE);
                            break;
                        case STOP:
                            setVisibility(View.VISIBLE);
                            _startView.setVisibility(View.GONE);
                            _stopView.setVisibility(View.VISIBLE);
                            _doneView.setVisibility(View.GONE);
                            break;
                        case COMPLETE:
                            setVisibility(View.VISIBLE);
                            _startView.setVisibility(View.GONE);
                            _stopView.setVisibility(View.GONE);
                            _doneView.setVisibility(View.VISIBLE);
                            break;
                        case GONE:
                            setVisibility(View.GONE);
                            break;
                        default:
                            break;
                    }
                }
            });
        }

    }

    /**
     * Replaced by setListener. Null is allowed and turns every press into a no-op.
     */
    Listener _listener;

    public void setListener(final Listener listener) {
        _listener = listener;
    }

    public interface Listener {
        boolean onStartLongPress(final View view);
        boolean onStart();
        boolean onStop();
    }
}
