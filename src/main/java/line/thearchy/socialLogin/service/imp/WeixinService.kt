/*
 * Runs the WeChat OAuth2 code flow for the bean named weixin. The authorize URL carries the appid
 * and a state kept in the session, and it ends with the wechat_redirect fragment. doService
 * requests a token by GET with the appid, secret, code and grant type in the query, and merges the
 * reply into the caller's map. It then fetches the profile using the token and openid read back
 * from that map. Both replies are fetched as strings and parsed with Jackson.
 */
package line.thearchy.socialLogin.service.imp

import java.net.URLEncoder
import java.text.MessageFormat
import java.util.stream.Collectors

import com.fasterxml.jackson.databind.ObjectMapper

import line.thearchy.socialLogin.common.ClientResources
import line.thearchy.socialLogin.common.OAuth2ClientSocial
import line.thearchy.socialLogin.service.BaseOAuth2Service

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import org.springframework.web.client.RestTemplate

@Service("weixin")
class WeixinService: BaseOAuth2Service() {

    @Autowired
    lateinit var oAuth2ClientSocial: OAuth2ClientSocial

    val restTemplate = RestTemplate()

    /**
     * Parses the text replies in doService into maps.
     */
    val objectMapper = ObjectMapper()

    override fun oauth2buildAuthorizationUrl(clientResources: ClientResources): String {
        val client = clientResources.client
        val callbackUrl = URLEncoder.encode(client.preEstablishedRedirectUri, "utf-8")
        val sb = StringBuilder(client.userAuthorizationUri)
                .append("?")
                .append("appid=").append("{0}")
                .append("&")
                .append("redirect_uri=").append("{1}")
                .append("&")
                .append("response_type=").append("{2}")
                .append("&")
                .append("scope=").append("{3}")
                .append("&")
                .append("state=").append("{4}")
                .append("#wechat_redirect")
        // response_type is code, and scopes join with commas, so [a, b] gives a,b. The state is a
        // new UUID on every call, kept in the session for the callback to check.
        val state = newState()
        return MessageFormat.format(sb.toString(), client.clientId, callbackUrl, "code", client.scope.stream().collect(Collectors.joining(",")), state)
    }

    override fun oauth2getAccessToken(clientResources: ClientResources, map: Map<String, Any>): String {
        val client = clientResources.client
        val sb = StringBuilder(client.accessTokenUri)
                .append("?")
                .append("appid=").append("{0}")
                .append("&")
                .append("secret=").append("{1}")
                .append("&")
                .append("code=").append("{2}")
                .append("&")
                .append("grant_type=").append("{3}")
        // For example, code abc gives ...&code=abc&grant_type= followed by the configured grant
        // type, so the secret travels in the URL itself.
        return MessageFormat.format(sb.toString(), client.clientId, client.clientSecret, map["code"].toString(), client.grantType)
    }

    override fun getUserInfo(clientResources: ClientResources, map: Map<String, Any>): String {
        val resource = clientResources.resource
        val sb = StringBuilder(resource.userInfoUri)
                .append("?")
                .append("access_token=").append("{0}")
                .append("&")
                .append("openid=").append("{1}")
        // Both values come from the token reply that doService merges into the map, so this must
        // run after that merge, and an absent value appears as null.
        return MessageFormat.format(sb.toString(), map["access_token"].toString(), map["openid"].toString())
    }

    /**
     * WeChat answers the token and the user as JSON in text/plain, and a refused step with an
     * errcode, so both are read as text.
     */
    override fun doService(map: HashMap<String, Any>): Map<String, Any> {
        // An absent or unknown socialId throws NullPointerException here.
        val clientResources = oAuth2ClientSocial.registration[map["socialId"].toString()]!!
        val tokenJson = restTemplate.getForObject(oauth2getAccessToken(clientResources, map), String::class.java)
        // Merging lets the reply's openid and access_token reach getUserInfo and the result, while
        // a refused step leaves errcode and errmsg instead.
        map.putAll(objectMapper.readValue(tokenJson, HashMap::class.java) as Map<String, Any>)
        val token = map["access_token"] ?: error("WeChat gave no access token: " + map["errmsg"])
        val info = objectMapper.readValue(restTemplate.getForObject(getUserInfo(clientResources, map), String::class.java), HashMap::class.java)
        // The uuid is the openid from the token reply, not from the profile, and its absence
        // throws NullPointerException.
        return hashMapOf("token" to token, "uuid" to map["openid"]!!, "info" to info)
    }
}
