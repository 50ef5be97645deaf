/*
 * Shows a banner that slides down from the top of the current activity for pushes arriving while
 * the app is in the foreground. The activity calls register and unregister as a pair. The inner
 * receiver drops other flavors' broadcasts and passes the rest to init. init resolves the push
 * parameters, decides whether to show anything, fills in text and avatar with update, and calls
 * show. Entry animation slides the banner in; when it ends it calls hide, which waits 3 seconds
 * before sliding it out. init stores the conversation, message and action, and startPlayer reads
 * them when the banner is tapped.
 */
package co.prisator.common.marcopolo.notifications;

import android.animation.Animator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import co.prisator.common.CommonApplication;
import co.prisator.common.hbmx.TransmissionManager;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.push.PushManager;
import co.prisator.common.marcopolo.ui.screens.home.HomeActivity;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.notifications.ActivityNotification;
import co.prisator.common.ui.widgets.imageviews.UserImageView;
import co.prisator.hbmx.mp.ReceiveScenario;
import co.prisator.hbmx.tasks.TaskResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopActivityNotification extends ActivityNotification {
    static final Logger Log = LoggerFactory.getLogger(TopActivityNotification.class);

    Conversation _conversation;
    Message _message;

    private BroadcastReceiver _receiver;
    private String _action;

    public TopActivityNotification(Activity activity) {
        super(activity);

        // No receiver is created when the view is in layout-editor mode.
        if (!_view.isInEditMode()) {
            _receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    String intentFlavor = intent.getStringExtra("APP_FLAVOR");
                    if (null == intentFlavor || !intentFlavor.equals(CommonApplication.getEnvironment().getBuildFlavor())) {
                        return;
                    }

                    init(intent);
                }
            };
        }
    }

    @Override
    protected View inflateView() {
        LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Tapping the banner body opens the conversation and hides it; the close button only hides
        // it.
        View view = inflater.inflate(R.layout.top_activity_notification, null);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayer();
                hide(null);
            }
        });

        ImageButton closeButton = (ImageButton) view.findViewById(R.id.top_activity_notification_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(null);
            }
        });

        return view;
    }

    @Override
    protected boolean animateToVisible(final View view) {
        // Slides from one view height above the top down to y 0 in 300 ms. The ending animation is
        // started as soon as this one ends or is cancelled, and its 3000 ms start delay is what
        // keeps the banner on screen.
        view.animate().setStartDelay(0).setDuration(300).y(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setY(-view.getHeight());
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                hide(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                hide(null);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        return true;
    }

    @Override
    protected boolean animateToInvisible(View view, Animator.AnimatorListener listener) {
        // Waits 3 seconds, then takes 300 ms to move the view up by its own height. The base
        // class's listener is told when it finishes.
        view.animate().setStartDelay(3000).setDuration(300).y(-view.getHeight()).setListener(listener);

        return true;
    }

    @Override
    protected WindowManager.LayoutParams getLayout() {
        // Full width, content height, pinned to the top edge of the window.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP;

        return params;
    }

    public void register() {
        IntentFilter iff = new IntentFilter();
        // These are the same three actions isInAppNotification accepts, so the banner handles
        // exactly the pushes StatusBarNotification skips while the app is in the foreground.
        iff.addAction(".NEW_VIDEO");
        iff.addAction(".MESSAGE_UPLOAD_COMPLETE");
        iff.addAction(".CONVERSATION_CHANGED");
        _activity.registerReceiver(_receiver, iff);
    }

    public void unregister() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so calls must pair with register.
        _activity.unregisterReceiver(_receiver);
    }

    final void init(final Intent intent) {
        // The action is kept even when the intent is not shown as a banner, so startPlayer
        // launches with the latest action received.
        _action = intent.getAction();
        if (!isInAppNotification(intent)) {
            return;
        }

        PushManager
                .getPushParams(intent, intent.getStringExtra("cid"))
                .completeOnMain(new TaskResult<PushManager.PushParams>() {
                    @Override
                    public void onResult(PushManager.PushParams p) {
                        User sender = p.sender;
                        _conversation = p.conversation;
                        _message = p.message;

                        if (_activity instanceof HomeActivity) {
                            HomeActivity homeActivity = (HomeActivity) _activity;
                            // When the conversation is already on screen no banner is shown, and
                            // the message is marked as seen through autoplay instead.
                            if (_conversation != null && homeActivity.isViewingConversation(_conversation)) {
                                // user is already looking at this area so let's not perform the animation
                                if (_message != null) {
                                    TransmissionManager.getInstance().userNotified(p.message, ReceiveScenario.AUTOPLAY);
                                }
                                return;
                            }
                        }

                        String alertMessage = intent.getStringExtra("alert");
                        // Without a message a banner needs alert text. With a message, a text
                        // naming the sender by short name stands in for a missing alert, and the
                        // message is marked as notified.
                        if (_message == null) {
                            if (alertMessage != null) {
                                update(sender, alertMessage);
                                show();
                            }
                        }
                        else {
                            // unlike a status bar notification, we can have a nice message for someone
                            // who didn't spec out the payload.  So we just put up a string without the full name
                            if (alertMessage == null) {
                                alertMessage = _activity.getString(R.string.activity_notification_new_video, sender
                                        .getShortName());
                            }
                            update(sender, alertMessage);
                            show();
                            TransmissionManager.getInstance().userNotified(_message, ReceiveScenario.NOTIFICATION);
                            Log.debug("Called userNotified (NOTIFICATION) for message: "+_message.getXID());
                        }
                    }
                });
    }

    final void update(User user, String alertMessage) {
        TextView textView = (TextView) _view.findViewById(R.id.top_activity_notification_text);
        textView.setText(alertMessage);

        UserImageView imageView = (UserImageView) _view.findViewById(R.id.top_activity_notification_icon);
        imageView.setUser(user);
    }

    final void startPlayer() {
        // A tap does nothing without a conversation. The launch passes false for the wake flag,
        // where the status bar's launch intent passes true.
        if (_conversation != null) {
            CommonApplication instance = CommonApplication.getInstance();
            if (_activity != null) {
                instance.launch(_activity, _action, _conversation, _message, false);
            }
        }
    }

    /**
     * True only for a foreground, non-recording intent with one of the three banner actions. For
     * example, .NEW_VIDEO in the foreground gives true, and the same intent while recording gives
     * false, leaving it to the status bar with lights only.
     */
    public static boolean isInAppNotification(final Intent intent) {
        final String action = intent.getAction();
        final boolean inForeground = intent.getBooleanExtra("IN_FOREGROUND", false);
        final boolean isRecording = intent.getBooleanExtra("IS_RECORDING", false);

        return inForeground && !isRecording && action != null && (action.equals(".NEW_VIDEO") ||
                                                                  action.equals(".MESSAGE_UPLOAD_COMPLETE") ||
                                                                  action.equals(".CONVERSATION_CHANGED"));
    }
}
