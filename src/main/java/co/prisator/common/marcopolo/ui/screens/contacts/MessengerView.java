/*
 * A tile for one messaging app that stays visible only if some installed app can handle the invite
 * intent. configure must run after the view sits in a LinearLayout. It sizes the tile, resolves
 * the handling app from an intent built with an empty share link, and either takes that app's icon
 * and label or hides the tile. On click it shows progress on the owning activity and requests a
 * share link on a background task. Back on the main thread, it either shows an error alert or logs
 * the send and launches the intent built from the returned link.
 */
package co.prisator.common.marcopolo.ui.screens.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.prisator.common.CommonApplication;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.R;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.common.utils.MessengerInviteUtils;
import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.hbmx.mp.InviteSource;
import co.prisator.hbmx.mp.ShareLinkResponse;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessengerView extends FrameLayout implements View.OnClickListener {
    private static final Logger Log = LoggerFactory.getLogger(MessengerView.class);
    /**
     * Set only by configure; onClick dereferences this and the builder, so configure must run
     * before any click.
     */
    AddContactsActivity _activity;
    IntentBuilder _intentBuilder;
    private ImageView _icon;
    private TextView _label;
    /**
     * Set by configure; false also means the tile was hidden with GONE.
     */
    private boolean _isMessengerInstalled;
    private String _appName;

    public MessengerView(Context context) {
        super(context);
        init(context);
    }

    public MessengerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MessengerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.add_contacts_messenger_view, this, true);
        _icon = (ImageView) view.findViewById(R.id.add_contacts_messenger_icon);
        _label = (TextView) view.findViewById(R.id.add_contacts_messenger_label);
        setOnClickListener(this);
    }

    void configure(AddContactsActivity activity, IntentBuilder intentBuilder) {
        _activity = activity;
        _intentBuilder = intentBuilder;

        // width: display width minus 20, split into five
        int width = (CommonApplication.getInstance().getDisplaySize().x - 20) / 5;
        // Example: a 1080-pixel-wide display gives (1080 - 20) / 5 = 212 pixels, integer division
        // dropping any remainder; the cast requires the parent to be a LinearLayout with params
        // already set.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
        params.width = width;
        setLayoutParams(params);

        // An empty share-link response lets the builder produce an intent whose handler can be
        // looked up without any network call.
        ShareLinkResponse emptyResponse = new ShareLinkResponse(null, "", "", "");
        Intent intent = _intentBuilder.buildIntent(emptyResponse);
        ResolveInfo appInfo = MessengerInviteUtils.getMessengerAppInfo(getContext(), intent);
        if (appInfo != null) {
            _isMessengerInstalled = true;
            _icon.setImageDrawable(appInfo.loadIcon(getContext().getPackageManager()));
            _appName = appInfo.loadLabel(getContext().getPackageManager()).toString();
            _label.setText(_appName);
        } else {
            // With no handler found the tile is removed from layout and its label and app name
            // stay unset.
            setVisibility(View.GONE);
            _isMessengerInstalled = false;
        }
    }

    @Override
    public void onClick(View v) {
        _activity.showProgress(R.string.one_moment);
        final InviteSource source = InviteSource.ADD_CONTACTS;
        // The app label is lowercased with an English locale so the result does not vary with
        // device language; it serves as both the share-link channel and the analytics channel.
        final String channel = _appName.toLowerCase(Locale.ENGLISH);
        new Task<ShareLinkResponse>() {
            @Override
            public ShareLinkResponse access() {
                return ApplicationIntf.getRestApi().createShareLink(source, channel);
            }
        }.submit().completeOnMain(new TaskResult<ShareLinkResponse>() {
            @Override
            public void onResult(ShareLinkResponse shareLinkResponse) {
                // The result can arrive after the activity is gone, so that is checked first; if
                // it was destroyed, nothing is hidden, shown or launched.
                if (!_activity.isActivityDestroyed()) {
                    _activity.hideProgress();
                    // A non-null status marks a failed request; only a null status is treated as
                    // success, which logs the share ID and opens the app with the real link.
                    if (shareLinkResponse.getStatus() != null) {
                        DialogBuilder.showAlert(_activity.getString(R.string.add_contacts_invite_share_error_title),
                                _activity.getString(R.string.add_contacts_invite_share_error_msg));
                    } else {
                        MPHbmx.getAnalytics().clientPhonelessSend(shareLinkResponse.getShareID(),
                                source,
                                channel);
                        getContext().startActivity(_intentBuilder.buildIntent(shareLinkResponse));
                    }
                }
            }
        });
    }

    boolean isMessengerInstalled() {
        return _isMessengerInstalled;
    }

    /**
     * Supplied per app by the caller; configure calls it once with an empty response to find the
     * app, and onClick calls it again with the returned link.
     */
    interface IntentBuilder {
        Intent buildIntent(ShareLinkResponse shareLinkResponse);
    }
}
