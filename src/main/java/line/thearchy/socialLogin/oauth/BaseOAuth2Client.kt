/*
 * Base for per-provider filter builders; getFilterPath reads a registration's url from the shared
 * oAuth2ClientSocial, which must be set first.
 */
package line.thearchy.socialLogin.oauth

import javax.servlet.Filter

import line.thearchy.socialLogin.common.ClientResources
import line.thearchy.socialLogin.common.OAuth2ClientSocial

abstract class BaseOAuth2Client {

    open lateinit var oAuth2ClientSocial: OAuth2ClientSocial

    abstract fun doFilter(clientResources: ClientResources): Filter

    /**
     * An unregistered name throws NullPointerException.
     */
    fun getFilterPath(name: String): String = oAuth2ClientSocial.registration[name]!!.url
}
