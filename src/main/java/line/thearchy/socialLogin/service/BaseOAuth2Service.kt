/*
 * Base for provider services, in which subclasses build the authorize, token and profile URLs and
 * run the code exchange in doService. newState stores each generated state under the key "state"
 * in session scope.
 */
package line.thearchy.socialLogin.service

import java.util.UUID

import line.thearchy.socialLogin.common.ClientResources

import org.springframework.web.context.request.RequestAttributes
import org.springframework.web.context.request.RequestContextHolder

abstract class BaseOAuth2Service {

    abstract fun oauth2buildAuthorizationUrl(clientResources: ClientResources): String

    abstract fun oauth2getAccessToken(clientResources: ClientResources, map: Map<String, Any>): String

    abstract fun getUserInfo(clientResources: ClientResources, map: Map<String, Any>): String

    /**
     * Implementations merge the provider's replies into the given map and return a new result map.
     */
    abstract fun doService(map: HashMap<String, Any>): Map<String, Any>

    /**
     * A new random state for an authorize URL, kept in the session for the callback to check.
     */
    protected fun newState(): String {
        val state = UUID.randomUUID().toString()
        // currentRequestAttributes throws IllegalStateException when no request is bound, so call
        // this only while serving a request.
        RequestContextHolder.currentRequestAttributes().setAttribute("state", state, RequestAttributes.SCOPE_SESSION)
        return state
    }
}
