/*
 * A LinearLayout that inflates an onboarding bubble with a title, a body and an optional top or
 * bottom arrow, configured from XML attributes or from setters. Every constructor ends in the
 * three-argument one. It inflates the layout, reads the styled attributes, looks up the child
 * views, then applies the values through setArrowLocation, setTitle and setBody.
 */
package co.prisator.common.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.prisator.common.R;

public class OnboardingPromptView extends LinearLayout {
    private View _arrowTopCenter;
    private View _arrowBottomCenter;

    private TextView _bodyView;
    private TextView _titleView;

    public OnboardingPromptView(final Context context) {
        this(context, null);
    }

    public OnboardingPromptView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnboardingPromptView(final Context context,
                                final AttributeSet attrs,
                                final int defStyle) {
        super(context, attrs, defStyle);

        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.onboarding_prompt_view, this, true);

        // These defaults stay in effect when no attributes are given or reading them fails.
        ArrowLocation arrowLocation = ArrowLocation.None;

        String title = null;
        String body = null;

        final TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.OnboardingPromptView,
                0, 0);

        try {
            int locationIndex = attributes.getInteger(R.styleable.OnboardingPromptView_onboarding_arrowLocation, 0);
            // The attribute is an index into ArrowLocation's declaration order; for example, 3
            // selects TopRight. An out-of-range index jumps straight to the catch, so title and
            // body, which are read after it, stay null even when set in XML.
            arrowLocation = ArrowLocation.values()[locationIndex];
            title = attributes.getString(R.styleable.OnboardingPromptView_onboarding_title);
            body = attributes.getString(R.styleable.OnboardingPromptView_onboarding_body);
        } catch (ArrayIndexOutOfBoundsException e) {
            // Unknown arrow location: keep the defaults
        } finally {
            // Recycling in finally releases the TypedArray even when the index lookup throws.
            attributes.recycle();
        }

        _arrowTopCenter = findViewById(R.id.view_onboarding_prompt_arrow_top_center);
        _arrowBottomCenter = findViewById(R.id.view_onboarding_prompt_arrow_bottom_center);
        _bodyView = (TextView)findViewById(R.id.view_onboarding_prompt_body);
        _titleView = (TextView)findViewById(R.id.view_onboarding_prompt_title);

        // Must run after the findViewById calls, since each setter does nothing while its views
        // are null.
        setArrowLocation(arrowLocation);
        setTitle(title);
        setBody(body);
    }

    /**
     * A null or empty title collapses the title view. Otherwise it is shown with the text.
     */
    public void setTitle(final String title) {
        if (_titleView != null) {
            if (title == null || title.isEmpty()) {
                _titleView.setVisibility(View.GONE);
            } else {
                _titleView.setVisibility(View.VISIBLE);
                _titleView.setText(title);
            }
        }
    }

    public void setBody(final String body) {
        if (_bodyView != null) {
            if (body == null || body.isEmpty()) {
                _bodyView.setVisibility(View.GONE);
            } else {
                _bodyView.setVisibility(View.VISIBLE);
                _bodyView.setText(body);
            }
        }
    }

    /**
     * Only turns arrows on and changes their placement; it never hides them or restores gravity.
     * Calling it again, even with None, leaves earlier changes in place. TopRight edits the
     * existing params object in place. BottomLeft aligns left with an 80 px margin.
     */
    public void setArrowLocation(final ArrowLocation arrowLocation) {
        if (_arrowTopCenter != null) {
            if (arrowLocation == ArrowLocation.TopCenter) {
                _arrowTopCenter.setVisibility(View.VISIBLE);
            } else if (arrowLocation == ArrowLocation.TopRight) {
                _arrowTopCenter.setVisibility(View.VISIBLE);
                ((LinearLayout.LayoutParams)_arrowTopCenter.getLayoutParams()).gravity = Gravity.RIGHT;
            }
        }

        if (_arrowBottomCenter != null) {
            if (arrowLocation == ArrowLocation.BottomCenter) {
                _arrowBottomCenter.setVisibility(View.VISIBLE);
            } else if (arrowLocation == ArrowLocation.BottomLeft) {
                _arrowBottomCenter.setVisibility(View.VISIBLE);
                final LinearLayout.LayoutParams layoutParams =
                        (LinearLayout.LayoutParams)_arrowBottomCenter.getLayoutParams();
                layoutParams.gravity = Gravity.LEFT;
                layoutParams.leftMargin = 80;
                _arrowBottomCenter.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Ordinals 0 to 4 match the integer values of the onboarding_arrowLocation XML attribute.
     */
    public enum ArrowLocation {
        None,
        TopCenter,
        BottomCenter,
        TopRight,
        BottomLeft,
    }
}
