/* Stand-in for the design library's BottomSheetDialog (not served by Maven Central): a
 * full-window dialog that puts its content in a frame (id design_bottom_sheet, from the app's
 * resources) driven by a BottomSheetBehavior inside a CoordinatorLayout; a touch above the sheet
 * cancels it. Only the members the project calls. */
package android.support.design.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * Only setContentView(View) wraps the content in the sheet, unlike the library, which also wraps
 * layout ids and views given with params; the sheet cannot be swiped away.
 */
public class BottomSheetDialog extends Dialog {

    public BottomSheetDialog(Context context) {
        this(context, 0);
    }

    public BottomSheetDialog(Context context, int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(wrapInBottomSheet(view));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private View wrapInBottomSheet(View content) {
        Context context = getContext();
        FrameLayout container = new FrameLayout(context);
        CoordinatorLayout coordinator = new CoordinatorLayout(context);
        container.addView(coordinator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View touchOutside = new View(context);
        touchOutside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels on any touch outside while showing, without the library's check of
                // setCanceledOnTouchOutside.
                if (isShowing())
                    cancel();
            }
        });
        coordinator.addView(touchOutside, new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout sheet = new FrameLayout(context);
        int id = context.getResources().getIdentifier("design_bottom_sheet", "id", context.getPackageName());
        if (id != 0)
            sheet.setId(id);
        sheet.setClickable(true);
        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.behavior = new BottomSheetBehavior<FrameLayout>();
        sheet.addView(content);
        coordinator.addView(sheet, lp);
        return container;
    }
}
