/* Stand-in for the constraint layout library's Group (not served by Maven Central): an invisible
 * view that passes its visibility on to the sibling views named in its
 * app:constraint_referenced_ids attribute (comma-separated id names). Only the members the
 * project calls. */
package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class Group extends View {
    private int[] referencedIds = new int[0];

    public Group(Context context) {
        this(context, null);
    }

    public Group(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null)
            return;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (!"constraint_referenced_ids".equals(attrs.getAttributeName(i)))
                continue;
            String[] names = attrs.getAttributeValue(i).split(",");
            referencedIds = new int[names.length];
            for (int j = 0; j < names.length; j++)
                referencedIds[j] = context.getResources().getIdentifier(names[j].trim(), "id", context.getPackageName());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    @Override
    public void setVisibility(int visibility) {
        // Only calls here pass visibility on; unlike the library, a visibility set in the layout
        // file never reaches the referenced views.
        super.setVisibility(visibility);
        if (referencedIds == null || !(getParent() instanceof ViewGroup))
            return;
        ViewGroup parent = (ViewGroup) getParent();
        for (int id : referencedIds) {
            View v = id != 0 ? parent.findViewById(id) : null;
            if (v != null)
                v.setVisibility(visibility);
        }
    }
}
