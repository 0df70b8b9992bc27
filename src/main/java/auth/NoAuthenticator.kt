/*
 * Returns null for every response; its constructor is visible only within this module.
 */
package auth

import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

class NoAuthenticator internal constructor() : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? = null
}
