package co.prisator.common.marcopolo.ui.screens.debug;

import android.os.Bundle;
import android.view.MenuItem;

import co.prisator.common.features.FeatureFlag;
import co.prisator.common.features.FeatureManager;
import co.prisator.common.ui.screens.base.BaseActionBarActivity;
import co.prisator.common.ui.widgets.DialogBuilder;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists every registered feature flag with its current value; tapping one sets a manual override
 * to the opposite value. Overrides are allowed only in debuggable builds: elsewhere the flag
 * refuses the change and an alert says so.
 */
public class FeatureFlagActivity extends BaseActionBarActivity {
    private static final Logger Log = LoggerFactory.getLogger(FeatureFlagActivity.class);

    FeatureFlagActivityView _view;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _view = new FeatureFlagActivityView(this);

        setContentView(_view);

        _view.setFeatureFlags(new ArrayList<FeatureFlag>(FeatureManager.getAllFeatures()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Flips the flag through its FlowManager.Feature action, which stores a manual override.
     */
    final void toggleFeatureFlag(FeatureFlag flag) {
        try {
            flag.invoke(this);
            Log.info("Feature flag " + flag.getName() + " set to " + flag.get());
        } catch (IllegalStateException e) {
            Log.warn("Feature flag overrides need a debuggable build: " + flag.getName());
            DialogBuilder.showAlert(flag.getName(), "Feature flag overrides need a debuggable build.");
        }
        _view.refresh();
    }
}
