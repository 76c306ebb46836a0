package line.thearchy.socialLogin.common

import org.springframework.boot.autoconfigure.security.oauth2.resource.ResourceServerProperties
import org.springframework.security.oauth2.client.token.grant.code.AuthorizationCodeResourceDetails

/**
 * One registration under social.security.oauth2.registration: the client's own url, its OAuth2
 * client details and the provider's resource (user info) endpoint.
 */
class ClientResources {
    var url: String = ""

    var client = AuthorizationCodeResourceDetails()

    var resource = ResourceServerProperties()
}
