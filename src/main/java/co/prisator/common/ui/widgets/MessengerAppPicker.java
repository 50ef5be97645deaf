/*
 * A dialog listing the apps that accept an ACTION_SEND with the MessageType's MIME type, filtered
 * and ordered by MessengerAppCategories. It reports either the picked app or a cancel through
 * MessengerPickerCallback. All the work happens in show(): query the package manager, rank and
 * filter, inflate the layout, wire the listeners, then display and resize. setPrompt only takes
 * effect if it is called before show.
 */
package co.prisator.common.ui.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.prisator.common.CommonApplication;
import co.prisator.common.R;
import co.prisator.common.utils.MessageType;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessengerAppPicker extends AlertDialog {
    public static final Logger Log = LoggerFactory.getLogger(MessengerAppPicker.class);

    /**
     * Built once for the class and shared by every picker.
     */
    private static final Map<String, Integer> MESSENGER_APP_CATEGORIES = new MessengerAppCategories();

    private final MessageType _type;
    final MessengerPickerCallback _callback;
    private String _prompt;
    private String[] _whitelist;

    public interface MessengerPickerCallback {
        void messengerPicked(ResolveInfo resolveInfo);
        void pickerCanceled();
    }

    public MessengerAppPicker(Context context,
                              MessageType type,
                              MessengerPickerCallback callback) {
        // Wraps the given context in the base dialog theme before the dialog is constructed.
        super(new ContextThemeWrapper(context, R.style.base_dialog_style));

        _type = type;
        _callback = callback;
    }

    public void setPrompt(String prompt) {
        _prompt = prompt;
    }

    @Override
    public void show() {
        final Intent queryIntent = buildQueryIntent();

        final ArrayAdapter<ResolveInfo> adapter = new AppAdapter(getContext());
        final List<ResolveInfo> list = getContext().getPackageManager().queryIntentActivities(queryIntent, 0);
        // Overwrites priorities and removes excluded entries before the adapter sees the list.
        sortMessengerApps(list, _whitelist);
        adapter.addAll(list);

        final View body = View.inflate(getContext(), R.layout.messenger_app_picker, null);

        final TextView prompt = (TextView)body.findViewById(R.id.messenger_app_picker_msg);
        // The prompt row is collapsed unless setPrompt supplied non-null text.
        if (_prompt == null) {
            prompt.setVisibility(View.GONE);
        } else {
            prompt.setVisibility(View.VISIBLE);
            prompt.setText(_prompt);
        }

        // The back key and outside taps both cancel and reach pickerCanceled. Picking an item
        // calls dismiss, which does not fire the cancel listener, so each showing produces only
        // one callback.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (_callback != null) {
                    _callback.pickerCanceled();
                }
            }
        });

        final ListView listView = (ListView)body.findViewById(R.id.messenger_app_picker_list);
        listView.setAdapter(adapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        setView(body);

        // If the window token is no longer valid, BadTokenException is logged. The click listener
        // and sizing below are then skipped.
        try {
            super.show();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dismiss();
                    ResolveInfo i = adapter.getItem(position);
                    _callback.messengerPicked(i);
                }
            });

            final Point displaySize = CommonApplication.getInstance().getDisplaySize();
            // For example, a 1080×1920 display gives a 972×1536 px window.
            getWindow().setLayout((int) (displaySize.x * 0.9), (int) (displaySize.y * 0.8));

            // finally, set owner activity if context is an activity
            if (getContext() instanceof Activity) {
                setOwnerActivity((Activity) getContext());
            }
        } catch (WindowManager.BadTokenException e) {
            Log.error("Unable to show messenger app picker", e);
        }
    }

    private Intent buildQueryIntent() {
        final Intent compositionIntent = new Intent(android.content.Intent.ACTION_SEND);
        compositionIntent.putExtra(Intent.EXTRA_TEXT, "query message");
        // The MIME type decides which apps match. The dummy text is there only so the query
        // resembles a real share.
        compositionIntent.setType(_type._mimeType);
        return compositionIntent;
    }

    /**
     * Replaces each ResolveInfo's priority with the category value, removing entries at -1 or not
     * whitelisted. It then sorts in ascending order. Collections.sort is stable, so ties keep the
     * package manager's order.
     */
    private void sortMessengerApps(final List<ResolveInfo> resolveInfoList, String[] whitelist) {
        final Iterator<ResolveInfo> iterator = resolveInfoList.iterator();
        while (iterator.hasNext()) {
            final ResolveInfo cur = iterator.next();
            cur.priority = getPriority(cur.activityInfo.applicationInfo.packageName);
            if (cur.priority == -1 || !whiteListed(whitelist, cur.activityInfo.applicationInfo.packageName)) {
                iterator.remove();
            }
        }

        Collections.sort(resolveInfoList, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                if (lhs.priority < rhs.priority) return -1;
                if (lhs.priority > rhs.priority) return 1;
                return 0;
            }
        });
    }

    /**
     * A null whitelist admits every package. Otherwise the package name must contain one of the
     * entries, with case-sensitive matching.
     */
    private boolean whiteListed(String[] whitelist, String packageName) {
        if (whitelist == null) return true;
        for (String w : whitelist) {
            if (packageName.contains(w)) return true;
        }
        return false;
    }

    /**
     * Lowercases with Locale.US so matching does not depend on the device locale. It returns the
     * first key hit in HashMap iteration order, so a name containing several keys gets whichever
     * comes first. Unlisted packages get 600, which ranks above every listed app except ".notes"
     * at 633.
     */
    private int getPriority(String packageName) {
        for (String appName : MESSENGER_APP_CATEGORIES.keySet()) {
            if (packageName.toLowerCase(Locale.US).contains(appName)) {
                return MESSENGER_APP_CATEGORIES.get(appName);
            }
        }
        return 600;
    }

    /**
     * Binds each ResolveInfo to a cell, reusing convertView when given. The icon and label are
     * loaded from the PackageManager on every bind.
     */
    private class AppAdapter extends ArrayAdapter<ResolveInfo> {

        private final PackageManager _pm;

        public AppAdapter(final Context context) {
            super(context, R.layout.messenger_app_picker_cell);
            _pm = context.getPackageManager();
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View cell;
            if (convertView == null) {
                cell = View.inflate(getContext(), R.layout.messenger_app_picker_cell, null);
            } else {
                cell = convertView;
            }

            final ResolveInfo info = getItem(position);

            final ImageView icon = (ImageView)cell.findViewById(R.id.messenger_app_picker_cell_icon);
            try {
                // If the icon fails to load, it is made INVISIBLE rather than GONE, so it keeps
                // its space and the row layout stays the same.
                icon.setImageDrawable(info.activityInfo.applicationInfo.loadIcon(_pm));
                icon.setVisibility(View.VISIBLE);
            } catch (Resources.NotFoundException e) {
                // Hide the icon if it can't be loaded
                icon.setVisibility(View.INVISIBLE);
            }

            final TextView appName = (TextView)cell.findViewById(R.id.messenger_app_picker_cell_name);
            appName.setText(info.loadLabel(_pm));

            return cell;
        }
    }
}
