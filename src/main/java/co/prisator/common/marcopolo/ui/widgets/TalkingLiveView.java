/*
 * A brief banner that temporarily takes the place of a conversation title header. show reveals
 * this view and flattens the header, and a delayed task undoes both. configure must supply the
 * header first, or show and hide fail on a null header.
 */
package co.prisator.common.marcopolo.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import co.prisator.common.marcopolo.R;
import co.prisator.common.utils.ActivityUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalkingLiveView extends FrameLayout {

    private static final Logger Log = LoggerFactory.getLogger(TalkingLiveView.class);

    private View _conversationTitleHeader;

    public TalkingLiveView(Context context) {
        super(context);
        init(context, null);
    }

    public TalkingLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TalkingLiveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.conversation_fragment_header_talking_live_view, this, true);
    }

    public void configure(View conversationTitleHeader) {
        _conversationTitleHeader = conversationTitleHeader;
    }

    public void show() {
        setVisibility(View.VISIBLE);
        // A Y scale of 0 collapses the header visually without changing its layout size.
        _conversationTitleHeader.setScaleY(0);

        ActivityUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the automatic hide if this view, or any ancestor, is already hidden when
                // the 2000 delay runs out.
                if(isShown()) {
                    hide();
                }
            }
        }, 2000);
    }

    public void hide() {
        setVisibility(View.GONE);
        _conversationTitleHeader.setScaleY(1);
    }

}
