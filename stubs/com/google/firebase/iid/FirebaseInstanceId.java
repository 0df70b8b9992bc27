/* Plain stand-in for Firebase's FirebaseInstanceId (only on Google's own repository), not a
 * rebuild: there is no Firebase. The token is the last one the host delivered to the app's
 * FirebaseMessagingService or FirebaseInstanceIdService (intent extra "token"); null before. */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private volatile String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }

    /** Stores the token the host delivered. */
    public void setToken(String token) {
        this.token = token;
    }
}
