/* Stand-in for the support library's RemoteInput (not served by Maven Central): hands on to the
 * framework's android.app.RemoteInput. Only the members the project calls. */
package android.support.v4.app;

import android.content.Intent;
import android.os.Bundle;

public final class RemoteInput {
    final android.app.RemoteInput remoteInput;

    RemoteInput(android.app.RemoteInput remoteInput) {
        this.remoteInput = remoteInput;
    }

    /** The text typed into a notification's reply field, by result key; null if there is none. */
    public static Bundle getResultsFromIntent(Intent intent) {
        // Framework call only, so API 20 and up, unlike the support library.
        return android.app.RemoteInput.getResultsFromIntent(intent);
    }

    public static final class Builder {
        private final android.app.RemoteInput.Builder builder;

        public Builder(String resultKey) {
            builder = new android.app.RemoteInput.Builder(resultKey);
        }

        public Builder setLabel(CharSequence label) {
            builder.setLabel(label);
            return this;
        }

        public RemoteInput build() {
            return new RemoteInput(builder.build());
        }
    }
}
