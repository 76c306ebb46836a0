/*
 * An OAuth2 REST template for WeiXin that adds a WeiXin message converter and installs an
 * authorization-code token provider with a WeiXin client authentication handler. When a protected
 * URL is built, the access token is appended first, then any "$openid$" placeholder is replaced
 * with the token's "openid" additional information.
 */
package line.thearchy.socialLogin.oauth.weixin;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.security.oauth2.client.OAuth2ClientContext;
import org.springframework.security.oauth2.client.OAuth2RestTemplate;
import org.springframework.security.oauth2.client.resource.OAuth2ProtectedResourceDetails;
import org.springframework.security.oauth2.common.OAuth2AccessToken;

/**
 * 微信对server端返回的是纯文本，因此默认的实现不可用
 */
public class WeiXinOAuth2RestTemplate extends OAuth2RestTemplate {

    public WeiXinOAuth2RestTemplate(OAuth2ProtectedResourceDetails resource, OAuth2ClientContext context) {
        super(resource, context);
        // Added at the end of the list, so converters already present are tried first for any
        // content type they accept.
        getMessageConverters().add(new WeiXinOAuth2MappingJackson2HttpMessageConverter());

        WeiXinOAuth2AuthorizationCodeAccessTokenProvider weiXinAuthorizationCodeAccessTokenProvider = new WeiXinOAuth2AuthorizationCodeAccessTokenProvider();
        weiXinAuthorizationCodeAccessTokenProvider.setAuthenticationHandler(new WeiXinOAuth2ClientAuthenticationHandler());
        // Token requests now go through this provider instead of the default one.
        setAccessTokenProvider(weiXinAuthorizationCodeAccessTokenProvider);
    }

    @Override
    protected URI appendQueryParameter(URI uri, OAuth2AccessToken accessToken) {
        uri = super.appendQueryParameter(uri, accessToken);
        String url = uri.toString();
        //$openid$ 需要用open_id来替换，设置获取用户profile的api使用
        if (url.contains("$openid$")) {
            // The token must carry an "openid" entry; a null value makes replace throw
            // NullPointerException.
            url = url.replace("$openid$", (String) accessToken.getAdditionalInformation().get("openid"));
        }
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            // On a syntax error, the URI with the token appended but without the openid
            // substitution is returned.
            e.printStackTrace();
        }
        return uri;
    }
}
