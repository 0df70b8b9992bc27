/* Stand-in for the support library's CardView (not served by Maven Central): a FrameLayout drawn as a
 * card, on a rounded white background, with the framework's elevation
 * shadow and outline clipping. Its content padding is the view's padding; with compat padding the card
 * is drawn inset by its elevation so that the shadow stays inside the view. */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    private final GradientDrawable card = new GradientDrawable();
    private final int[] contentPadding = new int[4];
    private boolean useCompatPadding;

    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        // Fixed white with 2dp corners. The app:card attributes in XML are ignored, unlike the
        // support library, which reads them.
        card.setColor(Color.WHITE);
        card.setCornerRadius(2 * density);
        if (getElevation() == 0) {
            setElevation(2 * density);
        }
        setClipToOutline(true);
        setContentPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    public void setUseCompatPadding(boolean useCompatPadding) {
        this.useCompatPadding = useCompatPadding;
        update();
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        contentPadding[0] = left;
        contentPadding[1] = top;
        contentPadding[2] = right;
        contentPadding[3] = bottom;
        update();
    }

    public int getContentPaddingLeft() {
        return contentPadding[0];
    }

    public int getContentPaddingRight() {
        return contentPadding[2];
    }

    public int getContentPaddingBottom() {
        return contentPadding[3];
    }

    private void update() {
        int inset = useCompatPadding ? (int) Math.ceil(getElevation()) : 0;
        setBackground(inset > 0 ? new InsetDrawable(card, inset) : card);
        setPadding(contentPadding[0] + inset, contentPadding[1] + inset, contentPadding[2] + inset, contentPadding[3] + inset);
    }
}
