/*
 * A section header that inflates its layout into itself and shows the given title in upper case,
 * e.g. "User Details" becomes "USER DETAILS".
 */
package co.prisator.common.marcopolo.ui.screens.debug;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.prisator.common.marcopolo.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DebugSectionHeaderView extends RelativeLayout {
    private static final Logger Log = LoggerFactory.getLogger(DebugSectionHeaderView.class);

    DebugSectionHeaderView(final Context context,
                           final String title) {
        super(context);

        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.debug_header_cell, this, true);

        TextView textView = (TextView) findViewById(R.id.debug_header_cell_title);

        // The title must not be null; toUpperCase without arguments uses the default locale.
        textView.setText(title.toUpperCase());
    }
}
