/*
 * Shows a read-only list of network details. onCreate builds a scroll view holding one vertical
 * LinearLayout. Each onResume then collects a fresh list of DebugDetail name/value pairs and
 * rebuilds the rows from it. collectDetails reads the environment, ConnectionManager and the app
 * flow's throttle. showDetails clears the layout and adds a "Network" header followed by one
 * DebugDetailCell per detail. Nothing is kept between resumes, so each return to the screen shows
 * the values as they are at that moment.
 */
package co.prisator.common.marcopolo.ui.screens.debug;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import co.prisator.common.CommonApplication;
import co.prisator.common.hbmx.ConnectionManager;
import co.prisator.common.marcopolo.R;
import co.prisator.common.ui.screens.base.BaseActionBarActivity;
import co.prisator.common.utils.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opened by NetworkDebugFeature: shows the network state the app holds, one name and value a row:
 * the API address, the connection manager's status, whether there is an internet and a Wi-Fi
 * connection, and the transmission throttle chosen with ThrottleNetworkFeature. The rows are read
 * again each time the screen comes to the front.
 */
public class NetworkDebugActivity extends BaseActionBarActivity {
    private static final Logger Log = LoggerFactory.getLogger(NetworkDebugActivity.class);

    private LinearLayout _rows;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.network_debug_activity_title);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar_solid));
        ActivityUtils.setBackVisible(this, true);

        // A ScrollView holds a single child, so all the rows go into one vertical LinearLayout
        // placed inside it.
        ScrollView scrollView = new ScrollView(this);
        _rows = new LinearLayout(this);
        _rows.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(_rows);
        setContentView(scrollView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading the values here rather than in onCreate means that coming back from another
        // screen shows them as they are now, not as they were when the screen was created.
        showDetails(collectDetails());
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
     * The order of the adds is the order of the rows on screen. Each value is turned into text
     * here, so the cells only ever receive strings.
     */
    final List<DebugActivity.DebugDetail> collectDetails() {
        List<DebugActivity.DebugDetail> details = new ArrayList<DebugActivity.DebugDetail>();
        details.add(new DebugActivity.DebugDetail("API URL", CommonApplication.getEnvironment().getApiUrl()));
        details.add(new DebugActivity.DebugDetail("Connection Status", String.valueOf(ConnectionManager.getInstance().connectionStatus.get())));
        details.add(new DebugActivity.DebugDetail("Internet Connection", Boolean.toString(ConnectionManager.hasInternetConnection())));
        details.add(new DebugActivity.DebugDetail("Wi-Fi Connection", Boolean.toString(ConnectionManager.hasWifiConnection())));
        details.add(new DebugActivity.DebugDetail("Network Throttle", String.valueOf(CommonApplication.getInstance().getFlow().getNetworkThrottle())));
        return details;
    }

    private void showDetails(List<DebugActivity.DebugDetail> details) {
        // Needed because showDetails runs on every resume; without it, each return to the screen
        // would append another header and another full set of rows.
        _rows.removeAllViews();
        _rows.addView(new DebugSectionHeaderView(this, "Network"));
        for (DebugActivity.DebugDetail detail : details) {
            DebugDetailCell cell = new DebugDetailCell(this);
            cell.setDebugDetail(detail);
            _rows.addView(cell);
        }
    }
}
