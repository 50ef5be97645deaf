/*
 * Shows the launch screen while the app initializes, then routes the user onward through the
 * subclass. When the launcher reopens a task that already has activities below this one, onCreate
 * finishes at once and returns to them. Otherwise it shows the subclass's logo and runs a
 * background task that initializes the application and cameras and handles an incoming view URL. A
 * main-thread callback then picks a home action from the launching intent and passes it to
 * startHomeActivity. Subclasses implement startHomeActivity and getAppIconResource, and
 * finishSplash starts their target screen and closes this one.
 */
package co.prisator.common.marcopolo.ui.screens.splash;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import co.prisator.common.CommonApplication;
import co.prisator.common.marcopolo.MPCommonApplication;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.ui.screens.base.BaseActionBarActivity;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.video.camera.CameraManager;
import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import com.appsee.Appsee;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SplashActivity extends BaseActionBarActivity {
    private static final Logger Log = LoggerFactory.getLogger(SplashActivity.class);

    @Override
    protected void initializeAppOnCreate() {
        // The application is initialized by the background task started in onCreate.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These are captured as finals because both the background task and the main-thread
        // callback read them after onCreate returns.
        Intent intent = getIntent();
        final String action = intent.getAction();
        final Uri data = intent.getData();
        final Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        final Bundle extras = intent.getExtras();

        Log.debug("onCreate() isTaskRoot: " + this.isTaskRoot() + " action: " + action + " category: " + intent.getCategories() + " data: " + data + " stream: " + stream + " extras: " + extras + " saved state: " + savedInstanceState);
        Log.debug("onCreate() is in background: " + CommonApplication.getInstance().isInBackground() );

        // A MAIN/LAUNCHER start while this activity is not the task root means other activities
        // sit below it in the task, so finishing takes the user back to them instead of running
        // initialization and routing again.
        if (!this.isTaskRoot()
                && Intent.ACTION_MAIN.equals(action)
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            finish();
            return;
        }

        ActivityUtils.setActionBarVisible(this, false);
        setContentView(R.layout.mp_splash_activity);
        final ImageView logo = (ImageView) findViewById(R.id.mp_splash_logo);
        logo.setImageResource(getAppIconResource());

        // The steps run in this order off the main thread: application initialization first, then
        // camera setup, then screen tracking and URL handling, which may depend on it.
        Task<Void> table = new Task<Void>() {
            @Override
            public Void access() {
                CommonApplication.getInstance().initialize();

                // This guard keeps repeated launches from setting up the cameras a second time.
                if (!CameraManager.getInstance().isInitted()) {
                    CameraManager.getInstance().initCameras();
                }

                if (MPCommonApplication.getInstance().isAppseeEnabled()) {
                    Appsee.startScreen(SplashActivity.this.getClass().getSimpleName());
                }

                if (Intent.ACTION_VIEW.equals(action) && data != null) {
                    MPCommonAnalytics.getInstance().appOpenUrl();
                    // For example, a view URL carrying share_id=abc123 redeems "abc123", while a
                    // view URL with no share_id only records the open-URL event.
                    String shareId = data.getQueryParameter("share_id");
                    if (shareId != null) {
                        // Redemption runs on its own thread, so it does not hold up routing to the
                        // home screen.
                        redeemShareLinkAsync(shareId);
                    }
                }
                return null;
            }
        };

        table.submit().completeOnMain(new TaskResult<Void>() {
            public void onResult(Void result) {
                // The activity may have been destroyed while initialization ran, and in that case
                // no screen should be started from it.
                if (isActivityDestroyed()) {
                    return;
                }

                // With a null or MAIN action the home screen opens with no action. For VIEW, a
                // query containing "select" gives VIEW_HOME_ACTION, and one containing "record"
                // gives VIEW_RECORD_ACTION when the flow supports record-and-send. Both tests are
                // substring checks, so "select&record" takes the first branch. Any other action
                // starts nothing here.
                if (action == null || action.equals(Intent.ACTION_MAIN)) {
                    startHomeActivity(null);
                } else if (action.equals(Intent.ACTION_VIEW)) {
                    final String query = data != null ? data.getQuery() : null;
                    if (query != null && query.contains("select")) {
                        startHomeActivity("VIEW_HOME_ACTION");
                    } else if (query != null && query.contains("record") && getFlow().isRecordAndSendSupported()) {
                        startHomeActivity("VIEW_RECORD_ACTION");
                    } else {
                        startHomeActivity(null);
                    }
                }

                // Zero enter and exit animations make the switch away from the splash instant.
                overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * The result of a screen started from here is passed on unchanged to whoever started the
     * splash, and then the splash closes.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }

    /**
     * Adds the CHECK_SOFT_UPGRADE extra, and the action only when it is non-null. It then starts
     * activityClass, reports RESULT_OK and closes the splash.
     */
    public void finishSplash(final Class<? extends FragmentActivity> activityClass, final String action)
    {
        Intent intent = new Intent(this, activityClass);
        if(action != null) {
            intent.setAction(action);
        }
        intent.putExtra("CHECK_SOFT_UPGRADE", true);
        startActivity(intent, false);
        setResult(RESULT_OK);
        finishAnimated(false);
    }

    /**
     * Receives null, VIEW_HOME_ACTION or VIEW_RECORD_ACTION from the routing in onCreate.
     */
    abstract protected void startHomeActivity(String action);

    /**
     * This is fire-and-forget: nothing about the redemption's outcome reaches the splash.
     */
    final void redeemShareLinkAsync(final String shareId) {
        new Task<Void>() {
            @Override
            public Void access() {
                ApplicationIntf.getRestApi().redeemShareLink(shareId);
                return null;
            }
        }.submitOnNewThread();
    }

    /**
     * Supplies the drawable resource shown in the splash logo view.
     */
    protected abstract int getAppIconResource();
}
