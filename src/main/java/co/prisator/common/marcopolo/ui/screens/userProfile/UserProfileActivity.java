/*
 * The user's own profile: avatar, phone, and the name and e-mail, which are saved through the user
 * manager when a field is committed (Done, or a touch outside it). HomeActivity starts it through
 * buildStartIntent. The name field holds the full name and is split into first and last name the
 * way contacts are; an empty name is refused with the signup screen's invalid-name alert and the
 * field goes back to the stored name. The user manager writes the change to the current user's
 * row, and the screen shows the stored user again afterwards.
 */
package co.prisator.common.marcopolo.ui.screens.userProfile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import co.prisator.common.errors.AccountError;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.ui.screens.base.BaseNotificationActionBarActivity;
import co.prisator.common.models.User;
import co.prisator.common.ui.screens.base.BaseActivityLoadIntent;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.common.utils.StringUtils;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserProfileActivity extends BaseNotificationActionBarActivity {
    private static final Logger Log = LoggerFactory.getLogger(UserProfileActivity.class);

    UserProfileActivityView _view;

    public static Intent buildStartIntent(Context context) {
        return new BaseActivityLoadIntent(context, UserProfileActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _view = new UserProfileActivityView(this);
        setContentView(_view);

        _view.setNameCommitListener(new UserProfileActivityView.NameCommitListener() {
            @Override
            public void onNameCommit(String name) {
                saveName(name);
            }
        });
        _view.setEmailCommitListener(new UserProfileActivityView.EmailCommitListener() {
            @Override
            public void onEmailCommit(String email) {
                saveEmail(email);
            }
        });

        showCurrentUser();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    final void showCurrentUser() {
        User user = User.currentUser();
        if (user != null) {
            _view.setUser(user);
        }
    }

    /**
     * An unchanged name is not sent again.
     */
    final void saveName(String name) {
        final String trimmed = name.trim();
        User user = User.currentUser();
        if (trimmed.isEmpty()) {
            DialogBuilder.showErrorAlert(null,
                                         getString(R.string.signup_user_info_invalid_name_error_title),
                                         getString(R.string.signup_user_info_invalid_name_error));
            showCurrentUser();
            return;
        }
        if (user != null && trimmed.equals(user.getFullName())) {
            return;
        }
        final String[] nameParts = StringUtils.splitName(trimmed);
        new Task<Boolean>("save profile name") {
            @Override
            public Boolean access() {
                return MPHbmx.getUserManager().setName(nameParts[0], nameParts[1]);
            }
        }.submit().completeOnMain(new TaskResult<Boolean>() {
            @Override
            public void onResult(Boolean saved) {
                onSaved(saved, R.string.signup_user_info_general_error_title, R.string.signup_general_error);
            }
        });
    }

    /**
     * An empty e-mail clears it; an address the user manager refuses gets the invalid-email alert.
     */
    final void saveEmail(String email) {
        final String trimmed = email.trim();
        User user = User.currentUser();
        if (user != null && trimmed.equals(user.getEmail() == null ? "" : user.getEmail())) {
            return;
        }
        new Task<Boolean>("save profile e-mail") {
            @Override
            public Boolean access() {
                return MPHbmx.getUserManager().setEmail(trimmed);
            }
        }.submit().completeOnMain(new TaskResult<Boolean>() {
            @Override
            public void onResult(Boolean saved) {
                onSaved(saved, R.string.signup_user_info_invalid_email_error_title, R.string.signup_user_info_invalid_email_error);
            }
        });
    }

    private void onSaved(Boolean saved, int errorTitleId, int errorMessageId) {
        if (isActivityDestroyed()) {
            return;
        }
        if (saved == null || !saved) {
            String message = getString(errorMessageId);
            DialogBuilder.showErrorAlert(new AccountError(message), getString(errorTitleId), message);
        }
        showCurrentUser();
    }
}
