/* Stand-in for the design library's Snackbar (not served by Maven Central): a dark bar with a
 * message and an optional action button, shown for a while at the bottom of the nearest
 * CoordinatorLayout (or the window's content). Only the members the project calls. */
package android.support.design.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Snackbar extends BaseTransientBottomBar {
    private final LinearLayout layout;

    private Snackbar(ViewGroup parent, LinearLayout layout) {
        super(parent, layout);
        this.layout = layout;
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = findSuitableParent(view);
        if (parent == null)
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        Context context = parent.getContext();
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundColor(0xff323232);
        layout.setPadding(pad, pad / 2, pad / 2, pad / 2);
        TextView message = new TextView(context);
        message.setTextColor(0xffffffff);
        message.setText(text);
        layout.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Snackbar snackbar = new Snackbar(parent, layout);
        snackbar.duration = duration;
        return snackbar;
    }

    /** Adds a button that runs the listener and closes the bar. */
    public Snackbar setAction(CharSequence text, final View.OnClickListener listener) {
        // Each call adds another button, and a null listener throws on click; the library's
        // setAction reuses one button and hides it for empty text or a null listener.
        Button action = new Button(layout.getContext());
        action.setText(text);
        action.setBackground(null);
        action.setTextColor(0xff80cbc4);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dismiss();
            }
        });
        layout.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    /** The nearest CoordinatorLayout above the view, else the window's content frame. */
    private static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        while (view != null) {
            if (view instanceof CoordinatorLayout)
                return (ViewGroup) view;
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content)
                    return (ViewGroup) view;
                fallback = (ViewGroup) view;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return fallback;
    }
}
