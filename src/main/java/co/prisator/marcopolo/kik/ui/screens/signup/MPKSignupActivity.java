/*
 * Adapts the shared signup screen to this variant. It swaps in this variant's logo and wires a
 * text view that triggers the export of old videos.
 */
package co.prisator.marcopolo.kik.ui.screens.signup;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import co.prisator.anyvideo.kik.R;
import co.prisator.common.marcopolo.ui.screens.signup.SignupActivity;
import co.prisator.common.utils.VideoActivityUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPKSignupActivity extends SignupActivity {
    private static final Logger Log = LoggerFactory.getLogger(MPKSignupActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up only after the superclass call. If either id is missing from the
        // layout, the chained calls below throw NullPointerException.
        super.onCreate(savedInstanceState);

        ((ImageView) findViewById(R.id.mp_splash_logo)).setImageResource(R.drawable.ic_appicon196);

        findViewById(R.id.signup_activity_export_videos_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleExportVideosClicked(view);
            }
        });
    }

    public void handleExportVideosClicked(View view) {
        Log.trace("Export videos clicked");
        // Reached through the click listener set in onCreate. The true flag is what sets this
        // export apart from the home menu's.
        VideoActivityUtils.exportOldAVKVideos(this, true);
    }
}
