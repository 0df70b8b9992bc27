/* Stand-in for the support library's AppCompatRadioButton (not served by Maven Central): the framework's android.widget.RadioButton under the
 * support name, so layouts and the project's code get the framework widget. */
package android.support.v7.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

public class AppCompatRadioButton extends android.widget.RadioButton {

    public AppCompatRadioButton(Context context) {
        super(context);
    }

    public AppCompatRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSupportButtonTintList(ColorStateList tint) {
        // Works from API 21 only; the support one tints older releases too.
        setButtonTintList(tint);
    }
}
