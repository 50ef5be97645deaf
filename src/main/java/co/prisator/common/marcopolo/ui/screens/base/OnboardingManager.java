/*
 * Shows one onboarding prompt at a time inside a parent view. Each Location maps to a fixed
 * OnboardingPromptView id under that parent. show hides all four prompts, then makes the chosen
 * one visible with its title and body and returns it. The overloads that take resource ids resolve
 * them to strings, with -1 meaning no text.
 */
package co.prisator.common.marcopolo.ui.screens.base;

import android.content.Context;
import android.view.View;

import co.prisator.common.marcopolo.R;
import co.prisator.common.ui.widgets.OnboardingPromptView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnboardingManager {
    private static final Logger Log = LoggerFactory.getLogger(OnboardingManager.class);
    private final Context _context;
    private final View _parent;

    public enum Location {
        BELOW_RECORD,
        ABOVE_RECORD,
        ABOVE_MESSAGES,
        ABOVE_FIRST_MESSAGE,
    }

    public OnboardingManager(Context context, View parent) {
        _context = context;
        _parent = parent;
    }

    public void show(Location location, int bodyResId) {
        // A header id of -1 gives the prompt an empty title.
        show(location, -1, bodyResId);
    }

    public void show(Location location, int headerResId, int bodyResId) {
        // Each text stays empty when its id is -1. For example, show(ABOVE_RECORD, -1, id) sets an
        // empty title and the resolved body.
        String header = "";
        if (headerResId != -1) {
            header = _context.getString(headerResId);
        }
        String body = "";
        if (bodyResId != -1) {
            body = _context.getString(bodyResId);
        }
        show(location, header, body);
    }

    public void hide() {
        Log.trace("hide");
        hide(R.id.onboarding_prompt_below_record_button);
        hide(R.id.onboarding_prompt);
        hide(R.id.onboarding_prompt_above_first_message);
        hide(R.id.onboarding_prompt_above_messages);
    }

    /**
     * Missing views are ignored, so hiding works on layouts that hold only some of the prompts.
     */
    private void hide(int viewId) {
        View view = _parent.findViewById(viewId);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public View show(Location location, String header, String body) {
        // Hiding everything first keeps at most one prompt visible when switching locations.
        hide();
        View view = null;

        Log.trace("show " + location + ": header=" + header + " body=" + body);
        switch (location) {
            case BELOW_RECORD: {
                // The parent must contain this prompt; unlike hide, show does no null check before
                // using it.
                OnboardingPromptView prompt = (OnboardingPromptView)_parent.findViewById(R.id.onboarding_prompt_below_record_button);
                prompt.setVisibility(View.VISIBLE);
                prompt.setTitle(header);
                prompt.setBody(body);
                // Only the prompt below the record button has its arrow set here, at the top
                // center. The other prompts keep whatever arrow they already have.
                prompt.setArrowLocation(OnboardingPromptView.ArrowLocation.TopCenter);
                view = prompt;
                break;
            }
            case ABOVE_RECORD: {
                OnboardingPromptView prompt = (OnboardingPromptView)_parent.findViewById(R.id.onboarding_prompt);
                prompt.setVisibility(View.VISIBLE);
                prompt.setTitle(header);
                prompt.setBody(body);
                view = prompt;
                break;
            }
            case ABOVE_MESSAGES: {
                OnboardingPromptView prompt = (OnboardingPromptView)_parent.findViewById(R.id.onboarding_prompt_above_messages);
                prompt.setVisibility(View.VISIBLE);
                prompt.setTitle(header);
                prompt.setBody(body);
                view = prompt;
                break;
            }
            case ABOVE_FIRST_MESSAGE: {
                OnboardingPromptView prompt = (OnboardingPromptView)_parent.findViewById(R.id.onboarding_prompt_above_first_message);
                prompt.setVisibility(View.VISIBLE);
                prompt.setTitle(header);
                prompt.setBody(body);
                view = prompt;
                break;
            }
        }

        return view;
    }
}
