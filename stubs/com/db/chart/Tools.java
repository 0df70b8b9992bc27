/* Stand-in for the chart library's Tools (com.db.chart, not served by Maven Central): the two
 * helpers the statistics screens call. */
package com.db.chart;

import android.content.res.Resources;

public class Tools {

    /** Converts dp to pixels with the display density. */
    public static float fromDpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * The largest divisor of n smaller than n, used as an axis step: 100 gives 50, a prime gives 1.
     * Returns n itself for 1 and for numbers below 1.
     */
    public static int largestDivisor(int n) {
        if (n <= 1) {
            return n;
        }
        for (int i = 2; (long) i * i <= n; i++) {
            if (n % i == 0) {
                return n / i;
            }
        }
        return 1;
    }
}
