/*
 * Shows the welcome screen and sends the user on to the app's home activity once they are done
 * with it. onCreate lays out the screen and, in debug builds only, shows the app's short name,
 * version and build number. The get-started button either calls proceedToMain at once or, for any
 * brand other than "anyvideo", first shows an invite dialog whose two callbacks are given this
 * activity. A later RESULT_OK in onActivityResult also calls proceedToMain, which marks the
 * current user as welcomed, starts the home activity and closes this one.
 */
package co.prisator.common.anyvideo.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import co.prisator.common.anyvideo.AnyVideoApp;
import co.prisator.common.anyvideo.AppResources;
import co.prisator.common.anyvideo.Analytics;
import co.prisator.common.anyvideo.e.AlertDialogHelper;
import co.prisator.common.anyvideo.models.CurrentUser;

public class WelcomeActivity extends AnyVideoActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView below, which is why this branch
        // comes first; on older platforms the object returned by a() is used instead, only when it
        // is non-null and c() is true.
        if (android.os.Build.VERSION.SDK_INT>=11) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            android.support.v7.a.a_2 actionBar = a();
            if(actionBar != null && actionBar.c()) {
                actionBar.b();
            }
        }

        setContentView(AppResources.LayoutResources.activity_welcome);

        final AnyVideoApp app = AnyVideoApp.getInstance();

        if (app.isDebugBuild()) {
            final String packageName = getPackageName();
            // Keeps only the text after the last dot of the package name. For example
            // "co.prisator.polo" gives "polo". A package with no dot gives the whole name,
            // because lastIndexOf returns -1 and +1 yields index 0.
            final String appName = packageName.substring(packageName.lastIndexOf('.')+1);
            // For example, package "co.prisator.polo" with version name "1.2" gives "polo 1.2".
            final String version = appName + " " + app.getVersionName();

            final TextView debugVersion = (TextView)findViewById(AppResources.IdResources.activity_welcome_debug_version);
            debugVersion.setVisibility(View.VISIBLE);
            // The build number goes on a second line in angle brackets, so build 57 shows as "polo
            // 1.2" above "<57>".
            debugVersion.setText(version + "\n<" + app.getBuildNumber() + ">");
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is ignored, so a RESULT_OK from any activity started here ends the
        // welcome flow.
        if (resultCode == RESULT_OK) {
            proceedToMain();
        }
    }

    public void handleGetStartedButtonClicked(final View v) {
        final AnyVideoApp app = AnyVideoApp.getInstance();
        // getBrand() must not return null, since equals is called on it; only the exact brand
        // "anyvideo" skips the invite prompt.
        if (!app.getBrand().equals("anyvideo")) {
            final InviteSentCallback inviteSentCallback = new InviteSentCallback(this);
            final InviteSkipCallback inviteSkipCallback = new InviteSkipCallback(this);

            Analytics.track("INVITE_PROMPT");
            AlertDialogHelper.show(this,
                                   getString(AppResources.ResString.activity_welcome_get_invite_title),
                                   getString(AppResources.ResString.activity_main_invite_text),
                                   getString(AppResources.ResString.activity_main_invite_preview),
                                   getString(AppResources.ResString.common_skip),
                                   inviteSentCallback,
                                   inviteSkipCallback,
                                   null,
                                   true);
        } else {
            Analytics.track("WELCOME_DONE");
            proceedToMain();
        }
    }

    final void proceedToMain() {

        final AnyVideoApp app = AnyVideoApp.getInstance();
        final CurrentUser user = app.getCurrentUser();
        // The flag is set on the shared user object before MarkWelcomedTask starts, so in-memory
        // readers see it without waiting for that task.
        user.setWelcomed(true);
        new MarkWelcomedTask(this, user).execute();

        final Intent intent = new Intent(this, app.getHomeActivityClass());
        intent.putExtra("FROM_WELCOME", true);
        startActivity(intent);

        // finish() takes this activity off the back stack, so pressing back from the home activity
        // does not return to the welcome screen.
        finish();
    }
}
