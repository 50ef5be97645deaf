/*
 * Base activity that shows an in-app notification only while it is in the foreground and tracks at
 * most one progress dialog. The notification is built in onCreate, registered in onResume and
 * unregistered in onPause. When enabled, onResume also starts an Appsee screen named after the
 * concrete subclass.
 */
package co.prisator.common.marcopolo.ui.screens.base;

import android.app.ProgressDialog;
import android.os.Bundle;

import co.prisator.common.marcopolo.MPCommonApplication;
import co.prisator.common.marcopolo.notifications.TopActivityNotification;
import co.prisator.common.ui.screens.base.BaseActionBarActivity;
import co.prisator.common.utils.DevUtils;

import com.appsee.Appsee;

public class BaseNotificationActionBarActivity extends BaseActionBarActivity {
    private TopActivityNotification _notification;
    private ProgressDialog _progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _notification = new TopActivityNotification(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        _notification.register();

        if (MPCommonApplication.getInstance().isAppseeEnabled()) {
            Appsee.startScreen(getClass().getSimpleName());
        }
    }

    @Override
    protected void onPause() {
        // Any open dialog is dismissed before pausing, so it never stays up past onPause.
        hideProgress();
        _notification.unregister();
        super.onPause();
    }

    public void showProgress(String message) {
        DevUtils.AssertMainThread();

        // Showing a new dialog dismisses the old one first, so only one is ever tracked and none
        // is left undismissed.
        if (_progress != null) {
            hideProgress();
        }

        _progress = new ProgressDialog(this);
        _progress.setMessage(message);
        _progress.show();
    }

    public void showProgress(int messageResId) {
        DevUtils.AssertMainThread();
        showProgress(getString(messageResId));
    }

    public void hideProgress() {
        DevUtils.AssertMainThread();

        if (_progress != null) {
            _progress.dismiss();
            _progress = null;
        }
    }
}
