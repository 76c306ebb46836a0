/*
 * Binds properties under social.security.oauth2 into a Spring bean holding a URL and a map of
 * ClientResources keyed by registration name, registered only when no other OAuth2ClientSocial
 * bean exists.
 */
package line.thearchy.socialLogin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnMissingBean(OAuth2ClientSocial.class)
@ConfigurationProperties(prefix = "social.security.oauth2")
public class OAuth2ClientSocial {
    /**
     * Stays null when social.security.oauth2.url is not set.
     */
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Starts as an empty map, so lookups before binding see no entries rather than null; the
     * setter swaps in whatever map it is given.
     */
    private Map<String, ClientResources> registration = new ConcurrentHashMap<>();

    public Map<String, ClientResources> getRegistration() {
        return registration;
    }

    public void setRegistration(Map<String, ClientResources> registration) {
        this.registration = registration;
    }

}
