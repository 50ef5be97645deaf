/*
 * Extends the shared home screen with this variant's overflow menu and its actions.
 * onPrepareOptionsMenu rebuilds the menu on each call and makes items visible based on build
 * debuggability, a stored AVK_USER_ID and two feature flags. onOptionsItemSelected handles this
 * variant's items itself and passes every other item to HomeActivity.
 */
package co.prisator.marcopolo.kik.ui.screens.home;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import co.prisator.anyvideo.kik.R;
import co.prisator.common.CommonApplication;
import co.prisator.common.features.FeatureManager;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.marcopolo.ui.screens.home.HomeActivity;
import co.prisator.common.marcopolo.ui.screens.onboardingPlayer.OnboardingPlayerActivity;
import co.prisator.common.marcopolo.ui.screens.recordAndSend.RecordAndSendFragment;
import co.prisator.common.ui.screens.webView.WebViewActivity;
import co.prisator.common.utils.Preferences;
import co.prisator.common.utils.VideoActivityUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPKHomeActivity extends HomeActivity {
    private static final Logger Log = LoggerFactory.getLogger(MPKHomeActivity.class);

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first stops repeated calls from stacking another copy of the inflated items.
        // Items listed below become visible only when their condition holds.
        menu.clear();
        getMenuInflater().inflate(R.menu.mpk_home_overflow, menu);

        if (CommonApplication.getEnvironment().isDebuggable()) {
            menu.findItem(R.id.home_overflow_debug_options).setVisible(true);
            menu.findItem(R.id.home_overflow_feature_flags).setVisible(true);
            menu.findItem(R.id.home_overflow_experiments).setVisible(true);
        }

        // The export item is shown only when an AVK_USER_ID value is stored. A null result from
        // the lookup leaves the item untouched.
        if (Preferences.getInstance().getString("AVK_USER_ID") != null) {
            menu.findItem(R.id.mpk_home_overflow_menu_export_old_videos).setVisible(true);
        }

        // Both add-friends entries depend on the same flag, so within this method they are
        // revealed together.
        if (FeatureManager.homeScreenInvites.get()) {
            menu.findItem(R.id.home_overflow_add_friends).setVisible(true);
            menu.findItem(R.id.home_overflow_add_friends_2).setVisible(true);
        }

        if (FeatureManager.mechanics101Video.get()) {
            menu.findItem(R.id.home_overflow_menu_onboarding_video).setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Starts as true, so a branch that handles its item needs no assignment. Only the final
        // fallback replaces it with the superclass's answer.
        boolean handled = true;

        final int id = item.getItemId();
        // Both send items log the start event and then switch the screen into record-and-send mode
        // through the inherited configuration.
        if (id == R.id.mpk_home_overflow_send_to_kik || id == R.id.mpk_home_overflow_send_to_kik_2) {
            MPCommonAnalytics.getInstance().kikSendStart();

            configuration.set(HomeActivity.Configuration.RECORD_AND_SEND);
        } else if (id == R.id.home_overflow_menu_onboarding_video) {
            startActivity(OnboardingPlayerActivity.buildStartIntent(this, null, OnboardingPlayerActivity.Location.MENU));
        } else if (id == R.id.home_overflow_menu_tips) {
            Intent intent = new Intent(this, WebViewActivity.class);
            // The web view receives the page to load under the URL_PARAM extra.
            intent.putExtra("URL_PARAM", "http://tips.example/android-tips.html");
            startActivity(intent);
        } else if (id == R.id.mpk_home_overflow_menu_export_old_videos) {
            // The second argument is false here, whereas the signup screen passes true for the
            // same export call.
            VideoActivityUtils.exportOldAVKVideos(this, false);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected RecordAndSendFragment createRecordAndSendFragment() {
        return new RecordAndSendFragment();
    }
}
