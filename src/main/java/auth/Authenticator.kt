/*
 * Declares a response-to-request hook plus a shared default that always yields null.
 */
package auth

import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

interface Authenticator {
    fun authenticate(route: Route?, response: Response): Request?

    companion object {
        val NONE: Authenticator = NoAuthenticator()
    }
}
