/*
 * Runs the GitHub OAuth2 code flow for the bean named github. The authorize URL carries a state
 * kept in the session. doService then posts the returned code for a token and fetches the user
 * profile with it. The caller's map is shared state: the token reply is merged into it, and
 * getUserInfo reads the token from there, so the exchange must run first.
 */
package line.thearchy.socialLogin.service.imp

import java.net.URLEncoder
import java.text.MessageFormat
import java.util.stream.Collectors

import line.thearchy.socialLogin.common.ClientResources
import line.thearchy.socialLogin.common.OAuth2ClientSocial
import line.thearchy.socialLogin.service.BaseOAuth2Service

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import org.springframework.util.LinkedMultiValueMap
import org.springframework.web.client.RestTemplate

@Service("github")
class GitHubService: BaseOAuth2Service() {

    @Autowired
    lateinit var oAuth2ClientSocial: OAuth2ClientSocial

    /**
     * One RestTemplate per bean instance, used by both requests in doService.
     */
    val restTemplate = RestTemplate()

    override fun oauth2buildAuthorizationUrl(clientResources: ClientResources): String {
        val client = clientResources.client
        val callbackUrl = URLEncoder.encode(client.preEstablishedRedirectUri, "utf-8")
        val sb = StringBuilder(client.userAuthorizationUri)
                .append("?")
                .append("client_id=").append("{0}")
                .append("&")
                .append("redirect_uri=").append("{1}")
                .append("&")
                .append("scope=").append("{2}")
                .append("&")
                .append("state=").append("{3}")
        // Placeholders fill by index: {0} client id, {1} encoded callback, {2} scopes joined by
        // commas, {3} a new random UUID as state, kept in the session for the callback to check.
        // Each call therefore yields a different URL.
        val state = newState()
        return MessageFormat.format(sb.toString(), client.clientId, callbackUrl, client.scope.stream().collect(Collectors.joining(",")), state)
    }

    override fun oauth2getAccessToken(clientResources: ClientResources, map: Map<String, Any>): String {
        val client = clientResources.client
        val sb = StringBuilder(client.accessTokenUri)
        // No query is added, since the id, secret and code travel in the form that doService posts
        // to this URI.
        return MessageFormat.format(sb.toString())
    }

    override fun getUserInfo(clientResources: ClientResources, map: Map<String, Any>): String {
        val resource = clientResources.resource
        val sb = StringBuilder(resource.userInfoUri)
                .append("?")
                .append("access_token=").append("{0}")
        // A missing token would be sent as the text null, which doService prevents by failing
        // before this call.
        return MessageFormat.format(sb.toString(), map["access_token"].toString())
    }

    /**
     * The code is posted with the client's id and secret; the answer is read as JSON.
     */
    override fun doService(map: HashMap<String, Any>): Map<String, Any> {
        // An absent socialId becomes the key "null", and an unknown key throws
        // NullPointerException here.
        val clientResources = oAuth2ClientSocial.registration[map["socialId"].toString()]!!
        val form = LinkedMultiValueMap<String, String>()
        form.add("client_id", clientResources.client.clientId)
        form.add("client_secret", clientResources.client.clientSecret)
        form.add("code", map["code"].toString())
        // Reply keys such as access_token or error overwrite same-named entries in the caller's
        // map, and getUserInfo reads the token from there.
        map.putAll(restTemplate.postForObject(oauth2getAccessToken(clientResources, map), form, HashMap::class.java) as Map<String, Any>)
        val token = map["access_token"] ?: error("GitHub gave no access token: " + map["error"])
        val info = restTemplate.getForObject(getUserInfo(clientResources, map), HashMap::class.java)!!
        // The profile's id becomes the uuid, so a profile without an id throws
        // NullPointerException.
        return hashMapOf("token" to token, "uuid" to info["id"]!!, "info" to info)
    }
}
