/*
 * Builds the servlet filters for Weixin sign-in. doFilter assembles an OAuth2 authentication
 * filter for the given client resources, and a bean registers the OAuth2 client-context filter on
 * the Weixin path. The rest template built in doFilter is given to both the filter and its token
 * services, so token fetching and user-info lookups share the injected oauth2ClientContext. That
 * context must be autowired before doFilter is called.
 */
package line.thearchy.socialLogin.oauth.weixin

import javax.servlet.Filter

import line.thearchy.socialLogin.common.ClientResources
import line.thearchy.socialLogin.common.OAuth2ClientSocial
import line.thearchy.socialLogin.oauth.BaseOAuth2Client

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.web.servlet.FilterRegistrationBean
import org.springframework.context.annotation.Bean
import org.springframework.security.oauth2.client.OAuth2ClientContext
import org.springframework.security.oauth2.client.filter.OAuth2ClientAuthenticationProcessingFilter
import org.springframework.security.oauth2.client.filter.OAuth2ClientContextFilter

class Weixin : BaseOAuth2Client() {

    @Autowired
    override lateinit var oAuth2ClientSocial: OAuth2ClientSocial

    @Autowired
    lateinit var oauth2ClientContext: OAuth2ClientContext

    override fun doFilter(clientResources: ClientResources): OAuth2ClientAuthenticationProcessingFilter {
        val weixinSSOFilter = OAuth2ClientAuthenticationProcessingFilter(clientResources.url)
        val weixinOAuth2RestTemplate = WeiXinOAuth2RestTemplate(clientResources.client, oauth2ClientContext)
        weixinSSOFilter.setRestTemplate(weixinOAuth2RestTemplate)
        val tokenServices = WeiXinOAuth2UserInfoTokenServices(clientResources.resource.userInfoUri, clientResources.client.clientId)
        // This is the same template instance the filter uses, so the user-info call works from the
        // same client context as the token exchange.
        tokenServices.restTemplate = weixinOAuth2RestTemplate
        weixinSSOFilter.setTokenServices(tokenServices)
        return weixinSSOFilter
    }

    @Bean
    fun oauth2ClientFilterRegistration(filter: OAuth2ClientContextFilter): FilterRegistrationBean<*> {
        val registration = FilterRegistrationBean<Filter>()
        // This changes the injected filter bean itself, so the Weixin redirect strategy applies
        // wherever that bean is used, not only through this registration.
        filter.setRedirectStrategy(WeiXinOAuth2RedirectStrategy())
        registration.filter = filter
        registration.urlPatterns = arrayListOf(getFilterPath("weixin"))
        // An order of -100 runs this filter before filters with higher order values, so it can
        // catch the redirect raised by the sign-in filter further down the chain.
        registration.order = -100
        return registration
    }
}
