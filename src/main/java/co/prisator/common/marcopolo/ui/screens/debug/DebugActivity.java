/*
 * Builds a debug screen listing app info, details of the current user and a set of actions, and
 * hands three lists to a DebugActivityView that renders them as sections. All data is gathered
 * once, in onCreate; the order in which entries are added is the order they appear within each
 * section. The action bar's home button acts as back.
 */
package co.prisator.common.marcopolo.ui.screens.debug;

import android.os.Bundle;
import android.view.MenuItem;

import co.prisator.common.CommonApplication;
import co.prisator.common.ModelLibrary;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.features.AgeUserBy2DaysFeature;
import co.prisator.common.marcopolo.features.DeleteUserFeature;
import co.prisator.common.marcopolo.features.LogoutFeature;
import co.prisator.common.marcopolo.features.NetworkDebugFeature;
import co.prisator.common.marcopolo.features.TestClientSmsFeature;
import co.prisator.common.marcopolo.features.ThrottleNetworkFeature;
import co.prisator.common.models.User;
import co.prisator.common.ui.screens.base.BaseActionBarActivity;
import co.prisator.common.ui.screens.base.FlowManager;
import co.prisator.common.utils.Preferences;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugActivity extends BaseActionBarActivity {
    private static final Logger Log = LoggerFactory.getLogger(DebugActivity.class);

    private DebugActivityView _view;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view is created before any list is set, because the setters below fill sections that
        // the view builds in its constructor.
        _view = new DebugActivityView(this);

        setContentView(_view);

        ArrayList<DebugDetail> infoList = new ArrayList<DebugDetail>();

        infoList.add(new DebugDetail("Version", CommonApplication.getEnvironment().getVersionName()));
        infoList.add(new DebugDetail("Session ID", CommonApplication.getEnvironment().getSessionID()));

        _view.setInfoFields(infoList);


        ArrayList<DebugDetail> userDetailsList = new ArrayList<DebugDetail>();

        // The result is dereferenced directly below, so this screen needs a current user to exist.
        User currentUser = User.currentUser();

        userDetailsList.add(new DebugDetail("User ID", currentUser.getXID()));
        userDetailsList.add(new DebugDetail("Device ID", ModelLibrary.getInstance().getDeviceID()));
        userDetailsList.add(new DebugDetail("First Name", currentUser.getFirstName()));
        userDetailsList.add(new DebugDetail("Last Name", currentUser.getLastName()));
        userDetailsList.add(new DebugDetail("Phone", currentUser.getPhone()));
        userDetailsList.add(new DebugDetail("Email", currentUser.getEmail()));
        userDetailsList.add(new DebugDetail("Is Registered", Boolean.toString(currentUser.isRegistered())));
        // The preference records whether the user is an existing one, so its negation is shown as
        // the new-user flag; e.g. EXISTING_USER false is shown as "true".
        boolean sFrom = !Preferences.getInstance().getBoolean("EXISTING_USER");
        userDetailsList.add(new DebugDetail("Logged In As New user", Boolean.toString(sFrom)));

        boolean isInv = Preferences.getInstance().getBoolean("USER_INVITED");
        userDetailsList.add(new DebugDetail("Signed Up From Invite", Boolean.toString(isInv)));

        userDetailsList.add(new DebugDetail("Experiment", MPHbmx.experimentManager().getActiveExperiment()));
        userDetailsList.add(new DebugDetail("Cohort", MPHbmx.experimentManager().getActiveCohort()));

        _view.setUserDetails(userDetailsList);

        // Each feature becomes a row under Actions and is invoked with this activity when its row
        // is clicked.
        ArrayList<FlowManager.Feature> actionList = new ArrayList<FlowManager.Feature>();

        actionList.add(new AgeUserBy2DaysFeature());
        actionList.add(new TestClientSmsFeature());
        actionList.add(new ThrottleNetworkFeature());
        actionList.add(new NetworkDebugFeature());
        actionList.add(new LogoutFeature());
        actionList.add(new DeleteUserFeature());

        _view.setActions(actionList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back button; every other item goes to the base class.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Label and value pair shown by a DebugDetailCell; the fields are package-visible so the cell
     * reads them directly.
     */
    static class DebugDetail {
        String name;
        String value;

        DebugDetail(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
