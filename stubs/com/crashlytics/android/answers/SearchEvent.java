/* Plain stand-in for Crashlytics Answers' SearchEvent (not served by Maven Central): a search query,
 * for the Answers stand-in's log. */
package com.crashlytics.android.answers;

public class SearchEvent {
    private String query;

    public SearchEvent putQuery(String query) {
        this.query = query;
        return this;
    }

    @Override
    public String toString() {
        return "search " + query;
    }
}
