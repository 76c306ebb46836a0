/*
 * Drives a social sign-in under a base path taken from social.url, which defaults to
 * /thearchy/socialLogin/oauth2. login redirects the browser to the authorization URL of the
 * provider service named by {social}, using the client registration named by {socialId}. The
 * provider's callback then reaches code or url. Both go through getUserInfo: it consumes the
 * session's state attribute, hands the request parameters to LoginService.doLogin, and stores a
 * RunAsUserToken in the security context. A callback only succeeds if a matching state attribute
 * was set earlier in the same session.
 */
package line.thearchy.socialLogin.action

import line.thearchy.socialLogin.common.OAuth2ClientSocial
import line.thearchy.socialLogin.service.BaseOAuth2Service
import line.thearchy.socialLogin.service.LoginService

import live.thearchy.stone.commmon.base.ResultVO
import live.thearchy.stone.stoneComEx.common.component.server.SimpleFluxController

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.ApplicationContext
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.security.access.intercept.RunAsUserToken
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Controller
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.ResponseBody
import org.springframework.web.context.request.RequestAttributes
import org.springframework.web.context.request.ServletWebRequest
import org.springframework.web.servlet.view.RedirectView

@Controller
@RequestMapping( value = ["\${social.url:/thearchy/socialLogin/oauth2}"])
class OAuth2Action : SimpleFluxController (){

	@Autowired
	lateinit var appContext : ApplicationContext

	@Autowired
	lateinit var oAuth2ClientSocial: OAuth2ClientSocial

	@Autowired
	lateinit var loginService: LoginService

	@Value("\${social.domain}")
	lateinit var domain:String

	@RequestMapping("/{social}/{socialId}/login")
	fun login(@PathVariable("social") social: String,
						@PathVariable("socialId")socialId: String): RedirectView {

		// A path /x/y/login looks up bean "x", which must be a BaseOAuth2Service, and registration
		// "y". getBean throws if no bean of that name and type exists.
		val baseOAuth2Service: BaseOAuth2Service = appContext.getBean(social, BaseOAuth2Service::class.java)
		// The !! turns an unknown socialId into a NullPointerException rather than a redirect.
		return RedirectView(baseOAuth2Service.oauth2buildAuthorizationUrl(oAuth2ClientSocial.registration[socialId]!!))
	}

	@ResponseBody
	@RequestMapping("/{social}/{socialId}/code")
	fun code(@PathVariable("social") social: String,
						@PathVariable("socialId")socialId: String, exchange : ServletWebRequest) : ResultVO<HashMap<String,Any?>> {
		val userInfo = getUserInfo(exchange,social,socialId)
		// Only these three keys of the login result are passed on, and a key doLogin did not set
		// becomes a null value.
		val tokenMap = hashMapOf(
				"token" to userInfo["token"],
				"uuid" to userInfo["uuid"],
				"info" to userInfo["info"])
		return successfulResultVO(tokenMap)
	}

	// Logs in, then redirects to the configured client URL with the token set as a cookie
	@RequestMapping("/{social}/{socialId}/url")
	fun url(@PathVariable("social") social: String,
						@PathVariable("socialId")socialId: String, exchange : ServletWebRequest) : ResponseEntity<Any> {
		// The registration is read before getUserInfo, so an unknown socialId fails before the
		// session's state is consumed.
		val clientResources = oAuth2ClientSocial.registration[socialId]!!
		val userInfo = getUserInfo(exchange,social,socialId)
		val tokenMap = hashMapOf(
				"token" to userInfo["token"],
				"uuid" to userInfo["uuid"],
				"info" to userInfo["info"])
		val headers = HttpHeaders()
		headers.add("Location", clientResources.url)
		// With token abc the header reads "token=abc; domain=" plus social.domain plus "; path=/".
		// A missing token gives "token=null".
		headers.add("Set-Cookie", StringBuffer()
				.append("token=").append(tokenMap["token"])
				.append("; domain=").append(domain)
				.append("; path=/").toString())
		// A 302 with the Location above sends the browser to the client URL, carrying the cookie.
		return ResponseEntity(headers, HttpStatus.FOUND)
	}

	private fun getUserInfo(exchange: ServletWebRequest, social: String, socialId: String): HashMap<String, Any> {
		val map = getRequestMap(exchange.request)
		// Only the state that this session's authorize URL carried, and only once: else nobody is signed in.
		val state = exchange.getAttribute("state", RequestAttributes.SCOPE_SESSION)
		// The state is removed before the comparison, so each stored state serves at most one
		// callback, even a failed one.
		exchange.removeAttribute("state", RequestAttributes.SCOPE_SESSION)
		if (state == null || state != map["state"]) error("The state is not the one sent with this session's sign-in")
		// These overwrite any request parameters of the same names, so doLogin always sees the
		// provider from the path.
		map["social"] = social
		map["socialId"] = socialId
		val userInfo = loginService.doLogin(map)
		val extraAuthorities = ArrayList<SimpleGrantedAuthority>()
		extraAuthorities.add(SimpleGrantedAuthority("USER"))
		// The login token is the key, the userInfo map is the principal, "runAs" is the
		// credential, and USER is the only authority. A missing token becomes the key "null".
		val result = RunAsUserToken(userInfo["token"].toString(), userInfo, "runAs", extraAuthorities, null)
		SecurityContextHolder.getContext().setAuthentication(result);
		return userInfo
	}
}
