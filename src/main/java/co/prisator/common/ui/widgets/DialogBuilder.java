/*
 * Static helpers that build and show AlertDialogs on an activity, and return the shown Dialog or
 * null when no activity is available. The shorter showAlert, showErrorAlert and
 * showReportErrorAlert overloads fill in default button labels and all end in the ten-argument
 * showAlert, which also logs a UserError and reports it to Analytics. showConfirm and
 * showChoiceDialog build their own dialogs and let the caller decide whether they can be
 * cancelled. Each dialog shown gets its owner activity set and ignores touches outside it.
 */
package co.prisator.common.ui.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import co.prisator.common.CommonApplication;
import co.prisator.common.R;
import co.prisator.common.errors.UserError;
import co.prisator.common.logging.Analytics;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DialogBuilder extends AlertDialog.Builder {

    private static final Logger Log = LoggerFactory.getLogger(DialogBuilder.class);

	public DialogBuilder(Context activity) {
		super(activity);
	}

	/**
	 * Core alert. An explicit owner wins; otherwise the application's current activity is used.
	 * setCancelable(false) blocks cancelling with the back key, so onCancelListener runs only when
	 * the dialog is cancelled from code.
	 */
	public static Dialog showAlert(final Activity owner, final String titleText,
							final String messageText,
							final String okText,
							final String cancelText,
							final DialogInterface.OnClickListener okListener,
							final DialogInterface.OnClickListener cancelListener,
							final UserError error,
							final Map<String, String> metadata,
							final DialogInterface.OnCancelListener onCancelListener) {
		// If we're not passed in an activity, try to get the current one.
		// If there isn't one, just return null (do nothing)
		Activity activity;
		if (owner == null) {
			activity = CommonApplication.getInstance().getCurrentActivity();
			if (activity == null) {
				return null;
			}
		}
		else {
			activity = owner;
		}

		// The error is logged and reported before the dialog is built, so it is recorded even if
		// showing the dialog later throws.
		if (error != null) {
			Log.error(error.getErrorClass() + ": " + messageText, error);
			Analytics.getInstance().errorAlert(titleText, messageText, metadata, error.getMessage(), error.getErrorClass());
		}

		DialogBuilder builder = new DialogBuilder(activity);
		if (titleText != null) {
			builder.setTitle(titleText);
		}
		builder.setMessage(messageText);
		// The positive button is always added. With a null okListener, tapping it only dismisses
		// the dialog.
		builder.setPositiveButton(okText, okListener);
		// A negative button appears only when it has a label. A cancelListener given without
		// cancelText is never attached.
		if (cancelText != null) {
			builder.setNegativeButton(cancelText, cancelListener);
		}
		builder.setCancelable(false);
		if (onCancelListener != null) {
			builder.setOnCancelListener(onCancelListener);
		}
		Dialog dialog = builder.show();
		dialog.setOwnerActivity(activity);
        dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public static Dialog showAlert(final Activity owner, final String titleText,
								final String messageText,
								final String okText,
								final String cancelText,
								final DialogInterface.OnClickListener okListener,
								final DialogInterface.OnClickListener cancelListener,
								final UserError error,
								final Map<String, String> metadata) {
		return showAlert(owner, titleText, messageText, okText, cancelText, okListener, cancelListener, error,
				metadata, null);
	}

	/**
	 * Simplest form: a single OK button, no listeners and no error reporting. It returns null when
	 * there is no current activity.
	 */
	public static Dialog showAlert(final String titleText, final String messageText) {
		final Activity activity = CommonApplication.getInstance().getCurrentActivity();
		if (activity != null) {
			return showAlert(activity, titleText, messageText, activity.getString(R.string.ok_all_caps)
					, null, null, null, null, null);
		}
		return null;
	}

	/**
	 * A cancel button is added only when cancelListener is non-null. For example, the
	 * four-argument overload passes null, so the alert has a single OK button.
	 */
	public static Dialog showErrorAlert(final UserError error,
										final String titleText,
										final String messageText,
										final DialogInterface.OnClickListener okListener,
										final DialogInterface.OnClickListener cancelListener,
										final Map<String, String> metadata) {
		final Activity activity = CommonApplication.getInstance().getCurrentActivity();
		if (activity != null) {
			final String cancel;

			String tempCancel = null;
			if (cancelListener != null) {
				tempCancel = activity.getString(R.string.cancel_all_caps);
			}
			cancel = tempCancel;

			return showAlert(activity, titleText, messageText, activity.getString(R.string.ok_all_caps),
					cancel, okListener, cancelListener, error, metadata);
		}
		return null;
	}

	public static Dialog showErrorAlert(final UserError error, final String titleText, final String messageText,
								final DialogInterface.OnClickListener okListener) {
		return showErrorAlert(error, titleText, messageText, okListener, null, null);
	}

	public static Dialog showErrorAlert(final UserError error, final String titleText, final String messageText) {
		return showErrorAlert(error, titleText, messageText, null);
	}

	/**
	 * The positive button is labelled as a problem report, and a cancel button is always shown.
	 * When okListener is null, tapping report opens a thank-you alert through showAlert(String,
	 * String), which looks up the current activity again at click time.
	 */
	public static Dialog showReportErrorAlert(final UserError error,
											  final String titleText,
											  final String messageText,
											  final DialogInterface.OnClickListener okListener,
											  final DialogInterface.OnClickListener cancelListener,
											  final Map<String, String> metadata) {
		final Activity activity = CommonApplication.getInstance().getCurrentActivity();
		if (activity == null) {
			return null;
		}

		final DialogInterface.OnClickListener reportListener;
		if (okListener == null) {
			reportListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showAlert(activity.getString(R.string.problem_reported),
							activity.getString(R.string.thank_you_for_reporting));
				}
			};
		} else {
			reportListener = okListener;
		}

		return showAlert(activity, titleText, messageText,
				activity.getString(R.string.report_a_problem_all_caps),
				activity.getString(R.string.cancel_all_caps),
				reportListener, cancelListener, error, metadata);
	}

	/**
	 * Confirm dialog with both buttons always set. An optional EditText is placed below the
	 * message. cancelable controls whether the back key cancels it, while outside touches never
	 * do. No error logging.
	 */
	public static Dialog showConfirm(final String title,
								  final String message,
								  final String ok,
								  final String cancel,
								  final DialogInterface.OnClickListener okListener,
								  final DialogInterface.OnClickListener cancelListener,
								  final EditText view,
								  final boolean cancelable) {
		final Activity activity = CommonApplication.getInstance().getCurrentActivity();
		if (activity == null) {
			return null;
		}

		DialogBuilder builder = new DialogBuilder(activity);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		if (view != null) {
			builder.setView(view);
		}
		builder.setPositiveButton(ok, okListener);
		builder.setNegativeButton(cancel, cancelListener);
		builder.setCancelable(cancelable);
		Dialog dialog = builder.show();
		dialog.setOwnerActivity(activity);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public static Dialog showConfirm(final String message,
							   final String ok,
							   final String cancel,
							   final DialogInterface.OnClickListener okListener,
							   final DialogInterface.OnClickListener cancelListener) {
		// Short confirm overloads: no title, no input field, and the back key cannot cancel.
		return showConfirm(null, message, ok, cancel, okListener, cancelListener, null,
                false);
	}

	public static Dialog showConfirm(final String message,
									 final String okText,
									 final String cancelText,
									 final DialogInterface.OnClickListener okListener) {
		return showConfirm(message, okText, cancelText, okListener, null);
	}

	/**
	 * OK and Cancel labels come from the current activity's resources. It returns null before
	 * anything is shown if there is no activity.
	 */
	public static Dialog showConfirm(final String message, final DialogInterface.OnClickListener okListener) {
		final Activity activity = CommonApplication.getInstance().getCurrentActivity();
		if (activity == null) {
			return null;
		}

		return showConfirm(message, activity.getString(R.string.ok_all_caps),
				activity.getString(R.string.cancel_all_caps), okListener);
	}

	/**
	 * Three-button variant that adds a neutral button and its listener. Otherwise it is set up the
	 * same way as showConfirm.
	 */
	public static Dialog showChoiceDialog(final String title,
								  final String message,
								  final String ok,
								  final String cancel,
								  final String neutral,
								  final DialogInterface.OnClickListener okListener,
								  final DialogInterface.OnClickListener cancelListener,
								  final DialogInterface.OnClickListener neutralListener,
								  final boolean cancelable) {
		final Activity activity = CommonApplication.getInstance().getCurrentActivity();
		if (activity == null) {
			return null;
		}

		DialogBuilder builder = new DialogBuilder(activity);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		builder.setPositiveButton(ok, okListener);
		builder.setNegativeButton(cancel, cancelListener);
		builder.setNeutralButton(neutral, neutralListener);
		builder.setCancelable(cancelable);
		Dialog dialog = builder.show();
		dialog.setOwnerActivity(activity);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
