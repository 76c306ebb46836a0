package line.thearchy.socialLogin.service.imp

import java.net.URLEncoder
import java.text.MessageFormat
import java.util.UUID
import java.util.stream.Collectors

import line.thearchy.socialLogin.common.ClientResources
import line.thearchy.socialLogin.service.BaseOAuth2Service

abstract class WeixinService: BaseOAuth2Service() {

    override fun oauth2buildAuthorizationUrl(clientResources: ClientResources): String {
        val client = clientResources.client
        // Encoded because the callback URL sits inside the redirect_uri query value.
        val callbackUrl = URLEncoder.encode(client.preEstablishedRedirectUri, "utf-8")
        // The #wechat_redirect fragment must stay after every query parameter, since anything
        // after # is not part of the query.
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
        // grantType fills response_type, and scopes join with commas, so [a, b] gives a,b. The
        // state is a new UUID on every call.
        return MessageFormat.format(sb.toString(), client.clientId, callbackUrl, client.grantType, client.scope.stream().collect(Collectors.joining(",")), UUID.randomUUID().toString())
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
        // toString on a nullable lookup turns a missing code into the text "null".
        return MessageFormat.format(sb.toString(), client.clientId, client.clientSecret, map["code"].toString(), client.grantType)
    }

    override fun getUserInfo(clientResources: ClientResources, map: Map<String, Any>): String {
        val client = clientResources.client
        val resource = clientResources.resource
        val sb = StringBuilder(resource.userInfoUri)
                .append("?")
                .append("access_token=").append("{0}")
                .append("&")
                .append("openid=").append("{1}")
        // Both values come from map; either one missing becomes "null" in the URL.
        return MessageFormat.format(sb.toString(), map["access_token"].toString(), map["openid"].toString())
    }

}
