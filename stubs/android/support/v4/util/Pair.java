/* Stand-in for the support library's Pair (not served by Maven Central): two values held
 * together. Only the members the project calls. */
package android.support.v4.util;

/**
 * No equals or hashCode, unlike the support library's Pair.
 */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
