/*
 * Clickable span whose tap does nothing and whose drawing only turns the underline off.
 */
package com.vk.admin.utils;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class NoUnderlineSpan extends ClickableSpan {
    @Override
    public void onClick(View view) {
    }

    @Override
    public void updateDrawState(TextPaint ds) {
         ds.setUnderlineText(false);
     }
}
