/*
 * Static helpers for UI work: posting runnables to the main looper, handing out view ids, and
 * acting on the window, keyboard or support action bar of an activity. Several helpers act on the
 * activity that CommonApplication reports as current and do nothing, or return an empty string,
 * when there is none. The id generator is lock-free, so it can be called from any thread.
 */
package co.prisator.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import co.prisator.common.CommonApplication;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityUtils {
    private static final Logger Log = LoggerFactory.getLogger(ActivityUtils.class);

    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    private final static Handler _uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Next id to hand out; values run from 1 to 0x00FFFFFF.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static int generateViewId() {
        return copiedGenerateViewId();
    }

    /**
     * Reads the counter, computes its successor and retries if another thread changed it in
     * between, so concurrent callers get distinct values until the range wraps. At 0x00FFFFFF it
     * returns 0x00FFFFFF and stores 1.
     */
    private static int copiedGenerateViewId() {
        while (true) {
            int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Lists the activities that can handle a plain-text ACTION_SEND intent, one "class - package"
     * line each. It returns "" when there is no current activity or package manager.
     */
    public static String listRunningApps() {
        StringBuilder sb = new StringBuilder();

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");

        Activity context = CommonApplication.getInstance().getCurrentActivity();

        if (context == null) {
            return "";
        }

        PackageManager manager = context.getPackageManager();
        if (manager == null) {
            return "";
        }

        List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);

        if (!list.isEmpty()) {
            for (ResolveInfo info : list) {
                sb.append(info.activityInfo.name + " - " + info.activityInfo.packageName + "\n");
            }
        }

        return sb.toString();
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static void runOnUiThread(Runnable runnable) {
        // Always posts, even from the main thread, so the runnable runs after the caller returns
        // rather than inline.
        _uiHandler.post(runnable);
    }

    public static void runOnUiThread(Runnable runnable, long delay) {
        _uiHandler.postDelayed(runnable, delay);
    }

    /**
     * With no current activity this does nothing; the flag lasts only as long as that activity's
     * window.
     */
    public static void setKeepScreenOn(boolean keepScreenOn) {
        Activity rootActivity = CommonApplication.getInstance().getCurrentActivity();
        if (rootActivity != null) {
            if (keepScreenOn) {
                rootActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                rootActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    public static void hideKeyboard(View view) {
        Activity rootActivity = CommonApplication.getInstance().getCurrentActivity();
        // Focus is cleared first, then the keyboard is hidden, and the window's soft-input state
        // is set to hidden so the keyboard does not reopen on its own.
        if (rootActivity != null && view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) rootActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            rootActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    public static void showKeyboard(View view) {
        Activity rootActivity = CommonApplication.getInstance().getCurrentActivity();
        // The keyboard is requested only if the view accepted focus; SHOW_IMPLICIT makes this a
        // soft request.
        if (rootActivity != null && view != null && view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) rootActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void setActionBarVisible(AppCompatActivity activity, boolean visible) {
        ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar == null) {
            return;
        }

        // Without the show/hide animation, the bar's visibility changes at once and stays in step
        // with the window flag below.
        supportActionBar.setShowHideAnimationEnabled(false);

        Window window = activity.getWindow();
        if (visible) {
            supportActionBar.show();
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exists from API 21; it is added after showing the
            // bar and cleared before hiding it.
            if (Build.VERSION.SDK_INT >= 21) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
            supportActionBar.hide();
        }
    }

    public static void setBackVisible(AppCompatActivity activity, boolean visible) {
        if (activity.getSupportActionBar() == null) {
            // Logs a fresh Throwable so the log has the caller's stack trace, rather than
            // throwing.
            Log.error("Attempting to set back visible (" + visible + ") without a support action bar", new Throwable());
        }
        else {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
            activity.getSupportActionBar().setDisplayShowHomeEnabled(visible);
            activity.getSupportActionBar();
        }
    }
}
