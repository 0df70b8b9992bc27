/*
 * Picks one of three string resources, named id plus 1, 234 or 567, from a count and formats the
 * count into it. Slavic plural rules apply when the default locale language is ru, and a plain
 * singular/plural split otherwise.
 */
package com.vk.admin.utils;

import android.content.Context;
import android.content.res.Resources;

import com.vk.admin.App;

import java.text.DecimalFormat;
import java.util.Locale;

public class PluralFormatter {
    private String one, few, many;
    private boolean russian = false;

    public PluralFormatter(String id) {
        Context ctx = App.getInstance();
        Resources res = ctx.getResources();
        String pName = ctx.getPackageName();
        one = res.getString(res.getIdentifier(id + "1", "string", pName));
        few = res.getString(res.getIdentifier(id + "234", "string", pName));
        many = res.getString(res.getIdentifier(id + "567", "string", pName));
        new DecimalFormat("#,##0.#");
        russian = Locale.getDefault().getLanguage().equals("ru");
    }

    private String pickForm(int n) {
        // Teens map to many, and other values use their last digit. For example, 21 gives 1 and
        // the one form, 13 gives many, and 24 gives few.
        n = n >= 10 && n < 20 ? 0 : n % 10;
        switch (n) {
            case 1:
                return one;
            case 2:
            case 3:
            case 4:
                return few;
            case 0:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                return many;
        }
        return one;
    }

    public String format(int n) {
        String output = "";
        if (russian) {
            if (n >= 10) {
                int m = n % 100;
                // Handles values whose last two digits are 10 to 19. For example, 112 gives many,
                // while 122 falls through to pickForm and gives few.
                if (m >= 10 && m <= 19) {
                    output = many;
                } else {
                    output = pickForm(n);
                }
            } else {
                output = pickForm(n);
            }
        } else {
            // Outside Russian, 0 and 1 both use the one form, and 2 and above use few.
            output = n > 1 ? few : one;
        }

        return String.format(output, n);
    }

}
