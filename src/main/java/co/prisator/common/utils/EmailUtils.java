/*
 * Opens an email composer for the given addresses, subject and body, trying Gmail first and then
 * any app that handles message/rfc822. If neither can be started, it shows an error dialog.
 * Support emails wrap a diagnostic block between two reply prompts and send it to the
 * environment's support addresses. That block holds the app version, build, device, OS level, user
 * and session ids, and an optional diagnostic link.
 */
package co.prisator.common.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

import co.prisator.common.CommonApplication;
import co.prisator.common.Environment;
import co.prisator.common.R;
import co.prisator.common.errors.AccountError;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.ui.widgets.DialogBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailUtils {
	private static final Logger Log = LoggerFactory
			.getLogger(EmailUtils.class);

	public static void sendEmail(Activity context, String[] emails,
			String subject, String body) {

		// Five spaces are appended to every body before sending.
		String signedBody = body + "     ";

		try {
			// Try Gmail first; fall back to any email app below.
			Intent gmailIntent = new Intent(android.content.Intent.ACTION_SEND);
			gmailIntent.setType("message/rfc822");
			gmailIntent.setPackage("com.google.android.gm");
			gmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
			gmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			gmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, signedBody);
			// Throws ActivityNotFoundException when no activity in the Gmail package can handle
			// the intent, which leads to the generic attempt below.
			context.startActivity(gmailIntent);
		} catch (ActivityNotFoundException je) {
			try {
				Intent genericEmailIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				// No package is set here, so any installed mail app can handle it.
				genericEmailIntent.setType("message/rfc822");
				genericEmailIntent
						.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
				genericEmailIntent.putExtra(
						android.content.Intent.EXTRA_SUBJECT, subject);
				genericEmailIntent.putExtra(
						android.content.Intent.EXTRA_TEXT, signedBody);
				context.startActivity(genericEmailIntent);
			} catch (ActivityNotFoundException ae) {
				// No app can handle sending email.
				DialogBuilder.showErrorAlert(new AccountError(ae), context.getString(R.string.email_utils_dialog_no_activity), context.getString(R.string.email_utils_dialog_no_activity_email));
			}

		}
	}

	public static void sendSupportEmail(Activity activity) {
		Environment environment = CommonApplication.getEnvironment();
		// A null link leaves the diagnostic line out of the body.
		sendSupportEmail(activity, environment.getSupportEmailSubject(), null);
	}

	public static void sendSupportEmail(Activity activity, String subject,
			Conversation conversation, Message message) {
		Environment environment = CommonApplication.getEnvironment();
		StringBuffer linkBuffer = new StringBuffer();
		// With a conversation link L and message id m the link is "diag: L/m\n"; with only a
		// message it is "/m\n", with no diag prefix.
		if (conversation != null) {
			linkBuffer.append("diag: "
					+ environment
							.getDiagLinkForConversation(conversation.getXID()));
		}
		if (message != null) {
			linkBuffer.append("/" + message.getXID() + "\n");
		}
		sendSupportEmail(activity, subject, linkBuffer.toString());
	}

	private static void sendSupportEmail(Activity activity, String subject,
			String link) {
		Environment environment = CommonApplication.getEnvironment();
		// The leading newline keeps the diagnostic block apart from the prompt line above it.
		StringBuffer buffer = new StringBuffer("\n");
		buffer.append("App Version: " + environment.getVersionName() + "\n");
		buffer.append("Build #: " + environment.getBuildNumber() + "\n");
		buffer.append("Manufacturer: " + android.os.Build.MANUFACTURER + "\n");
		buffer.append("Model: " + android.os.Build.MODEL + "\n");
		buffer.append("Device: " + android.os.Build.DEVICE + "\n");
		buffer.append("OS Num: " + android.os.Build.VERSION.SDK_INT + "\n");

		User currentUser = User.currentUser();
		// The user id line appears only when a user is signed in.
		if (currentUser != null) {
			buffer.append("User Id: " + currentUser.getXID() + "\n");
		}
		buffer.append("Session Id: " + environment.getSessionID() + "\n");

		if (link != null) {
			buffer.append(link);
		}

		// Put the reply prompt above the diagnostic info
		StringBuffer topPrompt = new StringBuffer("\n");
		topPrompt
				.append("______________________________\n<< Please respond above this line with details about the issue you're experiencing >>\n\n");
		topPrompt.append(buffer);
		topPrompt.append("\n^^^ Please respond at the top with details about the issue you're experiencing ^^^\n");
		sendEmail(activity, environment.getSupportEmailAddresses(), subject,
				topPrompt.toString());
	}
}
